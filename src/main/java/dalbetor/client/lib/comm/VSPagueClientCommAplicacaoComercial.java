package dalbetor.client.lib.comm;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import lib.comm.VeSComm;
import lib.comm.VeSCommSocket;
import lib.comm.structure.VeSCommSocketConfiguration;

/**
 * Link of a client instance to the merchant's point-of-sale application: the connection accepted
 * for the instance, or a socket link built from its configuration (listening on the port, or
 * connecting to the configured host). Send and Receive work on whole messages (one keyword/value
 * text each): on a byte stream each message ends with MESSAGE_END (ETX); over WebSocket each frame
 * is a message already.
 */
public class VSPagueClientCommAplicacaoComercial
        extends VSPagueClientComm {

    public static final byte MESSAGE_END = 0x03;

    private final boolean ib_framed;
    private final ByteArrayOutputStream io_pending = new ByteArrayOutputStream();

    public VSPagueClientCommAplicacaoComercial(String as_client_id, VeSComm ao_comm) {
        super(as_client_id, ao_comm);
        ib_framed = !(ao_comm instanceof VeSCommSocket && ((VeSCommSocket) ao_comm).isWebsocket());
    }

    public VSPagueClientCommAplicacaoComercial(String as_client_id, VeSCommSocketConfiguration ao_configuration) {
        this(as_client_id, new VeSCommSocket(new VeSCommSocketConfiguration[]{ao_configuration}, null, null));
    }

    @Override
    public void Send(byte[] ah_message) throws VeSCommNotConnectedException, VBICommDisconnectedException {
        if (ib_framed) {
            ah_message = Arrays.copyOf(ah_message, ah_message.length + 1);
            ah_message[ah_message.length - 1] = MESSAGE_END;
        }
        super.Send(ah_message);
    }

    /** next whole message (without its end mark); null when none completed within an_timeout ms */
    @Override
    public synchronized byte[] Receive(long an_timeout) throws VBICommDisconnectedException, VeSCommNotConnectedException, InterruptedException {
        if (!ib_framed) {
            return super.Receive(an_timeout);
        }
        long ln_deadline = System.currentTimeMillis() + an_timeout;
        while (true) {
            byte[] lh_pending = io_pending.toByteArray();
            for (int ln_indice = 0; ln_indice < lh_pending.length; ln_indice++) {
                if (lh_pending[ln_indice] == MESSAGE_END) {
                    io_pending.reset();
                    io_pending.write(lh_pending, ln_indice + 1, lh_pending.length - ln_indice - 1);
                    return Arrays.copyOf(lh_pending, ln_indice);
                }
            }
            long ln_wait = an_timeout > 0 ? ln_deadline - System.currentTimeMillis() : 0;
            if (an_timeout > 0 && ln_wait <= 0) {
                return null;
            }
            byte[] lh_read = super.Receive(ln_wait);
            if (lh_read == null) {
                return null;
            }
            io_pending.writeBytes(lh_read);
        }
    }
}
