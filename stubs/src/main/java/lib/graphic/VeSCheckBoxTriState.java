// Replacement of the maker's framework, written for this project.
package lib.graphic;

import javax.swing.ButtonModel;
import javax.swing.JCheckBox;

/**
 * Check box with three states: not selected, selected and indeterminate. A click moves to the next state.
 */
public class VeSCheckBoxTriState
        extends JCheckBox {

    private static final long serialVersionUID = 1L;

    public enum State { NAO_SELECIONADO, SELECIONADO, INDETERMINADO }

    private State io_state = State.NAO_SELECIONADO;

    public void setState(State ao_state) {
        io_state = ao_state;
        final ButtonModel lo_model = getModel();
        lo_model.setSelected(ao_state == State.SELECIONADO);
        // the indeterminate state is drawn as a pressed box
        lo_model.setArmed(ao_state == State.INDETERMINADO);
        lo_model.setPressed(ao_state == State.INDETERMINADO);
    }

    public State nextState() {
        return State.values()[(io_state.ordinal() + 1) % State.values().length];
    }
}
