package dalbetor.client.lib.comm;

import lib.comm.VeSComm;

/**
 * Link of one client instance: forwards to the underlying link, which may already be open (a
 * connection accepted for this instance), and names the client in the log.
 */
public class VSPagueClientComm
        extends VeSComm {

    protected final String is_client_id;
    protected final VeSComm io_comm;

    public VSPagueClientComm(String as_client_id, VeSComm ao_comm) {
        is_client_id = as_client_id;
        io_comm = ao_comm;
    }

    @Override
    public void Connect() throws VeSCommAlreadyConnectedException, VeSCommException {
        if (!io_comm.Connected()) {
            io_comm.Connect();
        }
    }

    @Override
    public boolean Connected() {
        return io_comm.Connected();
    }

    @Override
    public void Send(byte[] ah_message) throws VeSCommNotConnectedException, VBICommDisconnectedException {
        io_comm.Send(ah_message);
    }

    @Override
    public byte[] Receive(long an_timeout) throws VBICommDisconnectedException, VeSCommNotConnectedException, InterruptedException {
        return io_comm.Receive(an_timeout);
    }

    @Override
    public void DisconnectAll() {
        io_comm.DisconnectAll();
    }

    @Override
    public String toString() {
        return is_client_id + " " + io_comm;
    }
}
