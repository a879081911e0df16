// Replacement of the maker's framework, written for this project.
package lib.comm;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lib.comm.structure.VBICommWebsocketConfiguration;
import lib.comm.structure.VeSCommSocketConfiguration;

/**
 * Link over TCP (optionally TLS): connects to host:port (trying each configuration in turn,
 * reconnecting after a break when in_reconnect_automatic_delay is set), listens on a port, or wraps
 * a socket already accepted. Plain links carry a byte stream (Receive gives what one read got);
 * with a VBICommWebsocketConfiguration each WebSocket data frame is one message.
 */
public class VeSCommSocket
        extends VeSComm {

    private static final Logger LOGGER = LoggerFactory.getLogger(VeSCommSocket.class);

    private static final int READ_BUFFER_SIZE = 65536;
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    protected final VeSCommSocketConfiguration[] io_configuration;
    private Socket io_socket_accepted;
    private VBICommInterface io_interface;
    private ServerSocket io_server;
    private final List<VeSCommConnection> io_connections = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Object[]> io_received = new LinkedBlockingQueue<>();
    private volatile VeSCommConnection io_connection_current;
    private volatile boolean ib_open;

    public VeSCommSocket(VeSCommSocketConfiguration[] ao_configuration, Socket ao_socket, VBICommInterface ao_interface) {
        io_configuration = ao_configuration;
        io_socket_accepted = ao_socket;
        io_interface = ao_interface;
    }

    @Override
    public void Connect() throws VeSCommAlreadyConnectedException, VeSCommException {
        Connect(null, 50);
    }

    /**
     * Opens the link; ao_interface (when not null) replaces the event interface, an_backlog is the
     * queue of pending connections of a listening link.
     */
    public void Connect(VBICommInterface ao_interface, int an_backlog) throws VeSCommAlreadyConnectedException, VeSCommException {
        if (ib_open) {
            throw new VeSCommAlreadyConnectedException("Comunica\u00e7\u00e3o j\u00e1 conectada");
        }
        if (ao_interface != null) {
            io_interface = ao_interface;
        }
        ib_open = true;
        VeSCommSocketConfiguration lo_cfg = io_configuration[0];
        try {
            if (io_socket_accepted != null) {
                Socket lo_socket = io_socket_accepted;
                io_socket_accepted = null;
                Open(lo_socket, lo_cfg, false);
            } else if (lo_cfg.isServer()) {
                InetAddress lo_bind = lo_cfg.is_host == null || lo_cfg.is_host.trim().isEmpty() ? null : InetAddress.getByName(lo_cfg.is_host);
                io_server = Boolean.TRUE.equals(lo_cfg.ib_secure_socket_layer)
                        ? SSLServerSocketFactory.getDefault().createServerSocket(lo_cfg.in_port.intValue(), an_backlog, lo_bind)
                        : new ServerSocket(lo_cfg.in_port.intValue(), an_backlog, lo_bind);
                Thread lo_accept = new Thread(() -> Accept(lo_cfg), "comm-accept-" + lo_cfg.in_port);
                lo_accept.setDaemon(true);
                lo_accept.start();
            } else {
                ConnectClient();
            }
        } catch (IOException | RuntimeException ex) {
            ib_open = false;
            throw new VeSCommException("N\u00e3o foi poss\u00edvel conectar: " + ex.getMessage(), ex);
        }
    }

    private void Accept(VeSCommSocketConfiguration ao_cfg) {
        ServerSocket lo_server = io_server;
        while (ib_open && !lo_server.isClosed()) {
            try {
                Open(lo_server.accept(), ao_cfg, false);
            } catch (IOException ex) {
                if (ib_open && !lo_server.isClosed()) {
                    LOGGER.warn("falha ao aceitar conexao na porta {}: {}", ao_cfg.in_port, ex.getMessage());
                }
            }
        }
    }

    private void ConnectClient() throws IOException {
        IOException lo_last = null;
        for (VeSCommSocketConfiguration lo_cfg : io_configuration) {
            Socket lo_socket = null;
            try {
                lo_socket = Boolean.TRUE.equals(lo_cfg.ib_secure_socket_layer) ? SocketFactory(lo_cfg).createSocket() : new Socket();
                lo_socket.connect(new InetSocketAddress(lo_cfg.is_host, lo_cfg.in_port.intValue()),
                        lo_cfg.in_reconnect_wait_time != null ? lo_cfg.in_reconnect_wait_time.intValue() : 10000);
                if (lo_socket instanceof SSLSocket) {
                    ((SSLSocket) lo_socket).startHandshake();
                }
                Open(lo_socket, lo_cfg, true);
                return;
            } catch (IOException ex) {
                lo_last = ex;
                if (lo_socket != null) {
                    lo_socket.close();
                }
            }
        }
        throw lo_last;
    }

    private static SSLSocketFactory SocketFactory(VeSCommSocketConfiguration ao_cfg) throws IOException {
        if (!ao_cfg.ib_certificate_self_signed) {
            return (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        try {
            // a self-signed server certificate is accepted
            SSLContext lo_context = SSLContext.getInstance("TLS");
            lo_context.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] ao_chain, String as_type) {
                }

                public void checkServerTrusted(X509Certificate[] ao_chain, String as_type) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            return lo_context.getSocketFactory();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    private void Open(Socket ao_socket, VeSCommSocketConfiguration ao_cfg, boolean ab_client) throws IOException {
        ao_socket.setTcpNoDelay(true);
        ao_socket.setKeepAlive(true);
        // a read that waits longer than the idle time breaks the connection
        ao_socket.setSoTimeout(ao_cfg.in_break_idle_time != null ? ao_cfg.in_break_idle_time * 1000 : 0);
        VeSCommConnection lo_connection = new VeSCommConnection(ao_socket, ao_cfg, ab_client);
        DataInputStream lo_input = new DataInputStream(new BufferedInputStream(ao_socket.getInputStream()));
        if (ab_client && ao_cfg instanceof VBICommWebsocketConfiguration) {
            Handshake(lo_connection, lo_input);
        }
        io_connections.add(lo_connection);
        Thread lo_reader = new Thread(() -> Read(lo_connection, lo_input), "comm-read-" + lo_connection);
        lo_reader.setDaemon(true);
        lo_reader.start();
        if (ao_cfg.ib_trace) {
            LOGGER.info("conexao {} estabelecida", lo_connection);
        }
        if (io_interface != null) {
            io_interface.AfterConnect();
        }
    }

    private void Read(VeSCommConnection ao_connection, DataInputStream ao_input) {
        IOException lo_break;
        boolean lb_websocket = ao_connection.io_configuration instanceof VBICommWebsocketConfiguration;
        try {
            if (lb_websocket && !ao_connection.ib_client) {
                Handshake(ao_connection, ao_input);
            }
            while (true) {
                byte[] lh_message = lb_websocket ? ReadFrame(ao_connection, ao_input) : ReadAvailable(ao_input);
                if (ao_connection.io_configuration.ib_trace) {
                    LOGGER.info("{} << {}", ao_connection, new String(lh_message));
                }
                io_received.add(new Object[]{ao_connection, lh_message});
            }
        } catch (SocketTimeoutException ex) {
            lo_break = new SocketTimeoutException("Conex\u00e3o inativa por mais de " + ao_connection.io_configuration.in_break_idle_time + " s");
        } catch (IOException ex) {
            lo_break = ex;
        }
        if (ao_connection.ib_closed) {
            return;
        }
        LOGGER.debug("conexao {} interrompida: {}", ao_connection, lo_break.getMessage());
        io_received.add(new Object[]{ao_connection, null});
        if (io_interface != null) {
            io_interface.connectionBreak(ao_connection, lo_break);
        }
        Disconnect(ao_connection);
        Long ln_delay = ao_connection.io_configuration.in_reconnect_automatic_delay;
        while (ao_connection.ib_client && ln_delay != null && ib_open && !Connected()) {
            try {
                Thread.sleep(ln_delay);
                ConnectClient();
            } catch (InterruptedException ex) {
                return;
            } catch (IOException ex) {
                LOGGER.debug("reconexao falhou: {}", ex.getMessage());
            }
        }
    }

    private static byte[] ReadAvailable(InputStream ao_input) throws IOException {
        byte[] lh_buffer = new byte[READ_BUFFER_SIZE];
        int ln_read = ao_input.read(lh_buffer);
        if (ln_read < 0) {
            throw new EOFException("Conex\u00e3o encerrada pelo outro lado");
        }
        return Arrays.copyOf(lh_buffer, ln_read);
    }

    public boolean isWebsocket() {
        return io_configuration[0] instanceof VBICommWebsocketConfiguration;
    }

    private void Handshake(VeSCommConnection ao_connection, DataInputStream ao_input) throws IOException {
        String ls_key = ao_connection.ib_client ? Base64.getEncoder().encodeToString(new SecureRandom().generateSeed(16)) : null;
        if (ao_connection.ib_client) {
            ao_connection.io_socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: " + ao_connection.io_configuration.is_host + ":" + ao_connection.io_configuration.in_port
                    + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: " + ls_key + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        String ls_line;
        StringBuilder lo_line = new StringBuilder();
        int ln_byte;
        while (true) {
            while ((ln_byte = ao_input.read()) != '\n') {
                if (ln_byte < 0) {
                    throw new EOFException("Conex\u00e3o encerrada no handshake WebSocket");
                }
                lo_line.append((char) ln_byte);
            }
            ls_line = lo_line.toString().trim();
            lo_line.setLength(0);
            if (ls_line.isEmpty()) {
                break;
            }
            if (!ao_connection.ib_client && ls_line.toLowerCase().startsWith("sec-websocket-key:")) {
                ls_key = ls_line.substring(18).trim();
            }
        }
        if (!ao_connection.ib_client) {
            if (ls_key == null) {
                throw new IOException("Handshake WebSocket sem Sec-WebSocket-Key");
            }
            String ls_accept;
            try {
                ls_accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((ls_key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
            } catch (Exception ex) {
                throw new IOException(ex);
            }
            ao_connection.io_socket.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                    + ls_accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private byte[] ReadFrame(VeSCommConnection ao_connection, DataInputStream ao_input) throws IOException {
        ByteArrayOutputStream lo_message = new ByteArrayOutputStream();
        while (true) {
            int ln_head = ao_input.readUnsignedByte();
            int ln_length_byte = ao_input.readUnsignedByte();
            long ln_length = ln_length_byte & 0x7F;
            if (ln_length == 126) {
                ln_length = ao_input.readUnsignedShort();
            } else if (ln_length == 127) {
                ln_length = ao_input.readLong();
            }
            byte[] lh_mask = new byte[4];
            if ((ln_length_byte & 0x80) != 0) {
                ao_input.readFully(lh_mask);
            }
            byte[] lh_data = new byte[(int) ln_length];
            ao_input.readFully(lh_data);
            for (int ln_indice = 0; ln_indice < lh_data.length; ln_indice++) {
                lh_data[ln_indice] ^= lh_mask[ln_indice % 4];
            }
            int ln_opcode = ln_head & 0x0F;
            if (ln_opcode == 8) {
                throw new EOFException("WebSocket fechado pelo outro lado");
            } else if (ln_opcode == 9) {
                WriteFrame(ao_connection, 0xA, lh_data);
            } else if (ln_opcode != 0xA) {
                lo_message.write(lh_data);
                if ((ln_head & 0x80) != 0) {
                    return lo_message.toByteArray();
                }
            }
        }
    }

    private static void WriteFrame(VeSCommConnection ao_connection, int an_opcode, byte[] ah_data) throws IOException {
        ByteArrayOutputStream lo_frame = new ByteArrayOutputStream();
        int ln_mask = ao_connection.ib_client ? 0x80 : 0;
        lo_frame.write(0x80 | an_opcode);
        if (ah_data.length < 126) {
            lo_frame.write(ln_mask | ah_data.length);
        } else if (ah_data.length < 65536) {
            lo_frame.write(ln_mask | 126);
            lo_frame.write(ah_data.length >> 8);
            lo_frame.write(ah_data.length);
        } else {
            lo_frame.write(ln_mask | 127);
            for (int ln_shift = 56; ln_shift >= 0; ln_shift -= 8) {
                lo_frame.write((int) ((long) ah_data.length >> ln_shift));
            }
        }
        byte[] lh_data = ah_data;
        if (ao_connection.ib_client) {
            byte[] lh_mask = new SecureRandom().generateSeed(4);
            lo_frame.write(lh_mask);
            lh_data = ah_data.clone();
            for (int ln_indice = 0; ln_indice < lh_data.length; ln_indice++) {
                lh_data[ln_indice] ^= lh_mask[ln_indice % 4];
            }
        }
        lo_frame.write(lh_data);
        synchronized (ao_connection) {
            ao_connection.io_socket.getOutputStream().write(lo_frame.toByteArray());
            ao_connection.io_socket.getOutputStream().flush();
        }
    }

    @Override
    public boolean Connected() {
        return ib_open && (io_server != null ? !io_server.isClosed() : !io_connections.isEmpty());
    }

    @Override
    public void Send(byte[] ah_message) throws VeSCommNotConnectedException, VBICommDisconnectedException {
        VeSCommConnection lo_connection = io_connection_current;
        if (lo_connection == null || lo_connection.ib_closed) {
            lo_connection = io_connections.isEmpty() ? null : io_connections.get(0);
        }
        if (!ib_open || lo_connection == null) {
            throw new VeSCommNotConnectedException("Comunica\u00e7\u00e3o n\u00e3o conectada");
        }
        if (lo_connection.io_configuration.ib_trace) {
            LOGGER.info("{} >> {}", lo_connection, new String(ah_message));
        }
        try {
            if (lo_connection.io_configuration instanceof VBICommWebsocketConfiguration) {
                WriteFrame(lo_connection, 1, ah_message);
            } else {
                synchronized (lo_connection) {
                    OutputStream lo_output = lo_connection.io_socket.getOutputStream();
                    lo_output.write(ah_message);
                    lo_output.flush();
                }
            }
        } catch (IOException ex) {
            throw new VBICommDisconnectedException("Falha ao enviar para " + lo_connection + ": " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] Receive(long an_timeout) throws VBICommDisconnectedException, VeSCommNotConnectedException, InterruptedException {
        if (!ib_open && io_received.isEmpty()) {
            throw new VeSCommNotConnectedException("Comunica\u00e7\u00e3o n\u00e3o conectada");
        }
        Object[] lo_received = an_timeout > 0 ? io_received.poll(an_timeout, TimeUnit.MILLISECONDS) : io_received.take();
        if (lo_received == null) {
            return null;
        }
        if (lo_received[1] == null) {
            throw new VBICommDisconnectedException("Conex\u00e3o " + lo_received[0] + " encerrada", null);
        }
        io_connection_current = (VeSCommConnection) lo_received[0];
        return (byte[]) lo_received[1];
    }

    /** closes one connection */
    protected void Disconnect(VeSCommConnection ao_connection) {
        ao_connection.ib_closed = true;
        io_connections.remove(ao_connection);
        try {
            ao_connection.io_socket.close();
        } catch (IOException ex) {
            LOGGER.debug("falha ao fechar {}: {}", ao_connection, ex.getMessage());
        }
    }

    /** closes the link: the listening socket and every connection */
    @Override
    public void DisconnectAll() {
        boolean lb_open = ib_open;
        ib_open = false;
        try {
            if (io_server != null) {
                io_server.close();
            }
        } catch (IOException ex) {
            LOGGER.debug("falha ao fechar a porta: {}", ex.getMessage());
        }
        for (VeSCommConnection lo_connection : io_connections) {
            if (!lo_connection.ib_closed) {
                Disconnect(lo_connection);
            }
        }
        if (lb_open) {
            io_received.add(new Object[]{"local", null});
        }
    }
}
