// Replacement of the maker's framework, written for this project.
package lib.graphic;

import java.awt.Window;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Look-and-feel helpers of the application windows.
 */
public class VeSGui {

    public static class VeSGuiUtil {

        /**
         * Applies a theme (UIManager keys and their colours/fonts) and repaints the open windows with it.
         */
        public static void ThemeSet(Map<String, Object> ao_theme) throws Exception {
            for (Map.Entry<String, Object> lo_entry : ao_theme.entrySet()) {
                UIManager.put(lo_entry.getKey(), lo_entry.getValue());
            }
            SwingUtilities.invokeAndWait(() -> {
                for (Window lo_window : Window.getWindows()) {
                    SwingUtilities.updateComponentTreeUI(lo_window);
                }
            });
        }
    }
}
