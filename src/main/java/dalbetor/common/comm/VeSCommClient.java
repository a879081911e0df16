/*
 * Turns service calls into one request per TCP connection. SendReceive builds the request, Send
 * tries the configured servers in order and keeps in io_socket the first socket that took the
 * whole write, and Receive reads the reply from that socket and then closes it. Connect only
 * parses and caches the socket configurations and sets a flag, which Send and Receive do not
 * check. Send, Receive, DisconnectAll and the core of SendReceive all lock the instance, so
 * io_socket holds at most one pending request. TransactionSend and TransactionSendReceive wrap a
 * DalbeTorTransacao as keyword text.
 */
package dalbetor.common.comm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import lib.VBIMain;
import lib.comm.VeSComm;
import lib.comm.structure.VeSCommService;
import lib.comm.structure.VeSCommServiceExecuted;
import lib.comm.structure.VeSCommServiceExecuting;
import lib.comm.structure.VeSCommSocketConfiguration;
import lib.xml.VBIXmlException;

import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorException;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorTransacaoKeyword;

/**
 * Client side of the server link. Each request goes on its own TCP connection to the first
 * reachable configured server: the request bytes (mountCommandExecuting), then the reply as an
 * 8-character decimal length and the VeSCommServiceExecuted bytes; a send-only request (timeout 0)
 * ends the output and waits for the server to close.
 */
public abstract class VeSCommClient
        extends VeSComm {

    /**
     * Milliseconds a send-only request waits for the server to close after output is shut.
     */
    private static final int SEND_ONLY_TIMEOUT = 3000;
    /**
     * The header is trimmed before parsing, so "     120" announces a 120-byte body.
     */
    private static final int REPLY_HEADER_SIZE = 8;

    private String is_identifier;
    private final String[] is_xml;
    private VeSCommSocketConfiguration[] io_configuration;
    private volatile boolean ib_connected;
    private Socket io_socket;

    public VeSCommClient(String as_identifier, String[] as_xml) {
        is_identifier = as_identifier;
        is_xml = as_xml;
    }

    public String IdentifierGet() {
        return is_identifier;
    }

    public void IdentifierSet(String as_identifier) {
        is_identifier = as_identifier;
    }

    /**
     * Parsed once and cached. If any XML fails, nothing is cached, so the next call parses all of
     * them again.
     */
    private VeSCommSocketConfiguration[] ConfigurationGet() throws VeSCommException {
        if (io_configuration == null) {
            VeSCommSocketConfiguration[] lo_configuration = new VeSCommSocketConfiguration[is_xml.length];
            try {
                for (int ln_indice = 0; ln_indice < is_xml.length; ln_indice++) {
                    lo_configuration[ln_indice] = new VeSCommSocketConfiguration(is_xml[ln_indice]);
                }
            } catch (VBIXmlException ex) {
                throw new VeSCommException(ex.getMessage(), ex);
            }
            io_configuration = lo_configuration;
        }
        return io_configuration;
    }

    @Override
    public void Connect() throws VeSCommAlreadyConnectedException, VeSCommException {
        // A second Connect without DisconnectAll in between throws.
        if (ib_connected) {
            throw new VeSCommAlreadyConnectedException("Cliente j\u00e1 conectado");
        }
        ConfigurationGet();
        ib_connected = true;
    }

    @Override
    public boolean Connected() {
        return ib_connected;
    }

    /** opens a connection to the server and writes one request */
    @Override
    public synchronized void Send(byte[] ah_request) throws VeSCommNotConnectedException, VBICommDisconnectedException {
        // A socket left by an earlier request whose reply was never read is closed first, so its
        // reply is dropped.
        RequestClose();
        IOException lo_last = null;
        try {
            for (VeSCommSocketConfiguration lo_cfg : ConfigurationGet()) {
                Socket lo_socket = new Socket();
                try {
                    // The connect timeout is in_reconnect_wait_time when set, otherwise 10000 ms.
                    lo_socket.connect(new InetSocketAddress(lo_cfg.is_host, lo_cfg.in_port.intValue()),
                            lo_cfg.in_reconnect_wait_time != null ? lo_cfg.in_reconnect_wait_time.intValue() : 10000);
                    lo_socket.getOutputStream().write(ah_request);
                    lo_socket.getOutputStream().flush();
                    // The socket is kept only after the write succeeds; a failed server's socket
                    // is closed and the next one is tried.
                    io_socket = lo_socket;
                    return;
                } catch (IOException ex) {
                    lo_last = ex;
                    lo_socket.close();
                }
            }
        } catch (VeSCommException | IOException ex) {
            // Config parse errors, and errors while closing a failed socket, surface as
            // not-connected.
            throw new VeSCommNotConnectedException(ex.getMessage());
        }
        // Reached when every server failed, or when there are no configurations (then lo_last is
        // null).
        throw new VBICommDisconnectedException("Servidor inacess\u00edvel", lo_last);
    }

    /** reply of the request written by Send; null when it did not come within an_timeout ms */
    @Override
    public synchronized byte[] Receive(long an_timeout) throws VBICommDisconnectedException, VeSCommNotConnectedException {
        Socket lo_socket = io_socket;
        if (lo_socket == null) {
            throw new VeSCommNotConnectedException("Nenhuma requisi\u00e7\u00e3o pendente");
        }
        try (Socket lo_close = lo_socket) {
            // In Java a socket timeout of 0 means wait forever, and negatives are clamped to 0, so
            // an_timeout of 0 or less blocks until the reply arrives or the socket closes.
            lo_socket.setSoTimeout((int) Math.max(an_timeout, 0));
            DataInputStream lo_input = new DataInputStream(lo_socket.getInputStream());
            byte[] lh_header = new byte[REPLY_HEADER_SIZE];
            // readFully throws EOFException if the server closes early, and that is reported as a
            // disconnect.
            lo_input.readFully(lh_header);
            byte[] lh_reply = new byte[Integer.parseInt(new String(lh_header).trim())];
            lo_input.readFully(lh_reply);
            return lh_reply;
        } catch (SocketTimeoutException ex) {
            return null;
        } catch (IOException | NumberFormatException ex) {
            throw new VBICommDisconnectedException("Falha ao receber do servidor: " + ex.getMessage(), ex);
        } finally {
            // Cleared in every outcome, so each Send is answered by at most one Receive.
            io_socket = null;
        }
    }

    @Override
    public synchronized void DisconnectAll() {
        ib_connected = false;
        RequestClose();
    }

    private void RequestClose() {
        if (io_socket != null) {
            try {
                io_socket.close();
            } catch (IOException ex) {
                // already closed
            }
            io_socket = null;
        }
    }

    protected Object SendReceive(VeSCommService ao_service, Serializable ao_object, int an_timeout) throws Exception {
        String ls_mac = VBIMain.HOST_HARDWARE_ADDRESS != null && VBIMain.HOST_HARDWARE_ADDRESS.length > 0 ? VBIMain.HOST_HARDWARE_ADDRESS[0] : null;
        byte[] lh_request = mountCommandExecuting(new VeSCommServiceExecuting(new String[]{IdentifierGet()}, VBIMain.HOST_NAME, ls_mac, ao_service, ao_object));
        // The lock is held from the write to the reply so no other call can replace io_socket in
        // between. Send and Receive lock the same object, which Java allows to be re-entered.
        synchronized (this) {
            Send(lh_request);
            if (an_timeout == 0) {
                // A timeout of 0 is send-only: this block takes ownership of the socket and closes
                // it.
                try (Socket lo_socket = io_socket) {
                    io_socket = null;
                    // Shutting output tells the server the request is complete while the socket
                    // stays open for reading.
                    lo_socket.shutdownOutput();
                    lo_socket.setSoTimeout(SEND_ONLY_TIMEOUT);
                    InputStream lo_input = lo_socket.getInputStream();
                    // If the server has not closed within SEND_ONLY_TIMEOUT, the
                    // SocketTimeoutException goes to the caller.
                    while (lo_input.read() >= 0) {
                        // until the server closes
                    }
                }
                return null;
            }
            byte[] lh_reply = Receive(an_timeout);
            if (lh_reply == null) {
                throw new TimeoutException("Tempo de resposta do servidor excedido");
            }
            VeSCommServiceExecuted lo_executed = unmountCommandExecuted(lh_reply);
            if (lo_executed.io_exception != null) {
                // An exception raised on the server is rethrown here as is.
                throw lo_executed.io_exception;
            }
            return lo_executed.io_executed;
        }
    }

    public void TransactionSend(DalbeTorTransacao ao_transaction) throws DalbeTorException {
        try {
            // A timeout of 0 makes this send-only with no reply. DalbeTorException passes through
            // and anything else is wrapped.
            SendReceive(DalbeTorClientUtil.SERVICE_DALBETOR_TRANSACAO, new DalbeTorTransacaoKeyword(ao_transaction).toString(), 0);
        } catch (DalbeTorException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new DalbeTorClientException(ex);
        }
    }

    public DalbeTorTransacao TransactionSendReceive(DalbeTorTransacao ao_transaction) throws Exception {
        // in_timeout is in seconds, and missing or non-positive means 75. For example, 30 gives
        // 30000 ms below.
        int ln_timeout = ao_transaction.in_timeout != null && ao_transaction.in_timeout.intValue() > 0 ? ao_transaction.in_timeout.intValue() : 75;
        Object lo_reply = SendReceive(DalbeTorClientUtil.SERVICE_DALBETOR_TRANSACAO, new DalbeTorTransacaoKeyword(ao_transaction).toString(), ln_timeout * 1000);
        // The reply is cast to String, so a reply of another type throws ClassCastException.
        return new DalbeTorTransacaoKeyword((String) lo_reply).toTransaction();
    }
}
