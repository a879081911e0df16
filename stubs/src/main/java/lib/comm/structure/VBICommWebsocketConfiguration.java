// Replacement of the maker's framework, written for this project.
package lib.comm.structure;

import lib.xml.VBIXmlException;

/**
 * Socket settings of a link that speaks WebSocket (RFC 6455) over the connection: the listening
 * side answers the HTTP upgrade and each text/binary frame is one message.
 */
public class VBICommWebsocketConfiguration
        extends VeSCommSocketConfiguration {

    private static final long serialVersionUID = 1L;

    public VBICommWebsocketConfiguration() throws VBIXmlException {
    }

    public VBICommWebsocketConfiguration(String as_xml) throws VBIXmlException {
        super(as_xml);
    }
}
