// Replacement of the maker's framework, written for this project.
package lib.comm.structure;

import java.io.Serializable;

/**
 * Request envelope: who asks (identifiers, host, mac), which service and its object.
 */
public class VeSCommServiceExecuting implements Serializable {

    private static final long serialVersionUID = 1L;

    public String[] is_identifier;
    public String is_host;
    public String is_mac;
    public VeSCommService io_service;
    public Serializable io_object;

    public VeSCommServiceExecuting(String[] as_identifier, String as_host, String as_mac, VeSCommService ao_service, Serializable ao_object) {
        is_identifier = as_identifier;
        is_host = as_host;
        is_mac = as_mac;
        io_service = ao_service;
        io_object = ao_object;
    }
}
