package dalbetor.client.device;

import lib.comm.VeSComm;
import lib.device.DeviceProgressCallback;
import lib.device.pinpad.PinpadConfiguracaoComunicacao;

import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.lib.comm.VSPagueClientComm;

public class VSPaguePinpadDriver extends DalbeTorPinpad {

    /**
     * Mantém um novo objeto de pinpad.
     * 
     * @param ab_visible determina se a tela será visível ou não.
     * @param ao_comm objeto comunicador dos pinpads.
     * @param deviceProgressCallback CallBack que será utilizado nas operações do objeto pinpad.
     * @throws Exception gerada pelo pinpad ou não conseguir se conectar.
     */
    public VSPaguePinpadDriver(
            boolean ab_visible,
            final VeSComm ao_comm,
            final DeviceProgressCallback deviceProgressCallback) throws Exception {

        super(ab_visible, ao_comm, deviceProgressCallback);
    }
    
    /**
     * Mantém um novo objeto de pinpad.
     * 
     * @param transactionManager Objeto Transaction Manager.
     * @param ao_comm objeto comunicador dos pinpads.
     * @throws java.lang.Exception Exception.
     */
    public VSPaguePinpadDriver(
            final DalbeTorClientTransactionManager transactionManager,
            final VSPagueClientComm ao_comm
            ) throws Exception {

        super(transactionManager, ao_comm);
    }
    
    /**
     * Mantém um novo objeto de pinpad.
     * 
     * @param transactionManager Objeto de Transaction Manager.
     * @param ao_comm objeto comunicador dos pinpads.
     * @param deviceProgressCallback CallBack que será utilizado nas operações do objeto pinpad.
     * @throws java.lang.Exception Exception gerada pelo pinpad ou não conseguir se conectar.
     */
    public VSPaguePinpadDriver(
            final DalbeTorClientTransactionManager transactionManager,
            final VeSComm ao_comm, 
            final DeviceProgressCallback deviceProgressCallback
            ) throws Exception {

        // Only this constructor passes a custom communication configuration; the other two use
        // whatever the superclass picks.
        super(transactionManager, ao_comm, deviceProgressCallback, VSPaguePinpadDriver.createPinpadComunicacao());
    }
    
    /**
     * Starts from the library defaults, turns off the driver's own retransmission handling and
     * sets the ACK timeout to 5; PinpadConfiguracaoComunicacao defines the unit.
     */
    private static PinpadConfiguracaoComunicacao createPinpadComunicacao() {
        
        // Força o driver do Pinpad a não tratar as retransmissões automaticamente
        // e define o timeout de ACK.
        return PinpadConfiguracaoComunicacao
                .createDefault()
                .trataRetransmissao(false)
                .timeoutAck(5);
    }
    

    /**
     * Reseta a comunicação com o pinpad.
     *
     * @throws java.lang.Exception Exception.
     */
    @Override
    public void resetaComunicacao() throws Exception {

        // Resetting communication here is only this call; this method opens no new connection.
        this.InformationCardHolderErase();
    }
}
