// Replacement of the maker's framework, written for this project.
package lib.graphic.menu;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Separator line between menu entries.
 */
public class VeSMenuSeparator
        extends VBIMenuAbstract {

    public VeSMenuSeparator(int[] an_path) {
        super(an_path);
    }

    @Override
    public JComponent ComponentCreate() {
        return new JPopupMenu.Separator();
    }
}
