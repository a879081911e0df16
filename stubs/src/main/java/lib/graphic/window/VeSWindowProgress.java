// Replacement of the maker's framework, written for this project.
package lib.graphic.window;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Window that shows a message and a progress bar while a task runs in its own thread. Without the
 * window (not visible) the task just runs. The operator (or Cancel()) may cancel: the task thread is
 * interrupted and ThreadExecute ends with VeSWindowProgressException.
 */
public class VeSWindowProgress {

    public static class VeSWindowProgressException extends Exception {

        private static final long serialVersionUID = 1L;

        public VeSWindowProgressException(String as_message) {
            super(as_message);
        }
    }

    protected JDialog io_dialog;
    protected JLabel io_lbl_message;
    /** Centre of the window, where subclasses show more content. */
    protected JPanel io_pnl_content;
    protected JProgressBar io_progress;
    protected volatile Thread io_thd_process;
    protected volatile boolean ib_cancel;

    /**
     * @param ab_cancel the window has a "Cancelar" button.
     * @param ab_visible the window is shown while the task runs.
     */
    public VeSWindowProgress(String as_title, ImageIcon ao_icon, String as_message, boolean ab_cancel, boolean ab_visible) {
        if (!ab_visible) {
            return;
        }
        io_dialog = new JDialog((java.awt.Frame) null, as_title, false);
        io_dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        io_dialog.setAlwaysOnTop(VBIWindow.ALWAYS_ON_TOP);
        if (ao_icon != null) {
            io_dialog.setIconImage(ao_icon.getImage());
        }
        final JPanel lo_panel = new JPanel(new BorderLayout(10, 10));
        lo_panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        io_lbl_message = new JLabel(as_message);
        io_pnl_content = new JPanel(new BorderLayout());
        io_progress = new JProgressBar();
        io_progress.setIndeterminate(true);
        final JPanel lo_south = new JPanel(new BorderLayout(10, 10));
        lo_south.add(io_progress, BorderLayout.CENTER);
        if (ab_cancel) {
            final JButton lo_cancel = new JButton("Cancelar");
            lo_cancel.addActionListener(e -> Cancel());
            final JPanel lo_buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            lo_buttons.add(lo_cancel);
            lo_south.add(lo_buttons, BorderLayout.SOUTH);
        }
        lo_panel.add(io_lbl_message, BorderLayout.NORTH);
        lo_panel.add(io_pnl_content, BorderLayout.CENTER);
        lo_panel.add(lo_south, BorderLayout.SOUTH);
        io_dialog.setContentPane(lo_panel);
    }

    /**
     * Runs the task in its own thread, with the window shown, and returns when it ends.
     */
    public void ThreadExecute(Runnable ao_task) throws VeSWindowProgressException {
        ib_cancel = false;
        io_thd_process = new Thread(ao_task, getClass().getSimpleName() + ".ThreadExecute");
        io_thd_process.start();
        if (io_dialog != null) {
            SwingUtilities.invokeLater(() -> {
                io_dialog.pack();
                io_dialog.setLocationRelativeTo(null);
                io_dialog.setVisible(true);
            });
        }
        // an interrupt of the caller cancels the task (it is consumed: the cancel is reported); the task still ends first
        while (io_thd_process.isAlive()) {
            try {
                io_thd_process.join();
            } catch (InterruptedException ex) {
                Cancel();
            }
        }
        WindowClose();
        if (ib_cancel) {
            throw new VeSWindowProgressException("Opera\u00e7\u00e3o cancelada");
        }
    }

    /**
     * Cancels the task: interrupts its thread.
     */
    public void Cancel() {
        ib_cancel = true;
        final Thread lo_thd = io_thd_process;
        if (lo_thd != null) {
            lo_thd.interrupt();
        }
    }

    public void WindowClose() {
        if (io_dialog != null) {
            SwingUtilities.invokeLater(io_dialog::dispose);
        }
    }
}
