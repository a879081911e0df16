package dalbetor.client.graphic.transacao;

import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.graphic.DalbeTorBotaoBaseGenerico;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.VBIMensagem;

/**
 * Botao que processa a transacao: coleta a senha do portador, envia a transacao ao servidor e espera a resposta,
 * verifica a resposta e apresenta o resultado (na tela, ou a aplicacao comercial sem tela).
 */
public class DalbeTorBotaoBaseProcessarGenerico extends DalbeTorBotaoBaseGenerico {

    private static final long serialVersionUID = 1L;

    /** Senha on-line do chip: criptografia DUKPT 3DES e indice da chave no PIN-Pad. */
    private static final VeSInteger SENHA_CRIPTOGRAFIA_DUKPT = new VeSInteger(3L);
    private static final VeSInteger SENHA_CHAVE_INDICE = new VeSInteger(1L);

    /** Espera a resposta do servidor (sem ela a transacao so e enviada). */
    protected boolean ib_transaction_wait = true;
    protected boolean ib_transaction_received;
    protected boolean ib_transacao_aprovada;

    public DalbeTorBotaoBaseProcessarGenerico() {
        super("Processar");
        is_hint = "Processar a transa\u00e7\u00e3o";
    }

    /** Processa a transacao; um erro cancela a transacao e fecha a janela. */
    @Override
    public void DadoConsistir() throws Exception {
        ib_coleta_encerrada = true;
        ib_transaction_received = false;
        ib_transacao_aprovada = false;
        try {
            TransactionToServerSendAndReceive();
            TransactionReceivedVerify();
            TransactionResultOnVideoShow();
        } catch (Exception ex) {
            TransactionCancel(ex);
        }
    }

    protected void TransactionToServerSendAndReceive() throws Exception {
        SenhaPortadorColetar();
        TransacaoMensagemAutorizacaoSet();
        final DalbeTorTransacao lo_transacao = ParametersGet();
        if (!ib_transaction_wait) {
            io_transaction_manager.io_client_to_server.TransactionSend(lo_transacao);
            return;
        }
        final DalbeTorPinpad lo_chip = ChipPinpadGet(lo_transacao);
        final DalbeTorTransacao lo_resposta = io_transaction_manager.io_client_to_server.TransactionSendReceive(lo_transacao);
        ib_transaction_received = lo_resposta != null;
        if (ib_transaction_received) {
            io_transaction_manager.TransactionSet(lo_resposta);
            ib_transacao_aprovada = lo_resposta.io_problem == null && lo_resposta.is_resposta != null
                    && DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(lo_resposta.is_resposta);
            ChipFinalizar(lo_chip, lo_resposta);
        }
    }

    /**
     * Fim do processamento do chip com a resposta do servidor (uma aprovacao que o cartao nega vira problema); depois
     * espera o cartao ser retirado.
     */
    protected void ChipFinalizar(DalbeTorPinpad ao_pinpad, DalbeTorTransacao ao_resposta) throws Exception {
        if (ao_pinpad == null) {
            return;
        }
        if (ao_pinpad.PP_FinishChip(false, true, ao_resposta.is_resposta, null, null, null, null) != 0 && ib_transacao_aprovada) {
            ib_transacao_aprovada = false;
            ao_resposta.io_problem = new DalbeTorProcessamentoException("Transa\u00e7\u00e3o negada pelo cart\u00e3o");
        }
        ao_pinpad.PP_RemoveCard("RETIRE O CARTAO");
    }

    /** O PIN-Pad, quando conectado e com cartao com chip lido para a transacao. */
    private DalbeTorPinpad ChipPinpadGet(DalbeTorTransacao ao_transacao) {
        final DalbeTorPinpad lo_pinpad = io_transaction_manager.io_client.PinpadGet();
        return lo_pinpad != null && lo_pinpad.Connected() && ao_transacao.TransacaoCartaoGet() != null && lo_pinpad.in_cartao_tipo != null
                && (lo_pinpad.in_cartao_tipo.compareTo(VeSPinpadCompartilhado.CARTAO_TIPO_EMV) == 0
                || lo_pinpad.in_cartao_tipo.compareTo(VeSPinpadCompartilhado.CARTAO_TIPO_EMV_CONTACTLESS) == 0) ? lo_pinpad : null;
    }

    /** A resposta deve existir e nao trazer problema. */
    protected void TransactionReceivedVerify() throws Exception {
        if (ib_transaction_wait && !ib_transaction_received) {
            throw new DalbeTorProcessamentoException("Transa\u00e7\u00e3o \"" + ParametersGet().is_tipo + "\" sem resposta do servidor");
        }
        if (ParametersGet().io_problem != null) {
            throw new DalbeTorProcessamentoException(ParametersGet().io_problem);
        }
    }

    /** Resultado: na tela so a recusa (o comprovante da aprovada sai ao fim); sem tela sempre a automacao. */
    protected void TransactionResultOnVideoShow() {
        final DalbeTorTransacao lo_transacao = ParametersGet();
        final String ls_mensagem = lo_transacao.is_resposta_video != null ? lo_transacao.is_resposta_video : lo_transacao.is_resposta_mensagem;
        if (!DalbeTorClient.VISIBLE) {
            DadoColetar(ls_mensagem, lo_transacao.io_problem);
        } else if (!ib_transacao_aprovada && ls_mensagem != null) {
            final VBIMensagem lo_mensagem = new VBIMensagem(2, VBIWindowMessage.OK_OPTIONS);
            lo_mensagem.setTitulo(lo_transacao.is_tipo);
            lo_mensagem.setMensagem(ls_mensagem);
            lo_mensagem.setOpcaoPadrao(VBIWindowMessage.OK_OPTION);
            mensagemOperador(lo_mensagem);
        }
    }

    /** Informa o resultado a aplicacao comercial. */
    public void DadoColetar(String as_mensagem_video, Throwable ao_throwable) {
        final DalbeTorClientToAutomation lo_send = new DalbeTorClientToAutomation();
        lo_send.automacao_coleta_retorno = ib_transacao_aprovada ? DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION : DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
        final String ls_mensagem = ao_throwable != null ? VeSException.MessageGet(ao_throwable) : as_mensagem_video;
        lo_send.automacao_coleta_mensagem = ls_mensagem != null ? new String[] { ls_mensagem } : null;
        io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(lo_send, null, true, ParametersGet(), ao_throwable);
    }

    /** Senha do portador no PIN-Pad para cartao com chip (processamento do chip com verificacao de senha). */
    protected void SenhaPortadorColetar() throws Exception {
        final DalbeTorTransacao lo_transacao = ParametersGet();
        final DalbeTorPinpad lo_pinpad = ChipPinpadGet(lo_transacao);
        if (lo_pinpad != null) {
            lo_pinpad.PP_GoOnChip(lo_transacao.in_valor, null, false, false, true, SENHA_CRIPTOGRAFIA_DUKPT, SENHA_CHAVE_INDICE, null,
                    false, VeSDecimal.ZERO, VeSInteger.ZERO, VeSDecimal.ZERO, VeSInteger.ZERO, null, null, null);
        }
    }

    /** Mensagem de espera da autorizacao, no PIN-Pad e para quem acompanha o processamento. */
    protected void TransacaoMensagemAutorizacaoSet() throws Exception {
        final DalbeTorPinpad lo_pinpad = io_transaction_manager.io_client.PinpadGet();
        if (lo_pinpad != null && lo_pinpad.Connected()) {
            lo_pinpad.PP_Display(lo_pinpad.DisplayFormatar("AGUARDE\nAUTORIZANDO"));
        }
        io_transaction_manager.MensagemNotificar("Autorizando " + ParametersGet().is_tipo);
    }

    /** Cancela a transacao: registra o problema, apresenta o erro e fecha a janela. */
    protected void TransactionCancel(Exception ao_exception) {
        final DalbeTorTransacao lo_transacao = ParametersGet();
        if (lo_transacao != null && lo_transacao.io_problem == null) {
            lo_transacao.io_problem = ao_exception;
        }
        io_transaction_manager.io_client.new V$PagueClientWindowException(ao_exception);
        DalbeTorWindowProcessar.ComponentSendCommandToItsWindow(this, DalbeTorWindowProcessar.COMMAND_ABORT_AND_CLOSE_WINDOW);
    }
}
