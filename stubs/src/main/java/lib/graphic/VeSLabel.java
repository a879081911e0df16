// Replacement of the maker's framework, written for this project.
package lib.graphic;

import javax.swing.JLabel;

/**
 * Label of the application windows.
 */
public class VeSLabel
        extends JLabel {

    private static final long serialVersionUID = 1L;

    public VeSLabel(String as_text) {
        super(as_text);
    }
}
