package dalbetor.client.graphic.transacao;

import java.awt.Component;

import javax.swing.JPasswordField;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.graphic.DalbeTorNoFocusChangeSign;
import dalbetor.client.graphic.DalbeTorTransacaoComponenteManipular;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorTransacao;

/**
 * Campo de um dado que a aplicacao comercial manda no pedido (valor, NSU original, parcelas) ou que a transacao pede
 * (usuario e senhas da administracao): ja na transacao, a coleta termina; senao o operador o digita na janela (sem
 * tela, a aplicacao comercial o informa), e DadoSet o consiste. O texto so e oculto quando o campo pede (senhas).
 */
public abstract class DalbeTorCampoTransacaoDado extends JPasswordField
        implements DalbeTorTransacaoComponenteManipular {

    private static final long serialVersionUID = 1L;

    /** Titulo ao lado do campo. */
    public final String is_titulo;
    private final String is_palavra_chave;
    private final String is_mensagem;
    private final String is_coleta_tipo;
    public transient DalbeTorClientTransactionManager io_transaction_manager;
    private transient DalbeTorWindowProcessar io_wn_processar;
    private boolean ib_coleta_encerrada;

    /**
     * @param as_palavra_chave palavra chave do dado no pedido e na coleta da aplicacao comercial.
     * @param as_mensagem mensagem da coleta a aplicacao comercial.
     */
    protected DalbeTorCampoTransacaoDado(String as_titulo, String as_palavra_chave, String as_mensagem) {
        this(as_titulo, as_palavra_chave, as_mensagem, "N");
    }

    /**
     * @param as_coleta_tipo tipo da coleta a aplicacao comercial ("N" numerico, "A" alfanumerico).
     */
    protected DalbeTorCampoTransacaoDado(String as_titulo, String as_palavra_chave, String as_mensagem, String as_coleta_tipo) {
        super(12);
        setEchoChar((char) 0);
        is_titulo = as_titulo;
        is_palavra_chave = as_palavra_chave;
        is_mensagem = as_mensagem;
        is_coleta_tipo = as_coleta_tipo;
        addActionListener(e -> {
            if (io_wn_processar != null) {
                io_wn_processar.AcaoSinalizar(this);
            }
        });
    }

    /** Dado ja na transacao, ou null. */
    protected abstract Object FixedValueGet();

    /** Grava o texto na transacao; um texto que o dado nao aceita e recusado. */
    protected abstract void DadoSet(String as_texto) throws DalbeTorNoFocusChangeSign;

    @Override
    public Component[] ComponenteUsuarioInteracaoGet() {
        return new Component[] { this };
    }

    @Override
    public void ComponenteIniciar(DalbeTorClientTransactionManager ao_transaction_manager, DalbeTorWindowProcessar ao_window) {
        io_transaction_manager = ao_transaction_manager;
        io_wn_processar = ao_window;
        ib_coleta_encerrada = false;
        setText("");
    }

    public DalbeTorTransacao ParametersGet() {
        return io_transaction_manager.TransactionGet();
    }

    @Override
    public void PreConsistenciaFazer() throws DalbeTorProcessamentoException {
        if (FixedValueGet() != null) {
            setText(String.valueOf(FixedValueGet()));
            ib_coleta_encerrada = true;
        }
    }

    @Override
    public void ColetaFazer() throws Exception {
        if (ib_coleta_encerrada) {
            return;
        }
        final DalbeTorClientToAutomation lo_send = new DalbeTorClientToAutomation();
        lo_send.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
        lo_send.automacao_coleta_tipo = is_coleta_tipo;
        lo_send.automacao_coleta_palavra_chave = is_palavra_chave;
        lo_send.automacao_coleta_mensagem = new String[] { is_mensagem };
        io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(lo_send, 120000, true, ParametersGet());
        try {
            setText(io_transaction_manager.io_client_to_server.io_client_automation_interaction
                    .RespostaAplicacaoComercialConsistir(lo_send.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION).automacao_coleta_informacao);
        } catch (DalbeTorClientException ex) {
            throw new DalbeTorProcessamentoException(ex);
        }
    }

    @Override
    public boolean ColetaEncerradaGet() {
        return ib_coleta_encerrada;
    }

    @Override
    public void DadoConsistir() throws Exception {
        if (FixedValueGet() == null) {
            ib_coleta_encerrada = false;
            DadoSet(new String(getPassword()).trim());
        }
        ib_coleta_encerrada = true;
    }

    /** O dado ja foi gravado por DadoSet. */
    @Override
    public void DadoGravar() throws DalbeTorProcessamentoException {
    }
}
