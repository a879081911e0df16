// Replacement of the maker's framework class, written for this project from its callers.
package lib.console;

import lib.type.VeSException;

/** Console of the application; only its exception is used here. */
public class VBIConsole {

    public static class VBIConsoleException
        extends VeSException {

        private static final long serialVersionUID = 1L;

        public VBIConsoleException(String as_message) {
            super(as_message);
        }
    }
}
