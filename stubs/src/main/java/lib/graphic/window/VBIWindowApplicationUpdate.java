// Replacement of the maker's framework, written for this project.
package lib.graphic.window;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import image.VBIImage;

/**
 * Window of the application self-update: a legend, an icon and the percentage received. While the
 * download runs, io_thd_theme animates the legend; interrupt it before showing a final legend.
 */
public class VBIWindowApplicationUpdate {

    public Thread io_thd_theme;
    private JDialog io_dialog;
    private JLabel io_lbl_legend;
    private JProgressBar io_progress;

    /**
     * @param as_directory directory that receives the new version.
     * @param ab_visible shows the window; otherwise only the state is kept.
     */
    public VBIWindowApplicationUpdate(String as_title, String as_directory, String as_application, int an_width, int an_height, VBIImage ao_icon, boolean ab_visible) {
        final String ls_legend = "Recebendo nova vers\u00e3o de " + as_application + " (" + as_directory + ")";
        if (ab_visible) {
            io_dialog = new JDialog((java.awt.Frame) null, as_title, false);
            io_dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            io_dialog.setAlwaysOnTop(VBIWindow.ALWAYS_ON_TOP);
            final JPanel lo_panel = new JPanel(new BorderLayout(10, 10));
            lo_panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
            io_lbl_legend = new JLabel(ls_legend, ao_icon, JLabel.LEFT);
            io_progress = new JProgressBar(0, 100);
            io_progress.setStringPainted(true);
            lo_panel.add(io_lbl_legend, BorderLayout.CENTER);
            lo_panel.add(io_progress, BorderLayout.SOUTH);
            io_dialog.setContentPane(lo_panel);
            io_dialog.setSize(an_width, an_height);
            io_dialog.setLocationRelativeTo(null);
            io_dialog.setVisible(true);
        }
        io_thd_theme = new Thread(() -> {
            try {
                for (int ln_1 = 0; !Thread.currentThread().isInterrupted(); ln_1 = (ln_1 + 1) % 4) {
                    LegendSet(ls_legend + ".".repeat(ln_1));
                    Thread.sleep(500);
                }
            } catch (InterruptedException ex) {
                // legend fixed by whoever interrupted
            }
        }, "VBIWindowApplicationUpdate.Theme");
        io_thd_theme.setDaemon(true);
        if (io_dialog != null) {
            io_thd_theme.start();
        }
    }

    public void ProgressValueSet(long an_value) {
        if (io_progress != null) {
            SwingUtilities.invokeLater(() -> io_progress.setValue((int) an_value));
        }
    }

    public void LegendSet(String as_legend) {
        if (io_lbl_legend != null) {
            SwingUtilities.invokeLater(() -> io_lbl_legend.setText(as_legend));
        }
    }

    public void IconSet(VBIImage ao_icon) {
        if (io_lbl_legend != null) {
            SwingUtilities.invokeLater(() -> io_lbl_legend.setIcon(ao_icon));
        }
    }
}
