// Replacement of the maker's framework, written for this project.
package lib.comm.structure;

import java.io.Serializable;

/**
 * A service of the server: a code (compared on both sides) and a name.
 */
public class VeSCommService implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int in_code;
    public final String is_name;

    public VeSCommService(int an_code, String as_name) {
        in_code = an_code;
        is_name = as_name;
    }

    @Override
    public boolean equals(Object ao_object) {
        return ao_object instanceof VeSCommService && ((VeSCommService) ao_object).in_code == in_code;
    }

    @Override
    public int hashCode() {
        return in_code;
    }

    @Override
    public String toString() {
        return is_name + "(" + in_code + ")";
    }
}
