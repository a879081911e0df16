/*
 * Lists the simulated installment options held in the transaction parameters, followed by a final
 * "NOVA SIMULAÇÃO" entry, and acts on the option picked. A picked option is confirmed with Ok,
 * Cancelar or Voltar, either in a message window when the client is visible or through the
 * automation channel when it is not. The answer then decides one of four outcomes. Ok keeps only
 * that option and its installment count. Voltar returns to the installments field. Cancelar
 * followed by a new simulation discards all options, and Cancelar without one finalizes the
 * transaction components.
 */
package dalbetor.client.graphic.transacao.cartao;

import java.util.Arrays;
import java.util.Optional;

import lib.graphic.window.VBIWindowMessage;
import lib.type.VeSInteger;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.DalbeTorListaBaseGenerica;
import dalbetor.client.graphic.transacao.DalbeTorCampoTransacaoParcelas;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.parcelamento.TransacaoOpcaoParcelamento;

public class VSPagueClientTransacaoCartaoListaOpcoesParcelas extends DalbeTorListaBaseGenerica {

    public VSPagueClientTransacaoCartaoListaOpcoesParcelas() {
        super("Selecione Parcela");
    }

    @Override
    public final void PreConsistenciaFazer() throws DalbeTorProcessamentoException {
        // The list is refilled only when at least one option exists; otherwise it keeps whatever
        // data it already had.
        if (ParametersGet().getTransacaoOpcaoParcelamento() != null &&
                ParametersGet().getTransacaoOpcaoParcelamento().getInformacoes() != null &&
                ParametersGet().getTransacaoOpcaoParcelamento().getInformacoes().length > 0) {
            // One slot more than there are options, for example 3 options give 4 entries, with
            // indices 0 to 2 holding option texts and index 3 the new-simulation entry.
            String[] opcoes = new String[ParametersGet().getTransacaoOpcaoParcelamento().getInformacoes().length + 1];
            for (int idxOpcao = 0; idxOpcao < opcoes.length - 1; idxOpcao++)
                opcoes[idxOpcao] = ParametersGet().getTransacaoOpcaoParcelamento().getInformacoes()[idxOpcao].getInformacao();
            // This text is looked up in DadoSet like any other entry, and when no option carries
            // it the lookup fails and a new simulation starts.
            opcoes[opcoes.length - 1] = "NOVA SIMULAÇÃO";
            io_lt_list.setListData(opcoes);
        }
        // Without a visible window the list is hidden and the value is collected under a key
        // chosen by the payment or financing flag; if neither flag matches, nothing is collected
        // here.
        if (DalbeTorClient.VISIBLE) {
            super.PreConsistenciaFazer();
        } else if (isCollect()) {
            this.setVisible(false);
            if (DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO.equals(ParametersGet().is_pagamento)) {
                this.DadoColetar("transacao_opcao_crediario", null);
            } else if (DalbeTorClientUtil.TRANSACAO_FINANCIADO_CLIENTE.equals(ParametersGet().is_financiado)) {
                this.DadoColetar("transacao_opcao_parcelamento", null);
            }
        }
    }

    @Override
    protected void DadoSet(String dado) {
        // A null choice leaves the parameters and the option list unchanged.
        if (dado != null) {
            TransacaoOpcaoParcelamento.Informacao[] opcoes = ParametersGet().getTransacaoOpcaoParcelamento().getInformacoes();
            // The choice is matched on the option text, so with duplicate texts any one of them
            // may be returned.
            Optional<TransacaoOpcaoParcelamento.Informacao> info = Arrays.stream(opcoes).filter(o -> o.getInformacao().equals(dado)).findAny();
            if (info.isPresent()) {
                TransacaoOpcaoParcelamento.Informacao opcaoSelecionada = info.get();
                // Below, index 1 is read as cancel and index 2 as go back; any other answer,
                // including Ok or a null reply, accepts the option.
                String[] opcoesBotoes = {"Ok", "Cancelar", "Voltar"};
                Object respostaConfirmacao = null;
                Object respostaNovaSimulacao = null;

                if (DalbeTorClient.VISIBLE) {
                    respostaConfirmacao = VBIWindowMessage.Show(opcaoSelecionada.getInformacao(), opcaoSelecionada.getDescricao(), 1, opcoesBotoes, VBIWindowMessage.OK_OPTION);
                    // Only the cancel answer leads to the second question about a new simulation.
                    if (respostaConfirmacao == opcoesBotoes[1]) {
                        respostaNovaSimulacao = VBIWindowMessage.Show("Fazer nova simulação", "NOVA SIMULAÇÃO?", 0, VBIWindowMessage.YES_NO_OPTIONS, VBIWindowMessage.NO_OPTION);
                    }
                } else {
                    // The automation request carries the option description as its message and the
                    // same three buttons as choices.
                    DalbeTorClientToAutomation automationSend = new DalbeTorClientToAutomation("");
                    automationSend.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
                    automationSend.automacao_coleta_tipo = "X";
                    automationSend.automacao_coleta_mensagem = new String[]{opcaoSelecionada.getDescricao()};
                    automationSend.automacao_coleta_opcao = opcoesBotoes;

                    this.io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(automationSend, 120000, true, null);
                    try {
                        // The reply is checked against the sequence number of the request just
                        // sent, so a reply belonging to another request is not taken as the
                        // answer.
                        DalbeTorClientToAutomation automationReceive = this.io_transaction_manager.io_client_to_server.io_client_automation_interaction.RespostaAplicacaoComercialConsistir(automationSend.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION);
                        respostaConfirmacao = automationReceive.automacao_coleta_informacao;
                        // The second request asks the same new-simulation question with the
                        // choices "Sim" and "Não".
                        if (automationReceive.automacao_coleta_informacao != null && automationReceive.automacao_coleta_informacao.equals(opcoesBotoes[1])) {
                            automationSend = new DalbeTorClientToAutomation("");
                            automationSend.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
                            automationSend.automacao_coleta_tipo = "X";
                            automationSend.automacao_coleta_mensagem = new String[]{"Fazer nova simulação"};
                            automationSend.automacao_coleta_opcao = new String[]{"Sim", "Não"};

                            this.io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(automationSend, 120000, true, null);
                            automationReceive = this.io_transaction_manager.io_client_to_server.io_client_automation_interaction.RespostaAplicacaoComercialConsistir(automationSend.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION);
                            respostaNovaSimulacao = automationReceive.automacao_coleta_informacao;
                        }
                    } catch (DalbeTorClientException ex) {
                        LOGGER.error("Erro na coleta do campo", ex);
                        // A failed or timed-out reply cancels the transaction with its error.
                        TransactionCancel(ex);
                        return;
                    }
                }

                // Here both paths have stored their answers in the same two variables, so one
                // decision serves the window and the automation flows.
                if (opcoesBotoes[1].equals(respostaConfirmacao)) {
                    if (VBIWindowMessage.YES_OPTION.equals(respostaNovaSimulacao)) {
                        novaSimulacaoOpcaoParcelamento();
                    } else {
                        this.io_transaction_manager.io_wn_processar.TransacaoComponentesFinalizar();
                    }
                } else if (opcoesBotoes[2].equals(respostaConfirmacao)) {
                    // Going back clears the installment count but keeps the simulated options, so
                    // this list can be shown again.
                    ParametersGet().in_parcelas = null;
                    this.io_transaction_manager.io_wn_processar.ComponenteRetroceder(DalbeTorCampoTransacaoParcelas.class);
                } else {
                    // For example, an option with 6 installments sets the count to 6 and replaces
                    // the option list with a one-element list that holds only that option.
                    ParametersGet().in_parcelas = new VeSInteger(opcaoSelecionada.getQuantidadeParcela().intValue());
                    TransacaoOpcaoParcelamento.Informacao[] informacoes = {opcaoSelecionada};
                    TransacaoOpcaoParcelamento opcaoParcelamento = new TransacaoOpcaoParcelamento();
                    opcaoParcelamento.setInformacoes(informacoes);
                    ParametersGet().setTransacaoOpcaoParcelamento(opcaoParcelamento);
                }
            } else {
                novaSimulacaoOpcaoParcelamento();
            }
        }
    }

    /**
     * Drops both the options and the count before going back to the installments field, so the
     * list cannot reappear until a new simulation supplies options.
     */
    private void novaSimulacaoOpcaoParcelamento() {
        ParametersGet().transacaoOpcaoParcelamentoRemove();
        ParametersGet().in_parcelas = null;
        this.io_transaction_manager.io_wn_processar.ComponenteRetroceder(DalbeTorCampoTransacaoParcelas.class);
    }

    @Override
    protected Object FixedValueGet() {
        return null;
    }
}
