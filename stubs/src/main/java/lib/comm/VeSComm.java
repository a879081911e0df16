// Replacement of the maker's framework, written for this project.
package lib.comm;

import java.net.Socket;

import lib.comm.structure.VBICommWebsocketConfiguration;
import lib.comm.structure.VeSCommSocketConfiguration;
import lib.xml.VBIXmlException;

/**
 * A communication link that carries byte arrays: Connect, Send, Receive, DisconnectAll.
 */
public abstract class VeSComm
        extends VeSCommAbstract {

    public static class VeSCommException extends Exception {
        private static final long serialVersionUID = 1L;

        public VeSCommException(String as_message) {
            super(as_message);
        }

        public VeSCommException(String as_message, Throwable ao_cause) {
            super(as_message, ao_cause);
        }
    }

    public static class VeSCommAlreadyConnectedException extends VeSCommException {
        private static final long serialVersionUID = 1L;

        public VeSCommAlreadyConnectedException(String as_message) {
            super(as_message);
        }
    }

    public static class VeSCommNotConnectedException extends VeSCommException {
        private static final long serialVersionUID = 1L;

        public VeSCommNotConnectedException(String as_message) {
            super(as_message);
        }
    }

    public static class VBICommDisconnectedException extends VeSCommException {
        private static final long serialVersionUID = 1L;

        public VBICommDisconnectedException(String as_message, Throwable ao_cause) {
            super(as_message, ao_cause);
        }
    }

    /**
     * One open connection (socket) of a link.
     */
    public static class VeSCommConnection {
        public final Socket io_socket;
        final VeSCommSocketConfiguration io_configuration;
        final boolean ib_client;
        volatile boolean ib_closed;

        VeSCommConnection(Socket ao_socket, VeSCommSocketConfiguration ao_configuration, boolean ab_client) {
            io_socket = ao_socket;
            io_configuration = ao_configuration;
            ib_client = ab_client;
        }

        @Override
        public String toString() {
            return String.valueOf(io_socket.getRemoteSocketAddress());
        }
    }

    /**
     * Builds (not connected) the link that a configuration XML (VeSCommSocketConfiguration.XmlGet)
     * describes.
     */
    public static VeSComm Factory(String as_xml) throws VeSCommException {
        try {
            VeSCommSocketConfiguration lo_configuration = as_xml.contains("<" + VBICommWebsocketConfiguration.class.getSimpleName() + ">")
                    ? new VBICommWebsocketConfiguration(as_xml) : new VeSCommSocketConfiguration(as_xml);
            return new VeSCommSocket(new VeSCommSocketConfiguration[]{lo_configuration}, null, null);
        } catch (VBIXmlException ex) {
            throw new VeSCommException(ex.getMessage(), ex);
        }
    }

    public abstract void Connect() throws VeSCommAlreadyConnectedException, VeSCommException;

    public abstract boolean Connected();

    /** sends the bytes on the connection of the last received data (else the first one) */
    public abstract void Send(byte[] ah_message) throws VeSCommNotConnectedException, VBICommDisconnectedException;

    /** next received data, waiting at most an_timeout ms (no limit when <= 0); null when the time ran out */
    public abstract byte[] Receive(long an_timeout) throws VBICommDisconnectedException, VeSCommNotConnectedException, InterruptedException;

    public abstract void DisconnectAll();
}
