/*
 * Runs a digital payment shown as a QR code and waits for the server to settle it.
 * TransactionToServerSendAndReceive sends the first transaction through the base class. If it is
 * approved, it builds a PIN-pad image from the Base64 barcode and shows the code with
 * VSPagueCodigoBarraMostrar, which is handed TransactionReceive as a callback. Before that it
 * saves the datastore state and turns the parameters into a consult transaction.
 * TransactionReceive waits for the matching reply while a watcher thread listens for a cancel key
 * on the PIN-pad. Any failure restores the saved state and goes through enviarTerceiraPernaNegada,
 * which may set the shared sendTransacaoTerceiraPernaNegada flag that makes the caller send the
 * third leg.
 */
package dalbetor.client.graphic.transacao.digital;

import image.VBIImage;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lib.VeSUtil;
import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.graphic.window.VeSWindowProgress;
import lib.type.VBIDatetime;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSMethod;

import dalbetor.automation.VSPagueClientAutomationInteractionDriver;
import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.device.VSPaguePinpadDriver;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.transacao.DalbeTorBotaoBaseProcessarGenerico;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.common.ClientMensagem;
import dalbetor.common.VSPagueTipoDesfazimentoClient;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.common.graphic.VSPagueCodigoBarraMostrar;
import dalbetor.exception.ClientDisconnectedServer;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorException;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.VBIMensagem;
import dalbetor.structure.DalbeTorConfiguracaoPesquisar;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorValorLojaRedeConfiguracao;

final class VSPagueBotaoDigitalProcessar extends DalbeTorBotaoBaseProcessarGenerico {

    /**
     * Transaction last taken from the manager after the send; transacaoOriginalRetroceder replaces
     * it with the restored original transaction.
     */
    private DalbeTorTransacao io_transacao;
    /**
     * Read from the parameters at the start of each send. aguardaTeclaPinpad uses it to decide
     * whether a VSPaguePinpadDriver gets a cancel-key watcher.
     */
    private boolean abortQrCodePinpad;
    /**
     * Datastore state captured by transacaoOriginalAlterar just before the switch to the consult
     * type, and handed back to StateRecovery on rollback. It is null until the first switch.
     */
    private DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarState configuracaoTransacaoOriginal;
    /**
     * Set by enviarTerceiraPernaNegada and read after the QR code window returns. It is reset to
     * false before each window, so an earlier attempt cannot trigger a third-leg send.
     */
    private boolean sendTransacaoTerceiraPernaNegada;

    public DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarState getConfiguracaoTransacaoOriginal() {
        return configuracaoTransacaoOriginal;
    }

    public VSPagueBotaoDigitalProcessar() {
        super();
        abortQrCodePinpad = false;
        configuracaoTransacaoOriginal = null;
        // The button is enabled only when the client runs with a visible interface.
        this.setEnabled(DalbeTorClient.VISIBLE);
    }

    /**
     * Fields ib_transaction_received and ib_transacao_aprovada come from the base class and are
     * read only after super.TransactionToServerSendAndReceive returns. The QR code flow runs only
     * when both hold.
     */
    @Override
    protected final void TransactionToServerSendAndReceive() throws Exception {

        abortQrCodePinpad = ParametersGet().isAbortQrCodePinpad();

        ib_transaction_wait = true;
        super.TransactionToServerSendAndReceive();
        if (ib_transaction_received) {
            io_transacao = io_transaction_manager.TransactionGet();
            if (ib_transacao_aprovada) {
                // At least one of the numeric, text or Base64 barcode fields must be present, or
                // the QR code step cannot continue.
                if (io_transacao.in_codigo_barra == null && io_transacao.is_codigo_barra == null && io_transacao.ih_codigo_barra == null) {
                    throw new DalbeTorProcessamentoException("Transação \"" + io_transacao.is_tipo + "\" sem as informações necessárias para continuar.");
                }
                VBIImage lo_qrcode_pinpad = null;
                final int ln_qrcode_size_pinpad = 240;
                // Gera a imagem do QRCode para exibição no PIN-Pad.
                if (io_transacao.ih_codigo_barra != null) {
                    // The Base64 barcode is decoded into a 240 by 240 image for the PIN-pad. When
                    // ih_codigo_barra is null the image stays null and the window gets no PIN-pad
                    // image.
                    lo_qrcode_pinpad = VBIImage.ImageCreate(VeSUtil.Base64ToByte(io_transacao.ih_codigo_barra), ln_qrcode_size_pinpad, ln_qrcode_size_pinpad);
                }
                // Base64 data that was present but produced no image is treated as a failed
                // transaction rather than falling back to no PIN-pad image.
                if (io_transacao.ih_codigo_barra != null && lo_qrcode_pinpad == null) {
                    throw new DalbeTorProcessamentoException("Transação \"" + io_transacao.is_tipo + "\" no realizada. Refaça a operação");
                }
                sendTransacaoTerceiraPernaNegada = false;
                VSPagueCodigoBarraMostrar lo_codigo_barra = null;

                try {
                    // Mostra o QRCode em tela para ser lido pelo consumidor.
                    final DalbeTorValorLojaRedeConfiguracao loja_rede = io_transaction_manager.DatastoreGet().ValorLojaRedeConfiguracaoGet();
                    final DalbeTorValorLojaRedeConfiguracao.Configuracao lo_loja_rede_configuracao = loja_rede.io_configuracao;

                    final DalbeTorTransacao lo_transacao = io_transaction_manager.TransactionGet();
                    // Timeout in seconds, taken first from the transaction, then from the
                    // store/network configuration, then 120.
                    Integer timeOut = lo_transacao.in_timeout != null ? lo_transacao.in_timeout.intValue() : 
                            (lo_loja_rede_configuracao.in_timeout != null ? lo_loja_rede_configuracao.in_timeout.intValue() : 120);

                    // Time already spent between the server send and the client receipt is
                    // subtracted. For example, a 90 s timeout with a 7 s gap leaves 83 s for the
                    // window countdown.
                    if (lo_transacao.id_server_enviado_data_hora != null && lo_transacao.id_client_recebido_data_hora != null) {
                        long diferencaTempo = lo_transacao.id_client_recebido_data_hora.Difference(lo_transacao.id_server_enviado_data_hora).in_seconds;
                        timeOut = timeOut - Math.toIntExact(diferencaTempo);
                    }
                    lo_codigo_barra = new VSPagueCodigoBarraMostrar(io_transaction_manager, new VeSInteger(timeOut.intValue()), true, lo_qrcode_pinpad);

                    // The switch to the consult type must come before Run, because
                    // TransactionReceive sends that consult and its failure path restores the
                    // state saved here.
                    this.transacaoOriginalAlterar(DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_CONSULTAR);
                    // TransactionReceive is referenced by its name and parameter types, so its
                    // signature must stay in step with this VeSMethod. The Boolean argument is
                    // true only for the SHIPAY network and enables the operator "keep waiting"
                    // prompt.
                    lo_codigo_barra.Run(
                            new VeSMethod(
                                    this,
                                    "TransactionReceive",
                                    new Class[]{VSPagueCodigoBarraMostrar.class, Boolean.class}
                            ),
                            new Object[]{
                                lo_codigo_barra,
                                DalbeTorClientUtil.TRANSACAO_REDE_SHIPAY.equals(lo_transacao.is_rede)
                            },
                            this.io_transaction_manager,
                            lo_qrcode_pinpad
                    );
                } catch (VeSWindowProgress.VeSWindowProgressException ex) {
                    // A progress-window exception clears the transaction's problem and is not
                    // rethrown, so this path never marks a third leg.
                    io_transacao.io_problem = null;
                } catch (DalbeTorClientException e) {
                    // Any client error goes to the third-leg logic without the operator prompt
                    // (reconexao false). That logic marks code 30007 "078" with DAC undo, and any
                    // other "TO".
                    if (lo_codigo_barra != null) {
                        // Runs only when the window was already built; a failure before that
                        // leaves the flag false and no third leg is sent.
                        this.enviarTerceiraPernaNegada(
                                io_transaction_manager.TransactionGet(),
                                e,
                                false,
                                lo_codigo_barra
                        );
                    }
                }
                
                // The flag is set only when enviarTerceiraPernaNegada marked the transaction as
                // leg 3 with a denial code. The transaction is sent as is, without waiting for a
                // reply.
                if (sendTransacaoTerceiraPernaNegada) {
                    // devido a ter recebido uma resposta de transacao que precisa ser desfeita
                    // enviar imediatamente o pedido de 3a perna
                    io_transaction_manager.io_client_to_server.TransactionSend(io_transaction_manager.TransactionGet());
                }
            }
        }
    }

    /**
     * Callback run by VSPagueCodigoBarraMostrar: it sends the consult and blocks until a reply
     * with the same sequential arrives. Any throwable, including a reply carrying a problem, leads
     * to a rollback plus the third-leg decision, so nothing propagates to the window.
     */
    private void TransactionReceive(VSPagueCodigoBarraMostrar vsPagueCodigoBarraMostrar, Boolean reconexaoDigitalConsultar) throws DalbeTorException {
        final DalbeTorTransacao lo_transacao = io_transaction_manager.TransactionGet();
        try {
            DalbeTorTransacao lo_transacao_resposta = null;
            // Usa o timeout da transação ou, na falta dele, o da configuração da loja/rede.
            VeSInteger ln_timeout = (lo_transacao.in_timeout != null ? lo_transacao.in_timeout : 
                    io_transaction_manager.DatastoreGet().ValorLojaRedeConfiguracaoGet().io_configuracao.in_timeout
            );
            // A reply with a different sequential is discarded and the same transaction is sent
            // again. For example, sequential 15 answered by 14 loops, and 15 answered by 15 ends
            // the loop.
            while (lo_transacao_resposta == null) {
                // A new flag and watcher thread per attempt, so a finished watcher is never
                // reused.
                AtomicBoolean transacaoFinalizada = new AtomicBoolean(false);
                Thread aguardaTeclaPinpad = aguardaTeclaPinpad(vsPagueCodigoBarraMostrar, io_transaction_manager, transacaoFinalizada);
                try {
                    if (aguardaTeclaPinpad != null) {
                        aguardaTeclaPinpad.start();
                    }
                    lo_transacao.id_server_enviado_data_hora = new VBIDatetime();
                    // The timeout is converted from seconds to milliseconds, so the 120 s default
                    // becomes 120000.
                    lo_transacao_resposta = io_transaction_manager.io_client_to_server.TransactionSendReceive(
                            lo_transacao,
                            (ln_timeout == null ? 120 : ln_timeout.intValue()) * 1000
                    );
                } finally {
                    // Order matters: the flag is set, then PP_Abort is called so the watcher's
                    // pending key read ends, then this polls every 100 ms until the thread has
                    // died. No watcher touches the PIN-pad after this attempt.
                    if (aguardaTeclaPinpad != null) {
                        transacaoFinalizada.set(true);
                        io_transaction_manager.io_client.PinpadGet().PP_Abort();
                        while (aguardaTeclaPinpad.isAlive()) {
                            Thread.sleep(100);
                        }
                    }
                }
                if (lo_transacao.in_sequencial.intValue() != lo_transacao_resposta.in_sequencial.intValue()) {
                    lo_transacao_resposta = null;
                    LOGGER.info("{} Client recebeu resposta da transação com sequencial diferente. Tentando receber novamente...", io_transaction_manager.getTransactionId());
                }
            }

            if (lo_transacao_resposta != null) {
                LOGGER.debug("{} Recebeu resposta do server com sequencial: {}, NSU: {}, Resposta: {} ", io_transaction_manager.getTransactionId(),
                        lo_transacao_resposta.in_sequencial, lo_transacao_resposta.in_nsu, lo_transacao_resposta.is_resposta);
                // The reply is stored before its problem is checked, so the catch below starts
                // from the server's answer.
                io_transaction_manager.TransactionSet(lo_transacao_resposta);
                if (lo_transacao_resposta.io_problem != null) {
                    throw new DalbeTorProcessamentoException(lo_transacao_resposta.io_problem);
                } else {
                    try {
                        // The approval text is shown only on a connected PIN-pad.
                        if ((io_transaction_manager.io_client.PinpadGet() != null) && (io_transaction_manager.io_client.PinpadGet().Connected())) {
                            io_transaction_manager.io_client.PinpadGet().PP_Display(io_transaction_manager.io_client.PinpadGet().DisplayFormatar("TRANSACAO\nAPROVADA"));
                        }
                    } catch (Exception e) {
                        // Falha ao exibir no PIN-Pad não interrompe a transação.
                    }
                }
            }
        } catch (Throwable th) {
            // Rollback comes first so the TransactionGet below returns the restored original
            // transaction, not the consult, and the denial is recorded on it.
            this.transacaoOriginalRetroceder();
            this.enviarTerceiraPernaNegada(
                    io_transaction_manager.TransactionGet(),
                    th,
                    reconexaoDigitalConsultar,
                    vsPagueCodigoBarraMostrar
            );
        }
    }

    /**
     * Decides whether a failed digital payment becomes a denied third leg. A transaction whose
     * response is already "TO" is left untouched. Client error 30007 gets "078" with a DAC undo;
     * everything else gets "TO". Only "TO", with the prompt enabled and the window counter
     * nonzero, asks the operator whether to keep waiting.
     */
    private void enviarTerceiraPernaNegada(DalbeTorTransacao transacao, Throwable throwable, boolean reconexaoDigitalConsultar, VSPagueCodigoBarraMostrar vsPagueCodigoBarraMostrar) throws DalbeTorException {
        if (!"TO".equals(transacao.is_resposta)) {
            if (throwable instanceof DalbeTorClientException && ((DalbeTorClientException) throwable).in_code == 30007) {
                transacao.is_resposta = "078";
                transacao.setTipoDesfazimento(VSPagueTipoDesfazimentoClient.DAC.name());
            } else {
                transacao.is_resposta = "TO";
            }

            Object respostaOperador = null;
            // A "078" response never reaches the prompt, so that case always falls through to the
            // third-leg marking below.
            if (reconexaoDigitalConsultar && "TO".equals(transacao.is_resposta) && vsPagueCodigoBarraMostrar.getContadorTimeout() != 0) {
                VBIMensagem vbiMensagem = new VBIMensagem(0, VBIWindowMessage.YES_NO_OPTIONS);
                vbiMensagem.setTitulo(transacao.is_tipo);
                vbiMensagem.setOpcaoPadrao(VBIWindowMessage.NO_OPTION);
                vbiMensagem.setMensagem(ClientMensagem.tempoExcedidoRespostaTransacao.mensagem() + "\n" + "Continuar aguardando a resposta?");
                respostaOperador = this.mensagemOperador(vbiMensagem);
                // With YES, a consult that answers "000" replaces the stored transaction and
                // leaves respostaOperador as YES, which skips the third leg. Any other result or
                // exception sets it to null so the third leg is marked.
                if (VBIWindowMessage.YES_OPTION == respostaOperador) {
                    try {
                        // The consult is tagged "EX" when the failure was caused by a server
                        // disconnect, otherwise "TO".
                        final String resposta = throwable.getCause() instanceof ClientDisconnectedServer
                                ? "EX"
                                : "TO";

                        // The window counter is read as milliseconds, and a zero value is replaced
                        // by 5000 ms.
                        long timeout = vsPagueCodigoBarraMostrar.getContadorTimeout();
                        int timeoutRestante = (int) timeout;
                        if (timeoutRestante == 0) {
                            timeoutRestante = 5 * 1000;
                        }

                        LOGGER.info(
                                "enviando servico de transacao para consultar pagamento {} sequencial {} timeout {}",
                                transacao.is_tipo,
                                transacao.in_sequencial,
                                TimeUnit.MILLISECONDS.toSeconds(timeoutRestante)
                        );
                        // The remaining time becomes the consult's timeout in seconds. For
                        // example, 45000 ms gives 45.
                        transacao.in_timeout = new VeSInteger(TimeUnit.MILLISECONDS.toSeconds(timeoutRestante));

                        DalbeTorTransacao transacaoConsulta = io_transaction_manager.io_client_to_server.consultarDigitalPagar(transacao, resposta);
                        if (transacaoConsulta != null && "000".equals(transacaoConsulta.is_resposta)) {
                            io_transaction_manager.TransactionSet(transacaoConsulta);
                        } else {
                            respostaOperador = null;
                        }
                    } catch (Exception exception) {
                        LOGGER.error("erro durante a consulta de transacao {} sequencial {}", transacao.is_tipo, transacao.in_sequencial, exception);
                        respostaOperador = null;
                    }
                }
            }

            // Reached with NO, with no prompt (respostaOperador still null), or after a failed
            // consult. The response text is cleared and the transaction becomes leg 3 with the
            // flag set for the caller.
            if (respostaOperador == null || respostaOperador == VBIWindowMessage.NO_OPTION) {
                transacao.is_resposta_video  = null;
                // Client error 30006 is reported as a 30001 client error with the timeout message;
                // other throwables are kept as the problem.
                if (throwable instanceof DalbeTorClientException clientException && 30006 == clientException.in_code) {
                    transacao.io_problem = new DalbeTorClientException(ClientMensagem.tempoExcedidoRespostaTransacao.mensagem(), 30001);
                } else {
                    transacao.io_problem = throwable;
                }
                transacao.in_perna = new VeSInteger(3L);
                sendTransacaoTerceiraPernaNegada = true;
            }
        }
    }

    /**
     * Sends the result to the automation side. Approved transactions report success confirmation,
     * others an undefined error. The message comes from the throwable when there is one, otherwise
     * from the video text.
     */
    @Override
    public void DadoColetar(String as_mensagem_video, Throwable ao_throwable) {
        // A throwable on an interrupted thread is rethrown wrapped instead of being sent to the
        // automation.
        if (ao_throwable != null && Thread.currentThread().isInterrupted()) {
            throw new RuntimeException(ao_throwable);
        }

        DalbeTorClientToAutomation lo_automation_send = new DalbeTorClientToAutomation("");
        lo_automation_send.automacao_coleta_retorno = ib_transacao_aprovada ? DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION : DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
        String mensagem = ao_throwable != null ? VeSException.MessageGet(ao_throwable) : as_mensagem_video;
        lo_automation_send.automacao_coleta_mensagem = new String[]{mensagem};
        // Option "1" is offered only for an approved transaction through the VSPague automation
        // driver.
        lo_automation_send.automacao_coleta_opcao = ib_transacao_aprovada && io_transaction_manager.io_client_to_server.io_client_automation_interaction instanceof VSPagueClientAutomationInteractionDriver ? new String[]{"1"} : null;
        boolean lb_has_throwable = ao_throwable != null;
        // A wait of 120000 ms applies only to an approved transaction without a throwable;
        // otherwise null is passed.
        io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(
                lo_automation_send,
                lb_has_throwable ? null : (ib_transacao_aprovada ? 2 * 60 * 1000 : null),
                true,
                ParametersGet(),
                ao_throwable
        );
    }

    /**
     * Always true, so this button always takes the collect path.
     */
    @Override
    public final boolean isCollect() {
        return true;
    }

    @Override
    protected void TransactionReceivedVerify() throws Exception {
        // Desativado: não executa a verificação padrão.
    }

    /**
     * Saves the datastore state, keeps the current type in is_tipo_original and resets the store
     * from the parameters before they change. Then it rewrites the parameters as a fresh leg-1
     * transaction of the given type with response, sequential and payment fields cleared.
     * Reversing these steps would lose the original type.
     */
    private void transacaoOriginalAlterar(String tipoTransacao) throws Exception {
        this.configuracaoTransacaoOriginal = io_transaction_manager.DatastoreGet().StateGet();
        ParametersGet().is_tipo_original = ParametersGet().is_tipo;
        io_transaction_manager.DatastoreGet().Reset(ParametersGet());
        
        ParametersGet().is_tipo = tipoTransacao;
        ParametersGet().is_resposta = null;
        ParametersGet().is_resposta_video = null;
        ParametersGet().is_resposta_mensagem = null;
        ParametersGet().in_parametro_sequencial = null;
        ParametersGet().in_bits_sequencial = null;
        ParametersGet().in_perna = VeSInteger.ONE;
        ParametersGet().is_transacao_produto = null;
        ParametersGet().is_pagamento = null;
    }

    @Override
    protected final void TransacaoMensagemAutorizacaoSet() throws Exception {
        // Desativado.
    }

    /**
     * Expects the state saved by transacaoOriginalAlterar. It restores that state and copies the
     * outcome fields from the current parameters onto the restored transaction, with
     * in_nsu_original set from in_nsu. It then makes that transaction current in both the manager
     * and io_transacao.
     */
    private void transacaoOriginalRetroceder() {
        io_transaction_manager.DatastoreGet().StateRecovery(getConfiguracaoTransacaoOriginal());
        DalbeTorTransacao transacaoOriginalDataStore = io_transaction_manager.DatastoreGet().TransacaoGet();
        transacaoOriginalDataStore.in_nsu = ParametersGet().in_nsu;
        transacaoOriginalDataStore.in_sequencial = ParametersGet().in_sequencial;
        transacaoOriginalDataStore.in_nsu_original = ParametersGet().in_nsu;
        transacaoOriginalDataStore.is_resposta = ParametersGet().is_resposta;
        transacaoOriginalDataStore.io_problem = ParametersGet().io_problem;
        transacaoOriginalDataStore.is_resposta_video = ParametersGet().is_resposta_video;
        transacaoOriginalDataStore.is_resposta_video_cliente = ParametersGet().is_resposta_video_cliente;
        transacaoOriginalDataStore.is_resposta_mensagem = ParametersGet().is_resposta_mensagem;
        transacaoOriginalDataStore.is_comprovante_primeira_via = ParametersGet().is_comprovante_primeira_via;
        transacaoOriginalDataStore.is_comprovante_segunda_via = ParametersGet().is_comprovante_segunda_via;
        transacaoOriginalDataStore.is_comprovante_resumido = ParametersGet().is_comprovante_resumido;
        transacaoOriginalDataStore.setPaymentId(ParametersGet().getPaymentId());
        transacaoOriginalDataStore.is_autorizacao = ParametersGet().is_autorizacao;
        io_transaction_manager.TransactionSet(transacaoOriginalDataStore);
        io_transacao = transacaoOriginalDataStore;
    }

    /**
     * Cria a thread que aguarda a tecla pressionada no PIN-Pad.
     *
     * @return a thread ainda não iniciada, ou null quando não há PIN-Pad a aguardar
     */
    private Thread aguardaTeclaPinpad(VSPagueCodigoBarraMostrar vsPagueCodigoBarraMostrar, DalbeTorClientTransactionManager transactionManager, AtomicBoolean transacaoFinalizada) {
        this.io_transaction_manager.DatastoreGet().TransacaoGet();
        // No watcher is created without a PIN-pad, or for a VSPaguePinpadDriver unless
        // abortQrCodePinpad is on.
        if (transactionManager.io_client.PinpadGet() == null
                || (transactionManager.io_client.PinpadGet() instanceof VSPaguePinpadDriver && !abortQrCodePinpad)) {
            return null;
        }
        // The loop reads keys while the PIN-pad stays connected. Key value 27 or a client-cancel
        // exception cancels the window in visible mode, or otherwise interrupts the processing
        // thread captured when the thread starts.
        Thread aguardaTeclaPinpad = new Thread(() -> {
            final Thread lo_thd_process = io_transaction_manager.ThreadProcessingGet();
            while (transactionManager.io_client.PinpadGet() != null && transactionManager.io_client.PinpadGet().Connected()) {
                try {
                    byte keyReturn = transactionManager.io_client.PinpadGet().PP_GetKeyPress();
                    if (keyReturn == 27) {
                        if (DalbeTorClient.VISIBLE) {
                            vsPagueCodigoBarraMostrar.Cancel();
                            break;
                        } else if (lo_thd_process != null) {
                            lo_thd_process.interrupt();
                            break;
                        }
                    }
                } catch (VeSPinpadCompartilhado.VeSPinpadCompartilhadoCanceledByClientException e) {
                    if (DalbeTorClient.VISIBLE) {
                        vsPagueCodigoBarraMostrar.Cancel();
                        break;
                    } else if (lo_thd_process != null) {
                        lo_thd_process.interrupt();
                        break;
                    }
                } catch (VeSPinpadCompartilhado.VeSPinpadCompartilhadoException e) {
                    LOGGER.debug("Erro ao aguardar tecla cancelar no PIN-Pad", e);
                    if (!(e instanceof VeSPinpadCompartilhado.VeSPinpadCompartilhadoCommunicationErrorException)) {
                        break;
                    }
                    LOGGER.debug("Erro ao aguardar tecla cancelar no PIN-Pad", e);
                } catch (Exception e) {
                    LOGGER.error("Erro ao aguardar tecla cancelar no PIN-Pad", e);
                    break;
                }
                // Checked after each read, so the watcher stops soon after TransactionReceive's
                // finally sets the flag and aborts the read.
                if (transacaoFinalizada.get()) {
                    break;
                }
            }
        });
        // The transaction id in the thread name ties log lines to a transaction.
        aguardaTeclaPinpad.setName("aguardaPinpad-" + io_transaction_manager.getTransactionId());
        return aguardaTeclaPinpad;
    }

}
