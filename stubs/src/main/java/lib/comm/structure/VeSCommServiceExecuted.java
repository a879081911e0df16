// Replacement of the maker's framework, written for this project.
package lib.comm.structure;

import java.io.Serializable;

/**
 * Reply envelope: the result of the service, or the exception it ended with.
 */
public class VeSCommServiceExecuted implements Serializable {

    private static final long serialVersionUID = 1L;

    public Exception io_exception;
    public Object io_executed;

    public VeSCommServiceExecuted(Object ao_executed, Exception ao_exception) {
        io_executed = ao_executed;
        io_exception = ao_exception;
    }
}
