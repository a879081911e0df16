package dalbetor.client.graphic.transacao.cartao;

import java.awt.Component;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JTextField;

import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.type.VeSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.graphic.DalbeTorNoFocusChangeSign;
import dalbetor.client.graphic.DalbeTorTransacaoComponenteManipular;
import dalbetor.client.graphic.transacao.DalbeTorWindowProcessar;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorConfiguracaoPesquisar;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.VBIMensagem;

/**
 * Campo do numero do cartao. O cartao e lido no PIN-Pad; sem leitura o operador escolhe entre encerrar, ler de
 * novo ou digitar (OperacaoPerguntar). O numero lido ou digitado filtra a configuracao da transacao.
 */
public abstract class DalbeTorCampoCartaoNumero extends JTextField
        implements DalbeTorTransacaoComponenteManipular {

    private static final long serialVersionUID = 1L;
    protected static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorCampoCartaoNumero.class);

    protected static final Object OPCAO_CONTINUAR = "Continuar";
    protected static final Object OPCAO_DIGITAR = "Digitar";
    /** Formas de entrada quando a configuracao aceita qualquer uma. */
    private static final String[] ENTRADAS = { "Magnético", "Chip", "Contactless", "Digitado", "Código de Barras" };

    private final int in_digitos_minimo;
    private final int in_digitos_maximo;
    public transient DalbeTorClientTransactionManager io_transaction_manager;
    protected transient DalbeTorWindowProcessar io_wn_processar;
    /** Formas de entrada do cartao aceitas pela configuracao atual. */
    protected Set io_st_cartao_entrada = new LinkedHashSet<String>();
    protected boolean ib_cartao_ler;
    protected boolean ib_opcao_continuar;
    protected boolean ib_coleta_encerrada;

    /** Erro do numero do cartao, com a palavra chave do campo para a aplicacao comercial. */
    public static class VSPagueCampoCartaoNumeroException
            extends DalbeTorNoFocusChangeSign {

        private static final long serialVersionUID = 1L;
        private final String is_palavra_chave;

        public VSPagueCampoCartaoNumeroException(String as_message, String as_palavra_chave) {
            super(as_message);
            is_palavra_chave = as_palavra_chave;
        }

        public String KeywordGet() {
            return is_palavra_chave;
        }
    }

    /**
     * @param an_largura largura do campo.
     * @param an_digitos_minimo quantidade minima de digitos do cartao.
     * @param an_digitos_maximo quantidade maxima de digitos do cartao.
     */
    public DalbeTorCampoCartaoNumero(int an_largura, int an_digitos_minimo, int an_digitos_maximo) {
        super(an_digitos_maximo);
        in_digitos_minimo = an_digitos_minimo;
        in_digitos_maximo = an_digitos_maximo;
        setSize(an_largura, 26);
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
        ib_cartao_ler = false;
        ib_opcao_continuar = false;
        ib_coleta_encerrada = false;
        setText("");
    }

    public DalbeTorTransacao ParametersGet() {
        return io_transaction_manager.TransactionGet();
    }

    protected Object FixedValueGet() {
        return ParametersGet().TransacaoCartaoGet() != null ? ParametersGet().TransacaoCartaoGet().is_cartao_numero : null;
    }

    public String getTextTrim() {
        return getText().trim();
    }

    /** Com o numero ja na transacao a coleta termina; senao o cartao e lido (ou o operador e consultado). */
    @Override
    public void PreConsistenciaFazer() throws DalbeTorProcessamentoException {
        EntradasAtualizar();
        if (FixedValueGet() == null) {
            ib_cartao_ler = io_transaction_manager.io_client.PinpadGet() != null;
            if (ib_cartao_ler) {
                AcaoVerificar();
            } else {
                OperacaoPerguntar();
            }
        }
        if (FixedValueGet() != null) {
            NumeroMostrar();
            ib_coleta_encerrada = true;
        }
    }

    @Override
    public boolean isCollect() {
        return true;
    }

    /** Sem tela, o numero a digitar vem da aplicacao comercial. */
    @Override
    public void ColetaFazer() throws Exception {
        if (ib_coleta_encerrada || FixedValueGet() != null) {
            return;
        }
        final DalbeTorClientToAutomation lo_send = new DalbeTorClientToAutomation();
        lo_send.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
        lo_send.automacao_coleta_tipo = "N";
        lo_send.automacao_coleta_palavra_chave = "transacao_cartao_numero";
        lo_send.automacao_coleta_mensagem = new String[] { "Digite o n\u00famero do cart\u00e3o" };
        io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(lo_send, 120000, true, ParametersGet());
        try {
            setText(io_transaction_manager.io_client_to_server.io_client_automation_interaction
                    .RespostaAplicacaoComercialConsistir(lo_send.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION).automacao_coleta_informacao);
            ParametersGet().TransacaoCartaoGet().is_entrada = "Digitado";
        } catch (DalbeTorClientException ex) {
            throw new DalbeTorProcessamentoException(ex);
        }
        ib_coleta_encerrada = true;
    }

    @Override
    public boolean ColetaEncerradaGet() {
        return ib_coleta_encerrada;
    }

    /** O numero (lido ou digitado) deve ter de in_digitos_minimo a in_digitos_maximo digitos e caber na configuracao. */
    @Override
    public void DadoConsistir() throws DalbeTorNoFocusChangeSign, DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException {
        final String ls_numero = (FixedValueGet() != null ? String.valueOf(FixedValueGet()) : getTextTrim()).replaceAll("\\D", "");
        if (ls_numero.length() < in_digitos_minimo || ls_numero.length() > in_digitos_maximo) {
            ib_coleta_encerrada = false;
            throw new VSPagueCampoCartaoNumeroException("N\u00famero do cart\u00e3o inv\u00e1lido.", "transacao_cartao_numero");
        }
        final DalbeTorTransacao.TransacaoCartao lo_cartao = ParametersGet().TransacaoCartaoGet();
        lo_cartao.is_cartao_numero = ls_numero;
        if (lo_cartao.is_entrada == null) {
            lo_cartao.is_entrada = "Digitado";
        }
        if (io_transaction_manager.DatastoreGet() != null) {
            io_transaction_manager.DatastoreGet().CartaoEntradaTipoFiltrar(lo_cartao.is_entrada, null, false, io_transaction_manager.io_client.PinpadGet());
            io_transaction_manager.DatastoreGet().CartaoNumeroFiltrar(ls_numero, true);
        }
        ib_coleta_encerrada = true;
    }

    @Override
    public void DadoGravar() throws DalbeTorProcessamentoException {
        if (io_transaction_manager.DatastoreGet() != null) {
            io_transaction_manager.DatastoreGet().TransacaoFinalizar(io_transaction_manager.io_client, io_transaction_manager.io_client.PinpadGet());
        }
    }

    /** Pergunta ao operador o que fazer sem o cartao lido: encerrar, ler de novo, digitar... */
    protected abstract void OperacaoPerguntar();

    /** Formas de entrada das combinacoes ainda validas da configuracao (campo vazio aceita todas). */
    @SuppressWarnings("unchecked")
    private void EntradasAtualizar() {
        io_st_cartao_entrada.clear();
        if (io_transaction_manager.DatastoreGet() == null) {
            io_st_cartao_entrada.addAll(Arrays.asList(ENTRADAS));
            return;
        }
        final DalbeTorConfiguracaoData lo_cfg = io_transaction_manager.DatastoreGet().ConfiguracaoDataGet();
        for (int[] ln_bits : io_transaction_manager.DatastoreGet().BitIndexGet()) {
            final String ls_entrada = lo_cfg.io_cfg_parametro[ln_bits[0]].io_valor_loja_bits[ln_bits[1]].is_cartao_entrada;
            if (ls_entrada == null) {
                io_st_cartao_entrada.addAll(Arrays.asList(ENTRADAS));
            } else {
                io_st_cartao_entrada.add(ls_entrada);
            }
        }
    }

    /** Atualiza as formas de entrada aceitas e apresenta a mensagem no PIN-Pad (sem PIN-Pad, erro). */
    protected void MensagemPinpadApresentar(String as_mensagem) throws Exception {
        EntradasAtualizar();
        final DalbeTorPinpad lo_pinpad = io_transaction_manager.io_client.PinpadGet();
        if (lo_pinpad == null) {
            throw new DalbeTorProcessamentoException("PIN-Pad n\u00e3o encontrado");
        }
        lo_pinpad.PP_Display(lo_pinpad.DisplayFormatar(as_mensagem != null ? as_mensagem : "CARTAO NAO LIDO"));
    }

    public Object mensagemOperador(VBIMensagem ao_mensagem) {
        return io_transaction_manager.io_client_to_server.getAutomationInteraction().mensagemOperador(ao_mensagem);
    }

    /** Encerra a operacao: a transacao termina sem o cartao. */
    protected void ColetaEncerrar() {
        ib_coleta_encerrada = true;
        if (ParametersGet().io_problem == null) {
            ParametersGet().io_problem = new DalbeTorProcessamentoException("Opera\u00e7\u00e3o encerrada sem o cart\u00e3o");
        }
        io_wn_processar.TransacaoComponentesFinalizar();
    }

    /** Le o cartao no PIN-Pad quando pedido; sem cartao lido o operador e consultado de novo. */
    protected void AcaoVerificar() {
        if (!ib_cartao_ler) {
            return;
        }
        final DalbeTorPinpad lo_pinpad = io_transaction_manager.io_client.PinpadGet();
        try {
            lo_pinpad.PP_GetCard(null, ParametersGet().in_valor, null);
        } catch (VeSPinpadCompartilhado.VeSPinpadCompartilhadoCanceledByClientException | VeSPinpadCompartilhado.VeSPinpadCompartilhadoCanceledByOperatorException ex) {
            ColetaEncerrar();
            return;
        } catch (Exception ex) {
            LOGGER.info("falha na leitura do cartao", ex);
            ExcecaoApresentar(VeSException.MessageGet(ex), ex);
        }
        if (FixedValueGet() != null) {
            NumeroMostrar();
            ib_coleta_encerrada = true;
        } else {
            OperacaoPerguntar();
        }
    }

    /** Segue sem o cartao: a coleta do campo termina. */
    protected void AcaoContinuarVerificar() {
        if (ib_opcao_continuar) {
            ib_coleta_encerrada = true;
            if (io_wn_processar != null) {
                io_wn_processar.AcaoSinalizar(this);
            }
        }
    }

    /** Apresenta o erro ao operador sem encerrar a transacao. */
    protected void ExcecaoApresentar(String as_mensagem, Throwable ao_throwable) {
        final VBIMensagem lo_mensagem = new VBIMensagem(3, VBIWindowMessage.OK_OPTIONS);
        lo_mensagem.setTitulo(ParametersGet().is_tipo);
        lo_mensagem.setMensagem(as_mensagem);
        lo_mensagem.setThrowable(ao_throwable);
        lo_mensagem.setOpcaoPadrao(VBIWindowMessage.OK_OPTION);
        mensagemOperador(lo_mensagem);
    }

    /** Busca o estado da transacao no log do client (pendencia ja resolvida) e encerra a coleta do campo. */
    protected void TransacaoLogConsultar() {
        final DalbeTorTransacao lo_transacao = ParametersGet();
        final String ls_status = lo_transacao.in_nsu != null ? io_transaction_manager.io_client.LogGet().LogStatusGet(lo_transacao.in_nsu) : null;
        if (ls_status != null) {
            lo_transacao.is_resposta = ls_status;
        }
        ib_coleta_encerrada = true;
    }

    /** O foco sai do campo (leitura de codigo de barras): a coleta do campo termina. */
    @Override
    public void transferFocus() {
        super.transferFocus();
        if (io_wn_processar != null) {
            ib_coleta_encerrada = true;
            io_wn_processar.AcaoSinalizar(this);
        }
    }

    /** Mostra so os 4 ultimos digitos do cartao lido. */
    private void NumeroMostrar() {
        final String ls_numero = String.valueOf(FixedValueGet());
        setText(ls_numero.length() > 4 ? "*".repeat(ls_numero.length() - 4) + ls_numero.substring(ls_numero.length() - 4) : ls_numero);
    }
}
