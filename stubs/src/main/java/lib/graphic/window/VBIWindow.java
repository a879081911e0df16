// Replacement of the maker's framework, written for this project.
package lib.graphic.window;

import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Settings shared by every window of the application.
 */
public class VBIWindow {

    /** The application windows stay above the other windows of the desktop. */
    public static volatile boolean ALWAYS_ON_TOP = false;

    /**
     * Sets the always-on-top mode of the application: the open windows change now, new ones take it on creation.
     */
    public static void AlwaysOnTopSet(boolean ab_always_on_top) {
        ALWAYS_ON_TOP = ab_always_on_top;
        SwingUtilities.invokeLater(() -> {
            for (Window lo_window : Window.getWindows()) {
                lo_window.setAlwaysOnTop(ab_always_on_top);
            }
        });
    }
}
