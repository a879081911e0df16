// Replacement of the maker's framework, written for this project.
package lib.graphic;

import java.awt.Component;
import java.awt.Container;
import java.util.Vector;

import javax.swing.SwingConstants;

/**
 * Places components one below the other in a container without layout manager, each with its titles,
 * and removes them again in reverse order. Each add keeps the group {component, title...}.
 */
public class VeSComponentMovement {

    protected int in_field_espacamento = 10;
    protected int in_title_espacamento = 10;
    protected int in_window_espacamento_bordas = 10;
    protected Component[] io_components;
    protected int in_element_at;
    protected String is_erro;
    protected int in_field_x;
    protected int in_field_y;
    protected boolean ib_dynamic;
    protected Vector<Component[]> io_vt_components = new Vector<>();

    /**
     * @param ab_dynamic the container grows and shrinks with the components.
     */
    public VeSComponentMovement(boolean ab_dynamic) {
        ib_dynamic = ab_dynamic;
    }

    /**
     * Adds the component: x is taken while the container is empty; y below 0 places it under the last
     * component, 0 on the row of the last component, above 0 at that y. A title goes right of the
     * component when its position is SwingConstants.TRAILING, otherwise left of it.
     */
    public boolean ComponentAdd(Container ao_container, Component ao_component, int an_x, int an_y, String[] as_title, int[] an_title_position) {
        if (ao_component == null) {
            is_erro = "Component \u00e9 nulo.";
            return false;
        }
        final int ln_count = ao_container.getComponentCount();
        if (ln_count == 0) {
            in_field_x = an_x;
        }
        final Component lo_last = ln_count == 0 ? null : ao_container.getComponent(ln_count - 1);
        in_field_y = an_y > 0 ? an_y : lo_last == null ? in_window_espacamento_bordas
                : an_y == 0 ? lo_last.getY() : lo_last.getY() + lo_last.getHeight() + in_field_espacamento;
        ao_component.setLocation(in_field_x, in_field_y);
        io_components = new Component[(as_title == null ? 0 : as_title.length) + 1];
        for (int ln_1 = 0; as_title != null && ln_1 < as_title.length; ln_1++) {
            if (as_title[ln_1] == null) {
                continue;
            }
            final VeSLabel lo_title = new VeSLabel(as_title[ln_1]);
            lo_title.setSize(lo_title.getPreferredSize().width, ao_component.getHeight());
            final boolean lb_right = an_title_position != null && an_title_position.length > ln_1 && an_title_position[ln_1] == SwingConstants.TRAILING;
            lo_title.setLocation(lb_right ? in_field_x + ao_component.getWidth() + in_title_espacamento
                    : in_field_x - lo_title.getWidth() - in_title_espacamento, in_field_y);
            ao_container.add(lo_title);
            io_components[ln_1 + 1] = lo_title;
        }
        ao_container.add(ao_component);
        io_components[0] = ao_component;
        io_vt_components.add(io_components);
        in_element_at = ao_container.getComponentCount() - 1;
        final int ln_height = in_field_y + ao_component.getHeight() + in_window_espacamento_bordas;
        if (ib_dynamic && ln_height > ao_container.getHeight()) {
            ao_container.setSize(ao_container.getWidth(), ln_height);
        }
        is_erro = null;
        return true;
    }

    /**
     * Removes the component added last, with its titles.
     */
    public boolean ComponentRemove(Container ao_container) {
        if (io_vt_components.isEmpty()) {
            is_erro = "Nenhum componente para remover.";
            return false;
        }
        io_components = io_vt_components.remove(io_vt_components.size() - 1);
        for (Component lo_component : io_components) {
            if (lo_component != null) {
                ao_container.remove(lo_component);
            }
        }
        in_element_at = ao_container.getComponentCount() - 1;
        if (ib_dynamic) {
            ao_container.setSize(ao_container.getWidth(), io_components[0].getY() + in_window_espacamento_bordas);
        }
        is_erro = null;
        return true;
    }

    /**
     * The components added, without their titles, in the order added.
     */
    public Component[] getComponents() {
        final Component[] lo_components = new Component[io_vt_components.size()];
        for (int ln_1 = 0; ln_1 < lo_components.length; ln_1++) {
            lo_components[ln_1] = io_vt_components.elementAt(ln_1)[0];
        }
        return lo_components;
    }
}
