package dalbetor.automation;

import java.nio.charset.StandardCharsets;
import java.util.Observer;

import lib.comm.VeSComm;
import lib.thread.VBIThread;
import lib.type.VeSException;

import dalbetor.automation.web.JsonParser;
import dalbetor.client.InstanceCallback;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.lib.comm.VSPagueClientCommAplicacaoComercial;

/**
 * Interacao com a aplicacao comercial por conexao (socket), com o client oculto: uma thread recebe os pedidos
 * e as respostas de coleta; as respostas e coletas saem pela mesma conexao. Na primeira mensagem entram na
 * frente os bytes ja lidos da conexao pela instancia (InstanceCallback.getReadTemporary). Uma aplicacao que envia
 * JSON (websocket) recebe as mensagens em JSON.
 */
public class VSPagueClientAutomationInteractionBackground
        extends DalbeTorClientAutomationInteraction {

    protected final VeSComm io_comm;
    protected final InstanceCallback instanceCallback;
    protected final ThreadReceive io_thd_receive;
    private final JsonParser io_json = new JsonParser();
    private volatile boolean ib_json;

    public VSPagueClientAutomationInteractionBackground(DalbeTorClientTransactionManager ao_transaction_manager, VeSComm ao_comm, InstanceCallback ao_callback) throws Exception {
        super(ao_transaction_manager);
        // a raw link (AutomacaoIniciar) gets the message framing of the merchant link
        io_comm = ao_comm instanceof VSPagueClientCommAplicacaoComercial ? ao_comm : new VSPagueClientCommAplicacaoComercial(ao_transaction_manager.io_client.getClientId(), ao_comm);
        instanceCallback = ao_callback;
        if (!io_comm.Connected()) {
            io_comm.Connect();
        }
        if (this instanceof Observer) {
            ao_transaction_manager.ObserverAdd((Observer) this);
        }
        io_thd_receive = new ThreadReceive();
        io_thd_receive.start();
    }

    /** A thread de recepcao continua enquanto a conexao estiver aberta. */
    boolean threadReceiveAlive() {
        return io_comm.Connected();
    }

    @Override
    protected void Send(String as_mensagem) throws Exception {
        if (!ib_responder_aplicacao_comercial) {
            LOGGER.debug("mensagem nao enviada (sem pedido da automacao): {}", as_mensagem);
            return;
        }
        io_comm.Send((ib_json ? io_json.toJson(new DalbeTorClientToAutomation(as_mensagem)) : as_mensagem).getBytes(StandardCharsets.UTF_8));
    }

    /** Pinpad fechado pelo client: nada a fazer nesta interacao. */
    protected void PinpadClose() {
        LOGGER.debug("pinpad fechado");
    }

    @Override
    public void Finalize() {
        super.Finalize();
        io_thd_receive.Interrupt(null);
        io_comm.DisconnectAll();
    }

    /**
     * Recebe as mensagens da conexao e as processa em ordem.
     */
    protected final class ThreadReceive
            extends VBIThread {

        private volatile Throwable io_motivo;

        private ThreadReceive() {
            super();
            setName("automacao-" + TransactionManagerGet().io_client.getClientId());
        }

        /** Encerra a recepcao (ao_motivo so para o log). */
        void Interrupt(Throwable ao_motivo) {
            io_motivo = ao_motivo;
            interrupt();
        }

        @Override
        public void run() {
            byte[] lh_inicio = instanceCallback != null ? instanceCallback.getReadTemporary() : new byte[0];
            // liveness is checked when no message came (a break): a subclass may still be in its constructor when the
            // first message arrives
            byte[] lh_mensagem;
            do {
                try {
                    lh_mensagem = io_comm.Receive(0);
                } catch (InterruptedException ex) {
                    break;
                } catch (VeSComm.VBICommDisconnectedException | VeSComm.VeSCommNotConnectedException ex) {
                    LOGGER.info("conexao com a automacao encerrada: {}", ex.getMessage());
                    lh_mensagem = null;
                }
                if (lh_mensagem == null) {
                    continue;
                }
                if (lh_inicio.length > 0) {
                    final byte[] lh_completa = new byte[lh_inicio.length + lh_mensagem.length];
                    System.arraycopy(lh_inicio, 0, lh_completa, 0, lh_inicio.length);
                    System.arraycopy(lh_mensagem, 0, lh_completa, lh_inicio.length, lh_mensagem.length);
                    lh_mensagem = lh_completa;
                    lh_inicio = new byte[0];
                }
                try {
                    String ls_mensagem = new String(lh_mensagem, StandardCharsets.UTF_8);
                    ib_json = ls_mensagem.trim().startsWith("{");
                    Processar(ib_json ? io_json.fromJson(ls_mensagem).toString() : ls_mensagem);
                } catch (RuntimeException ex) {
                    LOGGER.error("falha ao processar a mensagem da automacao", ex);
                }
            } while (!isInterrupted() && (lh_mensagem != null || threadReceiveAlive()));
            LOGGER.info("recepcao da automacao finalizada{}", io_motivo != null ? ": " + VeSException.MessageGet(io_motivo) : "");
            if (!isInterrupted()) {
                Finalize();
            }
        }
    }
}
