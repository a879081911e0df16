package dalbetor.client.graphic;

import java.awt.Component;

import javax.swing.JButton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.graphic.transacao.DalbeTorWindowProcessar;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.VBIMensagem;

/**
 * Botao da janela de processamento. O clique do operador (ou a coleta sem tela) encerra a coleta do botao.
 */
public class DalbeTorBotaoBaseGenerico extends JButton
        implements DalbeTorTransacaoComponenteManipular {

    private static final long serialVersionUID = 1L;
    protected static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorBotaoBaseGenerico.class);

    /** Dica do botao. */
    public String is_hint;
    public transient DalbeTorClientTransactionManager io_transaction_manager;
    protected transient DalbeTorWindowProcessar io_wn_processar;
    protected boolean ib_coleta_encerrada;

    public DalbeTorBotaoBaseGenerico(String as_label) {
        super(as_label);
        addActionListener(e -> {
            if (io_wn_processar != null) {
                io_wn_processar.AcaoSinalizar(this);
            }
        });
    }

    @Override
    public Component[] ComponenteUsuarioInteracaoGet() {
        return new Component[] { this };
    }

    @Override
    public void ComponenteIniciar(DalbeTorClientTransactionManager ao_transaction_manager, DalbeTorWindowProcessar ao_window) {
        io_transaction_manager = ao_transaction_manager;
        io_wn_processar = ao_window;
        ib_coleta_encerrada = false;
        setToolTipText(is_hint);
    }

    /** Transacao em processamento. */
    public DalbeTorTransacao ParametersGet() {
        return io_transaction_manager.TransactionGet();
    }

    @Override
    public void PreConsistenciaFazer() throws DalbeTorProcessamentoException {
        setVisible(isCollect());
    }

    @Override
    public boolean isCollect() {
        return true;
    }

    /** Sem tela o botao e acionado direto. */
    @Override
    public void ColetaFazer() throws Exception {
        ib_coleta_encerrada = true;
    }

    @Override
    public boolean ColetaEncerradaGet() {
        return ib_coleta_encerrada;
    }

    @Override
    public void DadoConsistir() throws Exception {
        ib_coleta_encerrada = true;
    }

    /** Grava na transacao a rede e os parametros ja definidos pelo que foi coletado. */
    @Override
    public void DadoGravar() throws DalbeTorProcessamentoException {
        if (io_transaction_manager.DatastoreGet() != null) {
            io_transaction_manager.DatastoreGet().TransacaoFinalizar();
        }
    }

    /** Mensagem ao operador: janela, ou a aplicacao comercial quando ha automacao. */
    public Object mensagemOperador(VBIMensagem ao_mensagem) {
        return io_transaction_manager.io_client_to_server.getAutomationInteraction().mensagemOperador(ao_mensagem);
    }
}
