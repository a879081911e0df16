/*
 * Handles one accepted connection on a pool thread. It sets socket options and does the TLS
 * handshake when the socket is SSL. It then reads up to four bytes to confirm the peer sent
 * something, keeping them for getReadTemporary when they are not numeric. It wraps the socket in a
 * VSCommSocket and builds a driver-mode VSPagueClient aimed at the configured server. The
 * resulting DalbeTorClient is registered in the static INSTANCES map under this object's id. When
 * the comm layer reports a broken connection, callback removes that entry, finalizes the client
 * and clears its fields by reflection.
 */
package dalbetor.client;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import lib.VeSUtil;
import lib.comm.VBICommInterface;
import lib.comm.VeSComm;
import lib.comm.VeSCommSocket;
import lib.comm.structure.VeSCommSocketConfiguration;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.xml.VBIXmlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.graphic.VSPagueClient;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.interaction.VSPagueClientToServerMain;

public class VSPagueClientMainInstance implements Runnable, InstanceCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(VSPagueClientMainInstance.class);

    private final Socket socket;

    /**
     * A static counter shared by all instances; it is only used in the per-request memory log
     * line.
     */
    private static Integer requestCount = 0;

    /**
     * A UUID string is 36 characters long, so substring(28) keeps its last 8 hex digits, giving
     * for example "vspg-id-1a2b3c4d".
     */
    private final String instanceId = "vspg-id-" + UUID.randomUUID().toString().substring(28);

    private static final int SIZE_HEADER = 4;
    /**
     * Holds the first bytes read from the peer when they do not parse as a number.
     * getReadTemporary hands them over once.
     */
    private ByteBuffer byteBufferTemporary;

    /**
     * Maps instanceId to its live client. An entry is added only after AplicacaoInstanciar returns
     * a client, and cleanInstance removes it.
     */
    public final static Map<String, DalbeTorClient> INSTANCES = new ConcurrentHashMap<>();
    private static int defaultLayoutConf;

    private static VeSCommSocketConfiguration CONFIGURATION_SOCKET;

    static {
        try {

            CONFIGURATION_SOCKET = new VeSCommSocketConfiguration();
            // An idle-break time of 180 on the shared template. Each connection gets a clone(),
            // and run also copies this value into the server-side configuration.
            CONFIGURATION_SOCKET.in_break_idle_time = 180;

        } catch (VBIXmlException ex) {
            throw new RuntimeException("Problema ao criar a configuracao padrao para instancias automaticas: " + VeSException.MessageGet(ex));
        }
    }

    VSPagueClientMainInstance(Socket socket) {
        this.socket = socket;

    }

    /**
     * The socket timeout of 3000 ms bounds the header read in connectionBreakedValidate. A peer
     * that sends nothing for 3 seconds, or that fails the handshake, has its socket closed without
     * an error log.
     */
    @Override
    @SuppressWarnings({"resource"})
    public void run() {
        try {

            socket.setKeepAlive(true);
            socket.setTrafficClass(8);
            socket.setTcpNoDelay(true);
            socket.setReuseAddress(true);
            // Linger on with a timeout of 0 makes close drop any unsent data at once instead of
            // waiting.
            socket.setSoLinger(true, 0);
            socket.setSoTimeout(3000);

            if (socket instanceof SSLSocket) {
                SSLSocket lo_socket_ssl = (SSLSocket) socket;
                lo_socket_ssl.setEnabledProtocols(new String[]{"TLSv1.1", "TLSv1.2"});
                lo_socket_ssl.startHandshake();
            }

            if (!connectionBreakedValidate(socket)) {
                VeSDecimal[] ln_memory = VeSUtil.MemoryJavaVerify();

                LOGGER.info("Memory/Request=" + (ln_memory[1].intValue() * 1024) + "|" + (ln_memory[2].intValue() * 1024) + "|" + ln_memory[3] + "%|" + ++requestCount);

                VSCommSocket lo_comm = new VSCommSocket(socket, CONFIGURATION_SOCKET.clone(), this);

                lo_comm.Connect(null, 50);

                VSPagueClientCommandLine lo_command_line = new VSPagueClientCommandLine(VSPagueClientMain.ARGUMENTS);

                // Only the server host, the server port and the driver flag "-elt" are passed to
                // the per-connection client. For that reason, isDriver is true on
                // lo_command_instance.
                String[] ls_arguments = {
                        lo_command_line.ServerHostArgumentGet(),
                        lo_command_line.ValueGet(lo_command_line.ServerHostArgumentGet()),
                        lo_command_line.ServerDefaultPortArgumentGet(),
                        lo_command_line.ValueGet(lo_command_line.ServerDefaultPortArgumentGet()),
                        lo_command_line.EstabelecimentoLojaTerminal()
                };

                VSPagueClientCommandLine lo_command_instance = new VSPagueClientCommandLine(ls_arguments);

                VSPagueClient lo_client = new VSPagueClient(instanceId, "V$PagueClient", lo_command_instance.ArgumentsGet(), lo_command_instance, VSPagueClientToServerMain.class);

                VeSCommSocketConfiguration lo_cfg_instance = new VeSCommSocketConfiguration();
                lo_cfg_instance.is_host = lo_command_line.ValueGet(lo_command_line.ServerHostArgumentGet());
                lo_cfg_instance.in_port = new VeSInteger(lo_command_line.ValueGet(lo_command_line.ServerDefaultPortArgumentGet()));
                lo_cfg_instance.in_mode = new VeSInteger(0L);
                lo_cfg_instance.in_break_idle_time = CONFIGURATION_SOCKET.in_break_idle_time;
                lo_cfg_instance.in_reconnect_automatic_delay = null;
                lo_cfg_instance.ib_secure_socket_layer = true;
                // The server link always uses SSL. Self-signed certificates are accepted unless
                // the Tls flag was given on the process command line.
                lo_cfg_instance.ib_certificate_self_signed = !lo_command_line.ArgumentExists(lo_command_line.Tls());
                lo_cfg_instance.ib_trace = lo_command_line.ArgumentExists(lo_command_instance.ServerTraceArgumentGet());
                lo_cfg_instance.in_reconnect_wait_time = 10000L;

                DalbeTorClient lo_instance = null;
                try {

                    lo_instance = lo_client.AplicacaoInstanciar(
                            lo_comm,
                            lo_cfg_instance,
                            this);

                } finally {
                    // The client is registered only if instantiation returned one. If it threw,
                    // the outer catch closes the socket and nothing is left in INSTANCES.
                    if (lo_instance != null) {
                        INSTANCES.put(instanceId, lo_instance);
                    }
                }
            } else {
                disconnect(socket);
            }

        } catch (SSLHandshakeException | SocketTimeoutException e) {
            disconnect(socket);
        } catch (Throwable e) {
            disconnect(socket);
            LOGGER.error("Erro ao instanciar: {}", e.getMessage(), e);
        }

    }

    /**
     * Errors from close are swallowed, so closing an already broken socket never raises anything.
     */
    private void disconnect(Socket socket) {
        try {
            socket.close();
        } catch (Throwable e) {

        }
    }

    /**
     * Makes a single read of at most SIZE_HEADER bytes. It returns true, meaning broken, when the
     * read returns -1 or 0 or times out. Any other I/O error is logged and rethrown to run. For
     * example, "0123" parses as a number and nothing is kept. "<ab" is kept as a 3-byte buffer,
     * and so is "12" followed by two unfilled zero bytes, because the whole 4-byte array is
     * parsed.
     */
    private boolean connectionBreakedValidate(Socket socket) throws IOException {

        InputStream in = socket.getInputStream();

        boolean connectionBreaked = true;
        int sizeRead = 0;
        byte[] bytesLidos = new byte[SIZE_HEADER];

        try {
            sizeRead = in.read(bytesLidos);

            if (sizeRead > 0) {
                connectionBreaked = false;

                boolean isSize = isNumber(bytesLidos);

                if (!isSize) {
                    byteBufferTemporary = ByteBuffer.allocate(sizeRead);
                    byteBufferTemporary.put(bytesLidos, 0, sizeRead);
                    // The flip sets the limit to sizeRead and the position to 0, so
                    // getReadTemporary reads exactly the bytes that were received.
                    byteBufferTemporary.flip();
                }

            }

        } catch (SocketTimeoutException ex) {
            LOGGER.error("socket timeout exception");
        } catch (Exception ex) {
            LOGGER.error("erro", ex);
            throw ex;
        }
        return connectionBreaked;
    }

    /**
     * Passes the accepted socket as an already open connection. Disconnecting any one connection
     * also calls DisconnectAll, even if the superclass disconnect throws.
     */
    private final class VSCommSocket
            extends VeSCommSocket {

        public VSCommSocket(
                Socket ao_socket,
                VeSCommSocketConfiguration ao_configuration,
                VSPagueClientMainInstance mainInstance) {

            super(new VeSCommSocketConfiguration[]{ao_configuration}, ao_socket, createInterface(mainInstance));

        }

        @Override
        protected void Disconnect(VeSComm.VeSCommConnection ao_connection) {
            try {
                super.Disconnect(ao_connection);
            } finally {
                DisconnectAll();
            }
        }

    }

    /**
     * A connection break on the comm layer calls callback(false). That sends it into
     * cleanInstance, which finalizes the instance as a failed communication.
     */
    private static VBICommInterface createInterface(final VSPagueClientMainInstance mainInstance) {
        return new VBICommInterface() {

            public void AfterConnect() {

            }

            public void connectionBreak(VeSComm.VeSCommConnection veSCommConnection, IOException e) {
                LOGGER.warn("falha de conexao {}, iniciando finalizacao da instancia", veSCommConnection);
                mainInstance.callback(false);
            }
        };

    }

    @SuppressWarnings("UseSpecificCatch")
    private void cleanInstance(boolean isComunicationSucess) {
        DalbeTorClient lo_client = INSTANCES.remove(instanceId);
        if (lo_client != null) {
            synchronized (lo_client) {
                LOGGER.info("INSTANCES {}, instanceId: {}, comunicationSucess: {}", INSTANCES.size(), instanceId, isComunicationSucess);
                try {

                    try {
                        lo_client.io_transaction_manager.FinalizeInstance(isComunicationSucess);
                    } finally {
                        AllObjectsReflectionNull(lo_client);
                    }

                } catch (Throwable ex) {
                    LOGGER.error(ex.getMessage(), ex);
                } finally {
                    VeSDecimal[] ln_memory = VeSUtil.MemoryJavaVerify();
                    LOGGER.info("Memory=" + (ln_memory[1].intValue() * 1024) + "|" + (ln_memory[2].intValue() * 1024) + "|" + ln_memory[3] + "%");
                }
            }
        }
    }

    /**
     * Collects the public fields of the runtime class, including inherited ones, plus every
     * declared field of the direct superclass. It skips static and final fields. Each non-null
     * reference field is set to null before the method descends into its old value, so a reference
     * cycle reaches an already-null field and the recursion stops.
     */
    private void AllObjectsReflectionNull(Object ao_object) {

        List<Field> lo_lst_fields = new ArrayList<>();

        lo_lst_fields.addAll(Arrays.asList(ao_object.getClass().getFields()));
        lo_lst_fields.addAll(Arrays.asList(ao_object.getClass().getSuperclass().getDeclaredFields()));

        for (Field lo_field : lo_lst_fields) {

            lo_field.setAccessible(true);

            if (Modifier.isStatic(lo_field.getModifiers()) || Modifier.isFinal(lo_field.getModifiers())) {
                continue;
            }

            Class<?> lo_class = lo_field.getType();

            try {
                Object lo_value = lo_field.get(ao_object);

                // The isPrimitive check skips int, boolean and similar fields, whose values come
                // back boxed and so are never null.
                if (lo_value != null && !lo_class.isPrimitive()) {
                    lo_field.set(ao_object, null);
                    this.AllObjectsReflectionNull(lo_value);
                    lo_value = lo_field.get(ao_object);
                }
            } catch (IllegalArgumentException ex) {
                LOGGER.debug("1. Problema no campo " + lo_field.getName() + ": " + VeSException.MessageGet(ex));
            } catch (IllegalAccessException ex) {
                LOGGER.debug("2. Problema no campo " + lo_field.getName() + ": " + VeSException.MessageGet(ex));
            } catch (Throwable e) {
                LOGGER.debug("3. Problema no campo " + lo_field.getName() + ": " + VeSException.MessageGet(e));
            }
        }
    }

    /**
     * True when the bytes, decoded with the default charset, parse as a whole integer. A sign such
     * as "-001" also counts as a number.
     */
    private boolean isNumber(byte[] number) {
        try {
            Integer.parseInt(new String(number));
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override
    public void callback(boolean isComunicationSucess) {
        cleanInstance(isComunicationSucess);
    }

    @Override
    public byte[] getReadTemporary() {
        // Returns an empty array when nothing was kept. Otherwise it returns the whole kept buffer
        // and clears the field, so a second call returns an empty array.
        if (byteBufferTemporary == null) {
            return new byte[0];
        }
        byte[] temporary = new byte[byteBufferTemporary.array().length];
        byteBufferTemporary.get(temporary);
        byteBufferTemporary = null;
        
        return temporary;
    }

    /**
     * A static field shared by every instance; it is not tied to any one connection.
     */
    public static Integer getDefaultLayoutConf() {
        return defaultLayoutConf;
    }

    public static void setDefaultLayoutConf(Integer aDefaultLayoutConf) {
        defaultLayoutConf = aDefaultLayoutConf;
    }

    public String getInstanceId() {
        return instanceId;
    }
}
