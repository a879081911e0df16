// Replacement of the maker's framework class, written for this project from its callers.
package lib;

import lib.version.VBIVersion;

/** An application: name and version. */
public class VBIApplication {

    public String io_name;
    public VBIVersion io_version;

    public VBIApplication(String as_name, VBIVersion ao_version) {
        io_name = as_name;
        io_version = ao_version;
    }

    @Override
    public String toString() {
        return io_name + " " + io_version;
    }
}
