// Replacement of the maker's framework, written for this project.
package lib.comm;

import java.io.IOException;

/**
 * Events of a socket link: a connection came up, a connection broke.
 */
public interface VBICommInterface {

    void AfterConnect();

    void connectionBreak(VeSComm.VeSCommConnection ao_connection, IOException ao_exception);
}
