// Replacement of the maker's framework class, written for this project from its callers.
package lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VBI {

    private static final Logger LOGGER = LoggerFactory.getLogger(VBI.class);

    /** Trace line of the application. */
    public static void Trace(String as_text) {
        LOGGER.info(as_text);
    }
}
