// Replacement of the maker's framework class, written for this project from its callers.
package lib.version;

import java.io.Serializable;

/** Dotted version text ("2.1.0"); the major number is its first part. */
public class VBIVersion
    implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String is_version;

    public VBIVersion(String as_version) {
        is_version = as_version.trim();
    }

    private int MajorGet() {
        String ls_major = is_version.split("[.\\-_ ]")[0].replaceAll("\\D", "");
        return ls_major.isEmpty() ? 0 : Integer.parseInt(ls_major);
    }

    /** Negative, zero or positive as this major number is lower, equal or higher. */
    public int MajorCompare(VBIVersion ao_other) {
        return Integer.compare(MajorGet(), ao_other.MajorGet());
    }

    @Override
    public String toString() {
        return is_version;
    }
}
