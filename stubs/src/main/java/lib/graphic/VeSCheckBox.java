// Replacement of the maker's framework, written for this project.
package lib.graphic;

import javax.swing.JCheckBox;

/**
 * Two-state check box of the application windows.
 */
public class VeSCheckBox
        extends JCheckBox {

    private static final long serialVersionUID = 1L;
}
