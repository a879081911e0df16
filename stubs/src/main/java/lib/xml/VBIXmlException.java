// Replacement of the maker's framework class, written for this project from its callers.
package lib.xml;

import lib.type.VeSException;

/** XML text that can't be read or written. */
public class VBIXmlException
    extends VeSException {

    private static final long serialVersionUID = 1L;

    public VBIXmlException(String as_message) {
        super(as_message);
    }
}
