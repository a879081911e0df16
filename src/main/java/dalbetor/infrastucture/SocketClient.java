/*
 * Sends one payload per call over a new plain TCP or TLS socket to a "host:port" target, then
 * either reads a length-prefixed reply or reads until the peer closes the connection. Each call
 * opens and closes its own socket. Reads block for at most a short slice, so each loop can check
 * an overall deadline, a caller-supplied cancel flag and thread interruption between slices.
 * readResponse expects an 8-byte text header giving the body length and then reads exactly that
 * many bytes. The TLS context is built once, using the platform's default trust store, and all
 * instances share it.
 */
package dalbetor.infrastucture;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class SocketClient {
    private final String host;
    private final int port;
    /**
     * Upper bound on the body read buffer: 100 * 1024 = 102400 bytes.
     */
    private static final int READ_BUFFER_SIZE = 100 * 1024;
    private static final int HEADER_SIZE = 8;
    private static final int SELECT_SLICE_MILLIS = 500;
    /**
     * Built lazily under the class lock in getSslContext; volatile so the unlocked read after the
     * lock sees the finished object.
     */
    private static volatile SSLContext cachedSslContext;

    /**
     * Expects "host:port", e.g. "example:9000" gives host "example" and port 9000; input with no
     * colon throws ArrayIndexOutOfBoundsException.
     */
    public SocketClient(String host) {
        String[] serverAddress = host.split(":");
        this.host = serverAddress[0];
        this.port = Integer.parseInt(serverAddress[1]);
    }

    public byte[] sendAndReceive(byte[] payload, Duration timeout, Supplier<Boolean> isCancelled) throws Exception {
        return sendAndReceive(payload, timeout, false, isCancelled);
    }

    public byte[] sendAndReceive(byte[] payload, Duration timeout, boolean sslEnabled, Supplier<Boolean> isCancelled) throws Exception {
        checkCancellation(isCancelled);
        // The deadline is fixed before connecting, so connect and handshake time also count
        // against it; e.g. 5 s gives deadline = now + 5000.
        int timeoutMillis = (int) timeout.toMillis();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            try (Socket socket = createSocket(sslEnabled)) {
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.setReuseAddress(true);
                // Short read timeout so cancellation and the deadline are checked regularly
                socket.setSoTimeout(SELECT_SLICE_MILLIS);
                // The connect attempt alone may take up to the full timeout.
                socket.connect(new InetSocketAddress(host, port), timeoutMillis);
                // Handshaking here makes TLS failures surface before any payload is written.
                if (sslEnabled && socket instanceof SSLSocket) {
                    ((SSLSocket) socket).startHandshake();
                }
                OutputStream out = socket.getOutputStream();
                out.write(payload);
                out.flush();
                InputStream in = socket.getInputStream();
                return readResponse(in, deadline, isCancelled);
            }
        } catch (SocketException e) {
            checkCancellation(isCancelled);
            throw e;
        }
    }

    public void send(byte[] payload, Duration timeout, Supplier<Boolean> isCancelled) throws Exception {
        send(payload, timeout, false, isCancelled);
    }

    public void send(byte[] payload, Duration timeout, boolean sslEnabled, Supplier<Boolean> isCancelled) throws Exception {
        checkCancellation(isCancelled);
        int timeoutMillis = (int) timeout.toMillis();
        long deadline = System.currentTimeMillis() + timeoutMillis;
        try {
            try (Socket socket = createSocket(sslEnabled)) {
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                socket.setReuseAddress(true);
                // The full timeout applies as the read timeout until the write finishes; the read
                // timeout drops to the short slice before draining.
                socket.setSoTimeout(timeoutMillis);
                socket.connect(new InetSocketAddress(host, port), timeoutMillis);
                if (sslEnabled && socket instanceof SSLSocket) {
                    ((SSLSocket) socket).startHandshake();
                }
                OutputStream out = socket.getOutputStream();
                out.write(payload);
                out.flush();
                // Half-closes the socket to signal the end of the request; sockets that do not
                // support this keep both directions open and the drain still runs.
                try { socket.shutdownOutput(); } catch (UnsupportedOperationException ignored) {}
                socket.setSoTimeout(SELECT_SLICE_MILLIS);
                // Drain the input until the peer closes the connection
                try {
                    InputStream in = socket.getInputStream();
                    while (true) {
                        checkCancellation(isCancelled);
                        if (System.currentTimeMillis() > deadline)
                            throw new SocketTimeoutException("Read timeout");
                        try {
                            // Bytes received are discarded; -1 means the peer closed, which ends
                            // the call normally.
                            int r = in.read();
                            if (r == -1) break;
                        } catch (SocketTimeoutException ignored) {
                        }
                    }
                } catch (SocketException se) {
                    // Only a reset whose message is exactly "Connection reset" counts as a normal
                    // end; any other socket error propagates.
                    if (!"Connection reset".equals(se.getMessage())) throw se;
                }
            }
        } catch (SocketException e) {
            checkCancellation(isCancelled);
            throw e;
        }
    }

    /**
     * Returns only the body, without the header; every read is retried after a slice timeout until
     * the deadline passes or cancellation is seen.
     */
    private byte[] readResponse(InputStream in, long deadline, Supplier<Boolean> isCancelled) throws Exception {
        // The response starts with a fixed-size header holding the body length as text
        byte[] headerBytes = new byte[HEADER_SIZE];
        int headerRead = 0;
        while (headerRead < HEADER_SIZE) {
            checkCancellation(isCancelled);
            if (System.currentTimeMillis() > deadline) throw new SocketTimeoutException("Read timeout (header)");
            try {
                // A read may return fewer bytes than asked for, so the header loop accumulates
                // them until all 8 have arrived.
                int read = in.read(headerBytes, headerRead, HEADER_SIZE - headerRead);
                if (read == -1) throw new EOFException("Connection closed while reading header");
                headerRead += read;
            } catch (SocketTimeoutException ignored) {
            }
        }
        // Decoded with the platform default charset and trimmed, so a padded header such as "
        // 123" parses as 123.
        String headerStr = new String(headerBytes).trim();
        final int expectedBodySize;
        try {
            expectedBodySize = Integer.parseInt(headerStr);
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid response header: " + headerStr, ex);
        }
        // Zero is accepted and yields an empty array without further reads.
        if (expectedBodySize < 0) {
            throw new IOException("Invalid response header: " + headerStr);
        }
        ByteArrayOutputStream responseBody = new ByteArrayOutputStream(Math.min(expectedBodySize, READ_BUFFER_SIZE));
        // For a body of 300000 bytes the buffer is 102400, so at least three reads are needed.
        byte[] buffer = new byte[Math.min(READ_BUFFER_SIZE, expectedBodySize > 0 ? expectedBodySize : READ_BUFFER_SIZE)];
        int totalRead = 0;
        while (totalRead < expectedBodySize) {
            checkCancellation(isCancelled);
            if (System.currentTimeMillis() > deadline) throw new SocketTimeoutException("Read timeout (body)");
            // Never asks for more than what remains, so bytes after the body are left unread.
            int toRead = Math.min(buffer.length, expectedBodySize - totalRead);
            try {
                int read = in.read(buffer, 0, toRead);
                if (read == -1) throw new EOFException("Connection closed while reading body");
                responseBody.write(buffer, 0, read);
                totalRead += read;
            } catch (SocketTimeoutException ignored) {
            }
        }
        return responseBody.toByteArray();
    }

    /**
     * Cancellation is reported as SocketTimeoutException, so callers handle it like a timeout;
     * with a null supplier only thread interruption is checked, and isInterrupted leaves the flag
     * set.
     */
    private void checkCancellation(Supplier<Boolean> isCancelled) throws SocketTimeoutException {
        if ((isCancelled != null && isCancelled.get()) || Thread.currentThread().isInterrupted()) {
            throw new SocketTimeoutException("Opera\u00c3\u00a7\u00c3\u00a3o cancelada");
        }
    }

    private Socket createSocket(boolean sslEnabled) throws Exception {
        if (sslEnabled) {
            return getSslContext().getSocketFactory().createSocket();
        } else {
            return new Socket();
        }
    }

    /**
     * The whole check-and-build runs under the class lock, so concurrent first calls build only
     * one context.
     */
    private static SSLContext getSslContext() throws Exception {
        synchronized (SocketClient.class) {
            if (cachedSslContext == null) {
                SSLContext context = SSLContext.getInstance("TLS");
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore selects the platform default trust store; no
                // key managers are given, so no client certificate is sent.
                tmf.init((KeyStore) null);
                context.init(null, tmf.getTrustManagers(), new SecureRandom());
                cachedSslContext = context;
            }
        }
        return cachedSslContext;
    }
}
