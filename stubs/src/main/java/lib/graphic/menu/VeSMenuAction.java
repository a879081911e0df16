// Replacement of the maker's framework, written for this project.
package lib.graphic.menu;

import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

import image.VBIImage;

/**
 * Menu entry that runs an action when chosen.
 */
public class VeSMenuAction
        extends VBIMenuAbstract {

    private final String is_label;
    private final char ic_mnemonic;
    private final VBIImage io_icon;
    private final ActionListener io_action;

    public VeSMenuAction(int[] an_path, String as_label, char ac_mnemonic, VBIImage ao_icon, ActionListener ao_action) {
        super(an_path);
        is_label = as_label;
        ic_mnemonic = ac_mnemonic;
        io_icon = ao_icon;
        io_action = ao_action;
    }

    @Override
    public JComponent ComponentCreate() {
        final JMenuItem lo_item = new JMenuItem(is_label, io_icon);
        lo_item.setMnemonic(ic_mnemonic);
        lo_item.addActionListener(io_action);
        return lo_item;
    }
}
