// Replacement of the maker's framework, written for this project.
package lib.graphic.window;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import image.VBIImage;
import lib.VBIApplication;
import lib.VBIMain;
import lib.graphic.menu.VBIMenuAbstract;
import lib.type.VeSInteger;

/**
 * Main window of an application. In graphic mode it holds a JFrame (with menu bar when asked); without
 * it only the content container exists, so the application runs with no screen. The application may
 * hold a lock file in the working directory so that a second copy (on the same port) does not start.
 */
public class VBIWindowMain
        extends VBIMain {

    protected static final Logger LOGGER = LoggerFactory.getLogger(VBIWindowMain.class);

    private static VBIImage io_image;

    private JFrame io_frame;
    /** Content of the window (in graphic mode the frame's content pane). */
    protected Container io_ctn;
    private final JMenuBar io_menu_bar = new JMenuBar();
    private final Map<String, JMenu> io_hmp_menu = new HashMap<>();
    private FileChannel io_lock_channel;
    private FileLock io_lock;

    /**
     * @param ab_graphic graphic mode: the window exists.
     * @param ab_visible the window is shown at once.
     * @param ab_menu the window has the menu bar.
     * @param ab_lock the application takes its lock (see ApplicationLockChange).
     * @param ao_menus first menu entries (nullable).
     */
    public VBIWindowMain(int an_x, int an_y, int an_width, int an_height, VBIApplication ao_application, String[] as_arguments,
            boolean ab_graphic, boolean ab_visible, boolean ab_menu, boolean ab_lock, VBIImage ao_icon, VBIMenuAbstract[] ao_menus) throws Exception {
        ApplicationSet(ao_application, as_arguments, ab_graphic);
        if (ao_icon != null) {
            io_image = ao_icon;
        }
        if (Graphic()) {
            io_frame = new JFrame(ApplicationTitleGet());
            io_frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            io_frame.setBounds(an_x, an_y, an_width, an_height);
            io_frame.setAlwaysOnTop(VBIWindow.ALWAYS_ON_TOP);
            if (io_image != null) {
                io_frame.setIconImage(io_image.getImage());
            }
            if (ab_menu) {
                io_frame.setJMenuBar(io_menu_bar);
            }
            io_ctn = io_frame.getContentPane();
        } else {
            io_ctn = new JPanel(new BorderLayout());
        }
        if (ao_menus != null) {
            MenuInsert(ao_menus);
        }
        if (ab_lock) {
            ApplicationLock(null);
        }
        if (io_frame != null && ab_visible) {
            io_frame.setVisible(true);
        }
    }

    /**
     * The window of the application; null without graphic mode.
     */
    public JFrame VBIWindowMainGet() {
        return io_frame;
    }

    public static VBIImage ImageGet() {
        return io_image;
    }

    public void ImageSet(VBIImage ao_image) {
        io_image = ao_image;
        if (io_frame != null) {
            io_frame.setIconImage(ao_image.getImage());
        }
    }

    public boolean Visible() {
        return io_frame != null && io_frame.isVisible();
    }

    public void Visible(boolean ab_visible) {
        if (io_frame != null) {
            io_frame.setVisible(ab_visible);
            if (ab_visible) {
                io_frame.toFront();
            }
        }
    }

    /**
     * Places the entries in the menu bar by their paths; an entry whose menu does not exist is left out.
     * A menu inserted again on a path takes that path for the entries after it.
     */
    public void MenuInsert(VBIMenuAbstract[] ao_menus) {
        for (VBIMenuAbstract lo_menu : ao_menus) {
            final int[] ln_path = lo_menu.PathGet();
            final JComponent lo_component = lo_menu.ComponentCreate();
            if (ln_path.length == 1) {
                io_menu_bar.add(lo_component);
            } else {
                final JMenu lo_parent = io_hmp_menu.get(Arrays.toString(Arrays.copyOf(ln_path, ln_path.length - 1)));
                if (lo_parent == null) {
                    LOGGER.warn("menu {} sem menu superior", Arrays.toString(ln_path));
                    continue;
                }
                lo_parent.add(lo_component);
            }
            if (lo_component instanceof JMenu) {
                io_hmp_menu.put(Arrays.toString(ln_path), (JMenu) lo_component);
            }
        }
        io_menu_bar.revalidate();
    }

    /**
     * Moves the lock of the application to the given port, so copies on other ports may run.
     */
    public void ApplicationLockChange(VeSInteger an_port) throws IOException {
        ApplicationUnlock();
        ApplicationLock(an_port);
    }

    /**
     * Frees the lock of the application.
     */
    public void ApplicationUnlock() {
        try {
            if (io_lock != null) {
                io_lock.release();
            }
            if (io_lock_channel != null) {
                io_lock_channel.close();
            }
        } catch (IOException ex) {
            LOGGER.warn("falha ao liberar a trava da aplica\u00e7\u00e3o", ex);
        }
        io_lock = null;
        io_lock_channel = null;
    }

    private void ApplicationLock(VeSInteger an_port) throws IOException {
        final String ls_name = ApplicationNameGet() + (an_port == null ? "" : "_" + an_port) + ".lock";
        io_lock_channel = FileChannel.open(Paths.get(ls_name), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            io_lock = io_lock_channel.tryLock();
        } catch (OverlappingFileLockException ex) {
            io_lock = null;
        }
        if (io_lock == null) {
            io_lock_channel.close();
            io_lock_channel = null;
            throw new IOException(ApplicationNameGet() + " j\u00e1 est\u00e1 em execu\u00e7\u00e3o" + (an_port == null ? "" : " na porta " + an_port));
        }
    }

    @Override
    protected void finalize() {
        ApplicationUnlock();
    }
}
