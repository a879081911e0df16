// Replacement of the maker's framework, written for this project.
package lib.graphic.menu;

import javax.swing.JComponent;

/**
 * Entry of the main window's menu bar. The path gives its place: {n} is a menu of the bar, {n, m} an
 * entry of menu {n}, {n, m, k} an entry of submenu {n, m}, and so on.
 */
public abstract class VBIMenuAbstract {

    protected final int[] in_path;

    protected VBIMenuAbstract(int[] an_path) {
        in_path = an_path;
    }

    public int[] PathGet() {
        return in_path;
    }

    /**
     * Creates the Swing component of the entry.
     */
    public abstract JComponent ComponentCreate();
}
