package dalbetor.client.graphic.transacao.cartao;

import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.type.VeSInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.graphic.transacao.DalbeTorBotaoBaseProcessarGenerico;
import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.structure.DalbeTorConfiguracaoClient;
import dalbetor.structure.DalbeTorConfiguracaoPesquisar;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.VBIMensagem;

/**
 * Botao de processamento das transacoes com cartao. Para uma consulta (financiado, moeda) troca a transacao
 * original por uma copia do tipo da consulta, guardando o estado original para ser restaurado depois.
 */
public class DalbeTorBotaoCartaoProcessar extends DalbeTorBotaoBaseProcessarGenerico {

    private static final long serialVersionUID = 1L;
    protected static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorBotaoCartaoProcessar.class);

    /** A transacao original foi trocada pela consulta e enviada. */
    protected boolean ib_transaction_send;
    private transient DalbeTorConfiguracaoClient io_cfg_original;

    public DalbeTorBotaoCartaoProcessar() {
        super();
    }

    /** Estado do datastore com a transacao original, guardado por TransacaoOriginalAlterar. */
    protected DalbeTorConfiguracaoClient TransacaoConfiguracaoOriginalGet() {
        return io_cfg_original;
    }

    /** Troca a transacao em processamento por uma copia do tipo e produto dados, sem resposta e na primeira perna. */
    protected void TransacaoOriginalAlterar(String as_tipo, String as_produto) {
        io_cfg_original = io_transaction_manager.DatastoreGet().getState();
        final DalbeTorTransacao lo_original = ParametersGet();
        final DalbeTorTransacao lo_consulta = lo_original.clone();
        lo_consulta.is_tipo_original = lo_original.is_tipo;
        lo_consulta.is_tipo = as_tipo;
        lo_consulta.is_transacao_produto = as_produto;
        lo_consulta.is_resposta = null;
        lo_consulta.is_resposta_video = null;
        lo_consulta.is_resposta_mensagem = null;
        lo_consulta.io_problem = null;
        lo_consulta.in_perna = VeSInteger.ONE;
        io_transaction_manager.DatastoreGet().Reset(lo_consulta);
        try {
            io_transaction_manager.DatastoreGet().TransacaoTipoFiltrar(as_tipo);
        } catch (DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException ex) {
            LOGGER.info("consulta {} sem configuracao propria: {}", as_tipo, ex.getMessage());
        }
        io_transaction_manager.DatastoreGet().TransacaoFinalizar();
        io_transaction_manager.TransactionSet(lo_consulta);
    }

    /**
     * O portador aceita ou recusa, no PIN-Pad (OK aceita, Limpa recusa, Cancela cancela), pagar na moeda do cartao;
     * sem PIN-Pad pergunta ao operador. A recusa retira a conversao da transacao.
     */
    protected void PinPadInformacaoMoedaConsultarColetar() throws Exception {
        final DalbeTorTransacao lo_transacao = ParametersGet();
        final String ls_pergunta = "PAGAR EM MOEDA " + lo_transacao.in_moeda + "\nVALOR " + lo_transacao.in_valor;
        final DalbeTorPinpad lo_pinpad = io_transaction_manager.io_client.PinpadGet();
        boolean lb_aceita;
        if (lo_pinpad != null && lo_pinpad.Connected()) {
            lo_pinpad.PP_Display(lo_pinpad.DisplayFormatar(ls_pergunta));
            final byte ln_tecla = lo_pinpad.PP_GetKeyPress();
            if (ln_tecla == 27) {
                lo_transacao.io_problem = new VeSPinpadCompartilhado.VeSPinpadCompartilhadoCanceledByClientException("OPERACAO CANCELADA");
                return;
            }
            lb_aceita = ln_tecla == 13;
        } else {
            final VBIMensagem lo_mensagem = new VBIMensagem(0, VBIWindowMessage.YES_NO_OPTIONS);
            lo_mensagem.setTitulo(lo_transacao.is_tipo);
            lo_mensagem.setMensagem(ls_pergunta + "?");
            lo_mensagem.setOpcaoPadrao(VBIWindowMessage.NO_OPTION);
            lb_aceita = mensagemOperador(lo_mensagem) == VBIWindowMessage.YES_OPTION;
        }
        if (!lb_aceita) {
            lo_transacao.TransacaoConversaoMoedaSet(null);
            lo_transacao.setDcc(false);
        }
    }

    /** Volta a transacao original antes de cancelar, quando ela foi trocada pela consulta. */
    @Override
    protected void TransactionCancel(Exception ao_exception) {
        if (ib_transaction_send && io_cfg_original != null) {
            io_transaction_manager.DatastoreGet().stateRecovery(io_cfg_original);
            io_transaction_manager.TransactionSet(io_transaction_manager.DatastoreGet().TransacaoGet());
            ib_transaction_send = false;
        }
        super.TransactionCancel(ao_exception);
    }
}
