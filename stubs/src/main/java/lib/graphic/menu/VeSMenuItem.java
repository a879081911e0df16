// Replacement of the maker's framework, written for this project.
package lib.graphic.menu;

import javax.swing.JComponent;
import javax.swing.JMenu;

import image.VBIImage;

/**
 * Menu (or submenu) that holds the entries whose path continues its own.
 */
public class VeSMenuItem
        extends VBIMenuAbstract {

    private final String is_label;
    private final char ic_mnemonic;
    private final VBIImage io_icon;

    public VeSMenuItem(int[] an_path, String as_label, char ac_mnemonic, VBIImage ao_icon) {
        super(an_path);
        is_label = as_label;
        ic_mnemonic = ac_mnemonic;
        io_icon = ao_icon;
    }

    @Override
    public JComponent ComponentCreate() {
        final JMenu lo_menu = new JMenu(is_label);
        lo_menu.setMnemonic(ic_mnemonic);
        lo_menu.setIcon(io_icon);
        return lo_menu;
    }
}
