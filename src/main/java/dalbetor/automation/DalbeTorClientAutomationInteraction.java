/*
 * Turns keyword-text messages from the merchant application into transaction work and answers.
 * Processar parses each text, sends collection replies (no servico but a collection sequential) to
 * a queue, and dispatches iniciar, executar and finalizar requests. executar and finalizar hand a
 * DalbeTorTransacao to the manager through Requisitar; the manager takes it with Receive and
 * returns the result through Send(DalbeTorTransacao), where it becomes the reply. During a
 * transaction, mensagemOperador and sendRespostaVideo send numbered collections, and
 * RespostaAplicacaoComercialConsistir waits on the queue for the matching reply. Replies are kept
 * by request sequential so a repeated request gets the same answer, until finalizar or Finalize
 * clear them.
 */
package dalbetor.automation;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lib.type.VBIDatetime;
import lib.type.VeSException;
import lib.type.VeSInteger;

import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.interaction.DalbeTorTransactionInteraction;
import dalbetor.common.ClientMensagem;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.common.VSPagueTipoDesfazimentoClient;
import dalbetor.common.type.DalbeTorMessageOld;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.VBIMensagem;

/**
 * Interacao com a aplicacao comercial (automacao): recebe os pedidos (servico iniciar, executar, finalizar) em
 * texto de palavras-chave, entrega a transacao ao gerenciador, envia as coletas (automacao_coleta_*) e a resposta.
 * O transporte do texto (conexao ou arquivo) fica nas subclasses.
 */
public abstract class DalbeTorClientAutomationInteraction
        implements DalbeTorTransactionInteraction {

    protected static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorClientAutomationInteraction.class);

    /**
     * Processar matches these names after trimming and lower-casing the servico tag, so " Executar
     * " selects SERVICO_EXECUTAR; Send(DalbeTorTransacao) compares case-insensitively but without
     * trimming.
     */
    public static final String SERVICO_INICIAR = "iniciar";
    public static final String SERVICO_EXECUTAR = "executar";
    public static final String SERVICO_FINALIZAR = "finalizar";

    /** Espera padrao (ms) pela resposta da automacao a uma coleta. */
    private static final int RESPOSTA_TIMEOUT = 120000;

    /**
     * Used both to hand over transactions (TransactionRequest, TransactionSet, TransactionGet) and
     * to read the client's establishment, store and terminal in TransacaoMontar.
     */
    private final DalbeTorClientTransactionManager io_transaction_manager;

    /** Nome da aplicacao comercial (tag aplicacao do inicio). */
    protected String is_automacao_nome;
    /** Sequencial das coletas enviadas. */
    protected long in_sequencial_incrementar;
    /** Ultimo sequencial de pedido aceito. */
    protected VeSInteger in_sequencial_ultimo;
    /** Respostas ja enviadas, por sequencial do pedido (reenviadas quando o pedido se repete), ate o finalizar. */
    protected final Map<VeSInteger, DalbeTorClientToAutomation> io_transaction_pendente = new ConcurrentHashMap<>();
    /** Resposta guardada do pedido repetido (ver SequencialMenorVerificar). */
    protected DalbeTorClientToAutomation io_transaction_receive;
    /** A mensagem enviada e resposta a aplicacao comercial; sem isso nada e enviado. */
    protected boolean ib_responder_aplicacao_comercial;
    /** Houve erro informado a automacao durante o pedido atual. */
    protected boolean ib_exception;

    /** Pedido em processamento. */
    protected volatile DalbeTorClientToAutomation io_automation_request;
    /**
     * Set by Requisitar just before the manager is called, and taken once by Receive, which clears
     * it.
     */
    private DalbeTorTransacao io_transaction_request;
    /** Transacao aprovada aguardando a confirmacao (servico finalizar). */
    private DalbeTorTransacao io_transaction_confirmar;
    /**
     * Filled by Processar on the receiving thread and drained by
     * RespostaAplicacaoComercialConsistir on the thread waiting for a collection; cleared at every
     * new request so a late reply cannot answer a later collection.
     */
    private final BlockingQueue<DalbeTorClientToAutomation> io_coleta_respostas = new LinkedBlockingQueue<>();
    /**
     * Wait given with the last collection sent; null or a value of zero or less makes
     * RespostaAplicacaoComercialConsistir fall back to RESPOSTA_TIMEOUT.
     */
    private volatile Integer in_resposta_timeout;
    /**
     * First message line of the last collection sent with the error return; RespostaMontar uses it
     * as the reply message when the transaction failed without a problem exception. Reset at each
     * request.
     */
    private String is_mensagem_erro;

    protected DalbeTorClientAutomationInteraction(DalbeTorClientTransactionManager ao_transaction_manager) {
        io_transaction_manager = ao_transaction_manager;
    }

    public DalbeTorClientTransactionManager TransactionManagerGet() {
        return io_transaction_manager;
    }

    /** Envia um texto de palavras-chave a aplicacao comercial. */
    protected abstract void Send(String as_mensagem) throws Exception;

    /**
     * Trata um texto recebido da aplicacao comercial: resposta de coleta (sem servico) ou pedido.
     */
    protected void Processar(String as_mensagem) {
        final DalbeTorClientToAutomation lo_automation;
        try {
            // The parser rejects malformed text with IllegalArgumentException; that case is
            // answered here because no request state has been touched yet.
            lo_automation = new DalbeTorClientToAutomation(as_mensagem);
        } catch (IllegalArgumentException ex) {
            LOGGER.warn("mensagem da automacao invalida: {}", ex.getMessage());
            // The error reply carries no servico or sequencial and goes straight to
            // RespostaEnviar, so it is not stored for repeats.
            final DalbeTorClientToAutomation lo_erro = new DalbeTorClientToAutomation();
            lo_erro.retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
            lo_erro.mensagem = new String[]{ex.getMessage()};
            RespostaEnviar(lo_erro);
            return;
        }
        // A text with no servico but with a collection sequential is the merchant's answer to a
        // collection; it is queued for the waiting thread and leaves the current request
        // untouched.
        if (lo_automation.servico == null && lo_automation.automacao_coleta_sequencial != null) {
            io_coleta_respostas.offer(lo_automation);
            return;
        }
        // Cleared first because SequencialMenorVerificar stores the repeated request's saved
        // answer here as a side effect; a stale value would otherwise be resent for a new request.
        io_transaction_receive = null;
        // Example with last sequential 5: a request with 4 whose answer is still stored gets it
        // resent below; 3 with nothing stored is dropped; 6 is processed normally.
        if (SequencialMenorVerificar(lo_automation)) {
            LOGGER.warn("pedido com sequencial {} anterior ao ultimo ({}) descartado", lo_automation.sequencial, in_sequencial_ultimo);
            return;
        }
        if (io_transaction_receive != null) {
            RespostaEnviar(io_transaction_receive);
            return;
        }
        // Only a request carrying a sequential moves the last one forward; requests without one
        // are never treated as repeated.
        if (lo_automation.sequencial != null) {
            in_sequencial_ultimo = lo_automation.sequencial;
        }
        // Send(DalbeTorTransacao) answers whatever request is stored here, possibly from another
        // thread, hence the volatile field.
        io_automation_request = lo_automation;
        ib_exception = false;
        is_mensagem_erro = null;
        io_coleta_respostas.clear();
        try {
            // A missing servico becomes "", which falls to the default branch and is answered as
            // an invalid service by the catch below.
            final String ls_servico = lo_automation.servico == null ? "" : lo_automation.servico.trim().toLowerCase();
            switch (ls_servico) {
                case SERVICO_INICIAR:
                    ServicoIniciar(lo_automation);
                    // iniciar is answered at once with 1; executar and finalizar with a pending
                    // transaction are answered later by Send(DalbeTorTransacao).
                    Responder(lo_automation, VeSInteger.ONE, null);
                    break;
                case SERVICO_EXECUTAR:
                    ServicoExecutar(lo_automation);
                    break;
                case SERVICO_FINALIZAR:
                    ServicoFinalizar(lo_automation);
                    break;
                default:
                    throw new DalbeTorClientException("Servi\u00e7o inv\u00e1lido: " + lo_automation.servico);
            }
        } catch (Exception ex) {
            LOGGER.warn("falha no servico {}: {}", lo_automation.servico, VeSException.MessageGet(ex));
            // Any failure, including an invalid service or a refused Requisitar, is answered with
            // the error return and the exception message, and stored under the request's
            // sequential.
            Responder(lo_automation, DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED, VeSException.MessageGet(ex));
        }
    }

    /** Pedido repetido ou antigo: true quando o sequencial nao passa do ultimo e nao ha resposta guardada dele. */
    protected boolean SequencialMenorVerificar(DalbeTorClientToAutomation ao_automation) {
        // Equal counts as repeated (compareTo <= 0); the assignment inside the return both stores
        // the saved answer for Processar and decides the result.
        if (in_sequencial_ultimo != null && ao_automation.sequencial != null && ao_automation.sequencial.compareTo(in_sequencial_ultimo) <= 0) {
            return (io_transaction_receive = io_transaction_pendente.get(ao_automation.sequencial)) == null;
        }
        return false;
    }

    protected void ServicoIniciar(DalbeTorClientToAutomation ao_automation) throws VeSException {
        is_automacao_nome = ao_automation.aplicacao;
        LOGGER.info("automacao iniciada: {} {}", ao_automation.aplicacao, ao_automation.versao);
    }

    /** Monta a transacao do pedido e a entrega ao gerenciador; a resposta vai em Send(DalbeTorTransacao). */
    protected void ServicoExecutar(DalbeTorClientToAutomation ao_automation) throws DalbeTorClientException {
        // At least one transaction type is required; only the first element is used by
        // TransacaoMontar.
        if (ao_automation.transacao == null || ao_automation.transacao.length == 0 || ao_automation.transacao[0] == null) {
            throw new DalbeTorClientException(DalbeTorMessageOld.MessageGet(117));
        }
        Requisitar(TransacaoMontar(ao_automation));
    }

    /** Confirma (retorno ausente ou 1) ou desfaz a transacao aprovada que aguarda confirmacao; sem ela, so responde. */
    protected void ServicoFinalizar(DalbeTorClientToAutomation ao_automation) throws Exception {
        // The pending confirmation and all stored answers are taken and cleared first, so a second
        // finalizar finds nothing and is just answered with 1.
        final DalbeTorTransacao lo_transacao = io_transaction_confirmar;
        io_transaction_confirmar = null;
        io_transaction_pendente.clear();
        if (lo_transacao == null) {
            Responder(ao_automation, VeSInteger.ONE, null);
            return;
        }
        // A missing retorno or 1 confirms; any other value turns the transaction into an undo when
        // DesfazimentoConfirmar agrees, by setting response "078" and the DCF undo type. If the
        // undo is refused, the transaction is requested unchanged.
        if (ao_automation.retorno != null && !VeSInteger.ONE.equals(ao_automation.retorno) && DesfazimentoConfirmar(lo_transacao)) {
            lo_transacao.is_resposta = "078";
            lo_transacao.setTipoDesfazimento(VSPagueTipoDesfazimentoClient.DCF.name());
        }
        // Confirmation or undo alike goes back to the manager, and its result is answered through
        // Send(DalbeTorTransacao) with retorno 1 or the error code.
        Requisitar(lo_transacao);
    }

    /** O desfazimento pedido pela automacao segue; a interacao por arquivo pode pedir a confirmacao do operador. */
    protected boolean DesfazimentoConfirmar(DalbeTorTransacao ao_transacao) {
        return true;
    }

    private void Requisitar(DalbeTorTransacao ao_transacao) throws DalbeTorClientException {
        // Set before calling the manager because the manager fetches it with Receive; on failure
        // it is cleared so a later Receive does not return a transaction that was never requested.
        io_transaction_request = ao_transacao;
        try {
            io_transaction_manager.TransactionRequest(this);
        } catch (Exception ex) {
            io_transaction_request = null;
            throw new DalbeTorClientException(ex);
        }
    }

    /** Transacao a partir das tags do pedido executar. */
    protected DalbeTorTransacao TransacaoMontar(DalbeTorClientToAutomation ao_automation) {
        // The current time in milliseconds goes into the transaction alongside the requested type.
        final DalbeTorTransacao lo_transacao = new DalbeTorTransacao(ao_automation.transacao[0], new VeSInteger(System.currentTimeMillis()));
        lo_transacao.is_estabelecimento = io_transaction_manager.io_client.getEstabelecimento();
        lo_transacao.is_loja = io_transaction_manager.io_client.getLoja();
        lo_transacao.is_terminal = io_transaction_manager.io_client.getTerminal();
        lo_transacao.in_valor = ao_automation.transacao_valor;
        lo_transacao.in_taxa_servico = ao_automation.transacao_valor_taxa_servico;
        lo_transacao.in_taxa_embarque = ao_automation.transacao_valor_taxa_embarque;
        lo_transacao.is_pagamento = ao_automation.transacao_pagamento;
        lo_transacao.is_financiado = ao_automation.transacao_financiado;
        lo_transacao.in_parcelas = ao_automation.transacao_parcela;
        lo_transacao.is_rede = ao_automation.transacao_rede;
        lo_transacao.is_transacao_produto = ao_automation.transacao_produto != null && ao_automation.transacao_produto.length > 0 ? ao_automation.transacao_produto[0] : null;
        lo_transacao.in_nsu_original = ao_automation.transacao_nsu;
        lo_transacao.is_codigo_barra = ao_automation.transacao_codigo_barras;
        lo_transacao.setPaymentId(ao_automation.transacao_payment_id);
        // True only when the tag equals 1; any other value or absence leaves the abort disabled.
        lo_transacao.setAbortQrCodePinpad(VeSInteger.ONE.equals(ao_automation.abort_qrcode_pinpad));
        // Card data is attached only when a card number or card type was sent; the expiry is
        // parsed with the MMyy pattern, two digits of month followed by two of year.
        if (ao_automation.transacao_cartao_numero != null || ao_automation.transacao_tipo_cartao != null) {
            final DalbeTorTransacao.TransacaoCartao lo_cartao = new DalbeTorTransacao.TransacaoCartao();
            lo_cartao.is_cartao_numero = ao_automation.transacao_cartao_numero;
            lo_cartao.is_cvv2 = ao_automation.transacao_cartao_codigo_seguranca;
            lo_cartao.is_nome = ao_automation.transacao_cartao_nome;
            lo_cartao.is_tipo = ao_automation.transacao_tipo_cartao;
            if (ao_automation.transacao_cartao_validade != null) {
                lo_cartao.id_validade = new VBIDatetime(ao_automation.transacao_cartao_validade, "MMyy");
            }
            lo_transacao.TransacaoCartaoSet(lo_cartao);
        }
        return lo_transacao;
    }

    /** Resposta ao pedido com as tags do resultado da transacao. */
    protected DalbeTorClientToAutomation RespostaMontar(DalbeTorTransacao ao_transacao) {
        final DalbeTorClientToAutomation lo_resposta = new DalbeTorClientToAutomation();
        // Success needs no error already reported during this request (ib_exception), no problem
        // exception, and a response code in the OK group.
        final boolean lb_ok = !ib_exception && ao_transacao.io_problem == null && ao_transacao.is_resposta != null
                && DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(ao_transacao.is_resposta);
        final boolean lb_comprovante = ao_transacao.is_comprovante_primeira_via != null || ao_transacao.is_comprovante_segunda_via != null;
        // Example: success with a first or second receipt copy gives 0, success without receipts
        // gives 1, anything else the error code.
        lo_resposta.retorno = !lb_ok ? DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED : lb_comprovante ? VeSInteger.ZERO : VeSInteger.ONE;
        // Message priority: the problem's message; then, only on failure, the last error sent in a
        // collection; then the display response; then the response message.
        final String ls_mensagem = ao_transacao.io_problem != null ? VeSException.MessageGet(ao_transacao.io_problem)
                : !lb_ok && is_mensagem_erro != null ? is_mensagem_erro
                : ao_transacao.is_resposta_video != null ? ao_transacao.is_resposta_video : ao_transacao.is_resposta_mensagem;
        lo_resposta.mensagem = ls_mensagem != null ? new String[]{ls_mensagem} : null;
        // Send(DalbeTorTransacao) replaces this with the type the request asked for.
        lo_resposta.transacao = new String[]{ao_transacao.is_tipo};
        lo_resposta.transacao_resposta = ao_transacao.is_resposta;
        lo_resposta.transacao_nsu = ao_transacao.in_nsu;
        lo_resposta.transacao_autorizacao = ao_transacao.is_autorizacao;
        lo_resposta.transacao_rede = ao_transacao.is_rede;
        lo_resposta.transacao_rede_versao = ao_transacao.is_rede_versao;
        lo_resposta.transacao_valor = ao_transacao.in_valor;
        lo_resposta.transacao_parcela = ao_transacao.in_parcelas;
        lo_resposta.transacao_pagamento = ao_transacao.is_pagamento;
        lo_resposta.transacao_codigo_vspague = ao_transacao.in_sequencial;
        lo_resposta.transacao_payment_id = ao_transacao.getPaymentId();
        lo_resposta.transacao_comprovante_1via = ao_transacao.is_comprovante_primeira_via;
        lo_resposta.transacao_comprovante_2via = ao_transacao.is_comprovante_segunda_via;
        lo_resposta.transacao_comprovante_resumido = ao_transacao.is_comprovante_resumido;
        return lo_resposta;
    }

    /** Envia a resposta simples (retorno e mensagem) ao pedido. */
    protected void Responder(DalbeTorClientToAutomation ao_pedido, VeSInteger an_retorno, String as_mensagem) {
        final DalbeTorClientToAutomation lo_resposta = new DalbeTorClientToAutomation();
        lo_resposta.servico = ao_pedido.servico;
        lo_resposta.sequencial = ao_pedido.sequencial;
        lo_resposta.retorno = an_retorno;
        lo_resposta.mensagem = as_mensagem != null ? new String[]{as_mensagem} : null;
        // Stored so a repeated request with the same sequential is answered identically by
        // Processar.
        if (ao_pedido.sequencial != null) {
            io_transaction_pendente.put(ao_pedido.sequencial, lo_resposta);
        }
        RespostaEnviar(lo_resposta);
    }

    private void RespostaEnviar(DalbeTorClientToAutomation ao_resposta) {
        // Raised before every reply so a transport that checks this flag lets replies through;
        // send failures are only logged and never reach the caller.
        ib_responder_aplicacao_comercial = true;
        try {
            Send(ao_resposta.toString());
        } catch (Exception ex) {
            LOGGER.warn("falha ao enviar a resposta a automacao: {}", VeSException.MessageGet(ex));
        }
    }

    @Override
    public DalbeTorTransacao Receive() {
        final DalbeTorTransacao lo_transacao = io_transaction_request;
        io_transaction_request = null;
        return lo_transacao;
    }

    /** Resultado da transacao: vira a resposta do pedido em processamento. */
    @Override
    public void Send(DalbeTorTransacao ao_transaction) {
        final DalbeTorClientToAutomation lo_pedido = io_automation_request;
        final DalbeTorClientToAutomation lo_resposta = RespostaMontar(ao_transaction);
        // For finalizar, retorno is 1 when there was no problem, whatever the response code. For
        // other services, a transaction with a response and a non-error retorno is kept as the one
        // awaiting finalizar.
        final boolean lb_finalizar = lo_pedido != null && SERVICO_FINALIZAR.equalsIgnoreCase(lo_pedido.servico);
        if (lb_finalizar) {
            lo_resposta.retorno = ao_transaction.io_problem == null ? VeSInteger.ONE : DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
        } else if (ao_transaction.ib_tem_resposta && !DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED.equals(lo_resposta.retorno)) {
            io_transaction_confirmar = ao_transaction;
        }
        if (lo_pedido != null) {
            if (lo_pedido.transacao != null) {
                lo_resposta.transacao = lo_pedido.transacao; // the type asked for, not a query's that ran inside it
            }
            // The request's servico and sequencial are echoed so the merchant can match the
            // answer, and the reply is stored for repeats.
            lo_resposta.servico = lo_pedido.servico;
            lo_resposta.sequencial = lo_pedido.sequencial;
            if (lo_pedido.sequencial != null) {
                io_transaction_pendente.put(lo_pedido.sequencial, lo_resposta);
            }
        }
        io_transaction_manager.TransactionSet(null); // before the answer: the merchant may request the next one at once
        RespostaEnviar(lo_resposta);
    }

    @Override
    public void Request(DalbeTorTransacao ao_transaction) {
        try {
            // Failures are only logged here, unlike ServicoExecutar, where they reach the merchant
            // as an error answer.
            Requisitar(ao_transaction);
        } catch (DalbeTorClientException ex) {
            LOGGER.error("falha ao requisitar a transacao", ex);
        }
    }

    @Override
    public String TransacaoRequisitadaGet() {
        final DalbeTorTransacao lo_transacao = io_transaction_manager.TransactionGet();
        return lo_transacao != null ? lo_transacao.is_tipo : null;
    }

    /** Mensagem como coleta: com opcoes, espera a escolha da automacao e devolve a opcao correspondente. */
    @Override
    public Object mensagemOperador(VBIMensagem ao_mensagem) {
        // The text comes from the message, or else from its throwable; both may be absent and then
        // no message tag is sent.
        final String ls_mensagem = ao_mensagem.getMensagem() != null ? ao_mensagem.getMensagem()
                : ao_mensagem.getThrowable() != null ? VeSException.MessageGet(ao_mensagem.getThrowable()) : null;
        final DalbeTorClientToAutomation lo_coleta = new DalbeTorClientToAutomation();
        lo_coleta.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
        lo_coleta.automacao_coleta_mensagem = ls_mensagem != null ? new String[]{ls_mensagem} : null;
        // Options are only considered for MENSAGEM events.
        final Object[] lo_opcoes = ao_mensagem.getTipoEvento() == VBIMensagem.EVENTO.MENSAGEM ? ao_mensagem.getOpcoes() : null;
        // With fewer than two options there is nothing to choose: the collection goes out without
        // a wait, a PROCESSO event's runnable runs after sending, and the single option is
        // returned when there is exactly one, null otherwise.
        if (lo_opcoes == null || lo_opcoes.length < 2) {
            Send(lo_coleta, null, true, null);
            if (ao_mensagem.getTipoEvento() == VBIMensagem.EVENTO.PROCESSO && ao_mensagem.getEvento() != null) {
                ao_mensagem.getEvento().run();
            }
            return lo_opcoes != null && lo_opcoes.length == 1 ? lo_opcoes[0] : null;
        }
        lo_coleta.automacao_coleta_tipo = "X";
        lo_coleta.automacao_coleta_opcao = new String[lo_opcoes.length];
        for (int ln_1 = 0; ln_1 < lo_opcoes.length; ln_1++) {
            lo_coleta.automacao_coleta_opcao[ln_1] = String.valueOf(lo_opcoes[ln_1]);
        }
        Send(lo_coleta, RESPOSTA_TIMEOUT, true, null);
        try {
            // The reply must carry this collection's sequential and the confirmation return; its
            // information tag is compared with String.valueOf of each option. Example: options {1,
            // 2} and reply "2" return the second option; no match, a timeout or a refusal fall
            // back to getOpcaoPadrao.
            final String ls_escolha = RespostaAplicacaoComercialConsistir(lo_coleta.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION).automacao_coleta_informacao;
            for (Object lo_opcao : lo_opcoes) {
                if (String.valueOf(lo_opcao).equals(ls_escolha)) {
                    return lo_opcao;
                }
            }
        } catch (DalbeTorClientException ex) {
            LOGGER.warn("sem resposta da automacao para a mensagem: {}", ex.getMessage());
        }
        return ao_mensagem.getOpcaoPadrao();
    }

    @Override
    public void sendRespostaVideo(DalbeTorClientToAutomation ao_automation, Integer an_timeout, Throwable ao_throwable, DalbeTorTransacao ao_transacao, boolean ab_transacao_status) {
        // The given collection is reused; its message is filled only when absent, from the
        // throwable first and then from the transaction's display response.
        final DalbeTorClientToAutomation lo_coleta = ao_automation != null ? ao_automation : new DalbeTorClientToAutomation();
        lo_coleta.automacao_coleta_retorno = ab_transacao_status ? DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION : DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
        if (lo_coleta.automacao_coleta_mensagem == null) {
            final String ls_mensagem = ao_throwable != null ? VeSException.MessageGet(ao_throwable) : ao_transacao != null ? ao_transacao.is_resposta_video : null;
            lo_coleta.automacao_coleta_mensagem = ls_mensagem != null ? new String[]{ls_mensagem} : null;
        }
        Send(lo_coleta, an_timeout, true, ao_transacao, ao_throwable);
    }

    /** Marca que um erro do pedido atual ja foi informado a automacao (a resposta final sai com erro). */
    public void setException(boolean ab_exception) {
        ib_exception = ab_exception;
    }

    /**
     * Envia uma coleta: numera automacao_coleta_sequencial e guarda a espera (ms) da resposta.
     */
    public void Send(DalbeTorClientToAutomation ao_automation, Integer an_timeout, boolean ab_responder, DalbeTorTransacao ao_transacao) {
        // Pre-increment makes the first collection 1; the counter runs across requests and is not
        // reset by Finalize.
        ao_automation.automacao_coleta_sequencial = new VeSInteger(++in_sequencial_incrementar);
        if (ao_transacao != null && ao_automation.automacao_coleta_transacao_resposta == null) {
            ao_automation.automacao_coleta_transacao_resposta = ao_transacao.is_resposta;
        }
        // Only the first line of an error collection is kept, for RespostaMontar to report if the
        // transaction fails.
        if (DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED.equals(ao_automation.automacao_coleta_retorno) && ao_automation.automacao_coleta_mensagem != null) {
            is_mensagem_erro = ao_automation.automacao_coleta_mensagem[0];
        }
        // Both values are shared state: the wait is read by the next
        // RespostaAplicacaoComercialConsistir and the flag by Send(String), so the latest
        // collection sent decides them.
        in_resposta_timeout = an_timeout;
        ib_responder_aplicacao_comercial = ab_responder;
        try {
            Send(ao_automation.toString());
        } catch (Exception ex) {
            LOGGER.warn("falha ao enviar a coleta a automacao: {}", VeSException.MessageGet(ex));
        }
    }

    /** Coleta com o erro que a originou (o erro marca o pedido como com excecao). */
    public void Send(DalbeTorClientToAutomation ao_automation, Integer an_timeout, boolean ab_responder, DalbeTorTransacao ao_transacao, Throwable ao_throwable) {
        if (ao_throwable != null) {
            LOGGER.warn("erro informado a automacao: {}", VeSException.MessageGet(ao_throwable));
            // Marking the exception makes RespostaMontar answer the request with the error code
            // even if the transaction later reports success.
            setException(true);
        }
        Send(ao_automation, an_timeout, ab_responder, ao_transacao);
    }

    /**
     * Espera a resposta da automacao a coleta de sequencial an_sequencial (respostas de outras coletas sao
     * descartadas); ela deve trazer o retorno an_retorno.
     */
    public DalbeTorClientToAutomation RespostaAplicacaoComercialConsistir(VeSInteger an_sequencial, VeSInteger an_retorno) throws DalbeTorClientException {
        // The deadline is fixed once, so replies to other collections that are discarded do not
        // extend the wait; example: 30000 ms with a stale reply after 10000 ms leaves about 20000
        // ms for the next poll.
        final long ln_timeout = in_resposta_timeout != null && in_resposta_timeout > 0 ? in_resposta_timeout : RESPOSTA_TIMEOUT;
        final long ln_limite = System.currentTimeMillis() + ln_timeout;
        try {
            while (true) {
                final long ln_espera = ln_limite - System.currentTimeMillis();
                // Once the remaining time is zero or less, no poll is made and the null result is
                // treated as a timeout.
                final DalbeTorClientToAutomation lo_resposta = ln_espera > 0 ? io_coleta_respostas.poll(ln_espera, TimeUnit.MILLISECONDS) : null;
                if (lo_resposta == null) {
                    throw new DalbeTorClientException(ClientMensagem.tempoExcedidoRespostaTransacao.mensagem(), 30001);
                }
                // Safe to dereference: Processar only queues texts whose collection sequential is
                // set.
                if (!lo_resposta.automacao_coleta_sequencial.equals(an_sequencial)) {
                    LOGGER.warn("resposta da coleta {} descartada (aguardando {})", lo_resposta.automacao_coleta_sequencial, an_sequencial);
                    continue;
                }
                // A null expected return accepts any return from the automation.
                if (an_retorno != null && !an_retorno.equals(lo_resposta.automacao_coleta_retorno)) {
                    throw new DalbeTorClientException("Coleta " + an_sequencial + " recusada pela automa\u00e7\u00e3o (retorno " + lo_resposta.automacao_coleta_retorno + ")");
                }
                return lo_resposta;
            }
        } catch (InterruptedException ex) {
            // The interrupt flag is restored before converting the interruption into a client
            // exception.
            Thread.currentThread().interrupt();
            throw new DalbeTorClientException(ClientMensagem.transacaoProcessandoInterrompida.mensagem(), 30007);
        }
    }

    /** Fim da interacao: descarta a confirmacao e as coletas pendentes. */
    @Override
    public void Finalize() {
        // The collection and request sequentials are left as they are; only the pending
        // confirmation, stored answers and queued collection replies are dropped.
        io_transaction_confirmar = null;
        io_transaction_pendente.clear();
        io_coleta_respostas.clear();
    }
}
