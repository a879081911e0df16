// Replacement of the maker's framework, written for this project.
package lib.graphic.window;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

/**
 * Modal message windows. The answer is the option object the operator chose (compare it with the
 * constants below), or null when the window was closed without a choice.
 */
public class VBIWindowMessage {

    public static final Object OK_OPTION = "OK";
    public static final Object YES_OPTION = "Sim";
    public static final Object NO_OPTION = "N\u00e3o";
    public static final Object[] OK_OPTIONS = {OK_OPTION};
    public static final Object[] YES_NO_OPTIONS = {YES_OPTION, NO_OPTION};

    /** Message types: 0 question, 1 information, 2 warning, 3 error, others plain. */
    private static final int[] MESSAGE_TYPES = {JOptionPane.QUESTION_MESSAGE, JOptionPane.INFORMATION_MESSAGE, JOptionPane.WARNING_MESSAGE, JOptionPane.ERROR_MESSAGE};

    public static Object Show(String as_title, String as_message, int an_type, Object[] ao_options, Object ao_default) {
        return Show(as_title, as_message, an_type, ao_options, null, ao_default, null);
    }

    /**
     * Shows the message with one button per option.
     *
     * @param ai_timer seconds after which the default option (or the first one) is chosen by itself; null or 0 waits for the operator.
     */
    public static Object Show(String as_title, String as_message, int an_type, Object[] ao_options, Icon ao_icon, Object ao_default, Integer ai_timer) {
        final Object[] lo_options = ao_options == null || ao_options.length == 0 ? OK_OPTIONS : ao_options;
        final JOptionPane lo_pane = new JOptionPane(as_message,
                an_type >= 0 && an_type < MESSAGE_TYPES.length ? MESSAGE_TYPES[an_type] : JOptionPane.PLAIN_MESSAGE,
                JOptionPane.DEFAULT_OPTION, ao_icon, lo_options, ao_default);
        final JDialog lo_dialog = lo_pane.createDialog(null, as_title);
        lo_dialog.setAlwaysOnTop(VBIWindow.ALWAYS_ON_TOP);
        Timer lo_timer = null;
        if (ai_timer != null && ai_timer.intValue() > 0) {
            // choosing a value closes the dialog
            lo_timer = new Timer(ai_timer.intValue() * 1000, e -> lo_pane.setValue(ao_default != null ? ao_default : lo_options[0]));
            lo_timer.setRepeats(false);
            lo_timer.start();
        }
        lo_dialog.setVisible(true);
        if (lo_timer != null) {
            lo_timer.stop();
        }
        lo_dialog.dispose();
        final Object lo_value = lo_pane.getValue();
        return lo_value == null || lo_value == JOptionPane.UNINITIALIZED_VALUE ? null : lo_value;
    }
}
