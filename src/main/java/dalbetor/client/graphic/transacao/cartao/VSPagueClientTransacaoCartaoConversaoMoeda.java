/*
 * Decides whether a currency-conversion query applies to a card transaction and, when it does,
 * runs that query before the payment continues. isCollect re-evaluates acquirer, entry mode, chip
 * and parameter settings on every call and stores the result with setDcc. DadoConsistir switches
 * the original transaction to the currency-query type and sends it, then reads the holder's
 * currency choice on the pinpad. Its finally block restores the original transaction, carrying
 * over the converted value and currency only on an OK response. DadoColetar reports the outcome to
 * the automation client.
 */
package dalbetor.client.graphic.transacao.cartao;

import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.type.VeSDecimal;
import lib.type.VeSException;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.device.VSPaguePinpadAbecs;
import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.DalbeTorNoFocusChangeSign;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorValorLojaRedeConfiguracao;

public final class VSPagueClientTransacaoCartaoConversaoMoeda extends DalbeTorBotaoCartaoProcessar
{	
	public VSPagueClientTransacaoCartaoConversaoMoeda()
	{
		super.is_hint =  "Consulta Moeda Portador";
	}
	
	@Override
	public final void DadoConsistir() throws DalbeTorProcessamentoException, DalbeTorNoFocusChangeSign
	{		 
		// Nothing runs unless the query applies, and this call also refreshes the stored DCC flag.
		if (this.isCollect()) {
            try {
                this.TransactionToServerSendAndReceive();
            } catch (Exception ex) {
                // A pinpad cancel by the client ends the transaction; any other exception (the
                // query rethrows only with a layout below 2) goes on to the window. The finally
                // block still restores the original.
                if (ex instanceof VeSPinpadCompartilhado.VeSPinpadCompartilhadoCanceledByClientException) {
                    this.io_transaction_manager.io_wn_processar.TransacaoComponentesFinalizar();
                    this.TransactionCancel(ex);
                } else {
                    throw new DalbeTorProcessamentoException(ex);
                }
            } finally {
            	// The original transaction is restored even after a failure, under the manager's
            	// monitor, so it does not interleave with other code synchronized on the manager.
            	DalbeTorTransacao lo_transaction = io_transaction_manager.TransactionGet();
            	synchronized (this.io_transaction_manager) {
					if (lo_transaction != null) {
						this.TransactionMoedaTrocar();
					}
				}
            }
		}
	}
    @Override
    public final void PreConsistenciaFazer() throws DalbeTorProcessamentoException {
        // The button is shown only when the query applies and the client is visible, and it is
        // always disabled.
        boolean coleta = this.isCollect();
        if (coleta) {
            this.setVisible(DalbeTorClient.VISIBLE);
        } else {
            this.setVisible(false);
        }
        this.setEnabled(false);
    }
    protected final void TransactionMoedaTrocar() {
        // Nothing is restored unless an original configuration was saved before the query.
        if (this.TransacaoConfiguracaoOriginalGet() != null) {
            VSPagueClientTransacaoCartaoConversaoMoeda.LOGGER.debug("Recupera a transação original..");
            this.io_transaction_manager.DatastoreGet().stateRecovery(this.TransacaoConfiguracaoOriginalGet());
            DalbeTorTransacao lo_transacao_original = this.io_transaction_manager.DatastoreGet().TransacaoGet();
            // The query result is copied only for an OK-group response with conversion data whose
            // sell-in-DCC flag is null or false; otherwise the original is restored unchanged.
            if (this.ParametersGet().is_resposta != null && DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(this.ParametersGet().is_resposta) && this.ParametersGet().TransacaoConversaoMoedaGet() != null && (this.ParametersGet().TransacaoConversaoMoedaGet().ib_cartao_vender_dcc == null || !this.ParametersGet().TransacaoConversaoMoedaGet().ib_cartao_vender_dcc)) {
                VSPagueClientTransacaoCartaoConversaoMoeda.LOGGER.debug("Define a moeda escolhida..");
                // The previous value moves to in_valor_original before in_valor takes the
                // converted amount, so both amounts stay available.
                lo_transacao_original.in_valor_original = lo_transacao_original.in_valor;
                lo_transacao_original.in_valor = this.ParametersGet().in_valor;
                lo_transacao_original.in_moeda = this.ParametersGet().in_moeda;
                lo_transacao_original.TransacaoConversaoMoedaSet(this.ParametersGet().TransacaoConversaoMoedaGet());
            }
            this.io_transaction_manager.TransactionSet(lo_transacao_original);
            VSPagueClientTransacaoCartaoConversaoMoeda.LOGGER.debug("Atualiza os dados recuperados..");
        }
    }
	@Override
	protected void TransactionToServerSendAndReceive() throws Exception
	{
		try {			
			// The transaction becomes a currency query for the current product; the catch block
			// and TransactionMoedaTrocar later rebuild it from TransacaoConfiguracaoOriginalGet.
			this.TransacaoOriginalAlterar(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_MOEDA_CONSULTAR, this.ParametersGet().is_transacao_produto);			
			this.ib_transaction_send = true;
			super.TransactionToServerSendAndReceive();
			if (DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(this.ParametersGet().is_resposta)) {
				this.ParametersGet().is_resposta_video_cliente = null;
				// On an OK response the customer-display text is cleared and the pinpad step runs.
				// A problem it records is rethrown, and approval is judged from the response as it
				// stands after that step.
				this.PinPadInformacaoMoedaConsultarColetar();
				if (this.ParametersGet().io_problem != null) {
					throw (Exception) this.ParametersGet().io_problem;
				}
				this.ib_transacao_aprovada = DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(this.ParametersGet().is_resposta);
			}
		} catch (final Exception e) {
			// Below layout 2 the failure propagates to DadoConsistir. From layout 2 on, it is
			// logged and the transaction falls back to the original, with the send flag and DCC
			// flag cleared.
			if (this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().getLayout() < 2) {
				throw e;
			}
			VSPagueClientTransacaoCartaoConversaoMoeda.LOGGER.info("alteracao de transacao ignorada: {}", e.getMessage());
			this.io_transaction_manager.DatastoreGet().stateRecovery(this.TransacaoConfiguracaoOriginalGet());
			this.io_transaction_manager.TransactionSet(this.io_transaction_manager.DatastoreGet().TransacaoGet());
			this.ib_transaction_send = false;
			this.ParametersGet().setDcc(false);
		}		
	}
	@Override
	public boolean isCollect() {
		// Each call recomputes the decision and overwrites the stored DCC flag.
		return this.TrocaMoedaConfiguracaoVerificar();
	}
	/**
	 * Returns true only when the entry-mode, chip and parameter checks all pass; the network flag
	 * only gates the parameter search.
	 */
	private final boolean TrocaMoedaConfiguracaoVerificar() {
        boolean lb_modo_entrada_permite = false;
        boolean lb_rede_permite = false;
        boolean lb_chip_permite = false;
        boolean lb_parametro_permite = false;
        DalbeTorValorLojaRedeConfiguracao lo_loja_rede = this.ConfiguracaoAdquirenteGet();
        int[][] ln_parametro_index = this.io_transaction_manager.DatastoreGet().ParametrosIndexGet();
        // A null acquirer flag counts as not allowed.
        lb_rede_permite = (lo_loja_rede.io_configuracao.ib_transacao_troca_moeda != null && lo_loja_rede.io_configuracao.ib_transacao_troca_moeda);
        lb_modo_entrada_permite = this.io_transaction_manager.DatastoreGet().TransacaoConsultaMoedaVerificar(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_MOEDA_CONSULTAR, this.ParametersGet().TransacaoCartaoGet().is_entrada, this.ParametersGet().TransacaoCartaoGet().is_tipo, this.ParametersGet().is_pagamento);
        // For contactless entry with permitirDCCContactlessBibliotecaCompartilhada explicitly
        // false, the pinpad must be a VSPaguePinpadAbecs whose specification version starts at '2'
        // or higher; a version such as 1.08 rules it out.
        if (lb_modo_entrada_permite && "Contactless".equals(this.ParametersGet().TransacaoCartaoGet().is_entrada) && lo_loja_rede.io_configuracao.permitirDCCContactlessBibliotecaCompartilhada != null && !lo_loja_rede.io_configuracao.permitirDCCContactlessBibliotecaCompartilhada) {
            final DalbeTorPinpad pinpad = this.io_transaction_manager.io_client.PinpadGet();
            if (pinpad.is_pinpad_especificacao_versao.charAt(0) < '2' || !(pinpad instanceof VSPaguePinpadAbecs)) {
                lb_modo_entrada_permite = false;
            }
        }
        // Magnetic and typed entries pass the chip check at once, which also keeps them out of the
        // issuer-country and chip-table block below.
        lb_chip_permite = (lb_modo_entrada_permite && ("Magnético".equals(this.ParametersGet().TransacaoCartaoGet().is_entrada) || "Digitado".equals(this.ParametersGet().TransacaoCartaoGet().is_entrada)));
        // Other entries reach this block only when the card's issuer country is known and differs
        // from the configured country; with the same country the chip check stays false.
        if (this.ParametersGet().TransacaoCartaoGet() != null && this.ParametersGet().TransacaoCartaoGet().in_cartao_country_issuer != null && lo_loja_rede != null && lo_loja_rede.io_configuracao != null && lo_loja_rede.io_configuracao.in_pais_codigo != null && lo_loja_rede.io_configuracao.in_pais_codigo.compareTo(this.ParametersGet().TransacaoCartaoGet().in_cartao_country_issuer) != 0 && !lb_chip_permite && lb_modo_entrada_permite) {
            // When isDccIata is explicitly false, any positive service fee, boarding fee or entry
            // value rules the query out at once.
            if (lo_loja_rede.io_configuracao.isDccIata() != null && !lo_loja_rede.io_configuracao.isDccIata()) {
                final boolean iata = (this.ParametersGet().in_taxa_servico != null && this.ParametersGet().in_taxa_servico.compareTo(VeSDecimal.ZERO) > 0) || (this.ParametersGet().in_taxa_embarque != null && this.ParametersGet().in_taxa_embarque.compareTo(VeSDecimal.ZERO) > 0) || (this.ParametersGet().in_valor_entrada != null && this.ParametersGet().in_valor_entrada.compareTo(VeSDecimal.ZERO) > 0);
                if (iata) {
                    // The flag is stored false too, so an earlier DCC result does not remain.
                    this.ParametersGet().setDcc(false);
                    return false;
                }
            }
            // Chip entries are matched by AID index against the pinpad's card record index. A
            // matching entry that forbids it does not stop the search; the first permitting match
            // does.
            for (final DalbeTorValorLojaRedeConfiguracao.Chip lo_chip : lo_loja_rede.io_chip) {
                if (lo_chip.in_aid_index.compareTo(this.io_transaction_manager.io_client.PinpadGet().in_cartao_registro_indice) == 0) {
                    lb_chip_permite = (lo_chip.ib_dcc_permitir != null && lo_chip.ib_dcc_permitir);
                    if (lo_chip.ib_contactless_dcc_check_cvm_required != null && lo_chip.ib_contactless_dcc_check_cvm_required && "Contactless".equals(this.ParametersGet().TransacaoCartaoGet().is_entrada)) {
                        // With the CVM check required for contactless, the value must be strictly
                        // above the limit: a value of 200 against a limit of 200 is refused.
                        lb_chip_permite = (this.ParametersGet().in_valor.compareTo(lo_chip.in_contactless_cvm_requered_limit) > 0);
                    }
                    if (lb_chip_permite) {
                        break;
                    }
                }
            }
        }
        if (lb_modo_entrada_permite && lb_rede_permite) {
            // Each index pair selects a configuration entry and one of its store parameters; the
            // loop stops at the first pair that allows the query.
            for (int ln_parametro = 0; ln_parametro < ln_parametro_index.length && !lb_parametro_permite; ++ln_parametro) {
                // Only store parameters on the same network as the entry's store network are
                // considered.
                if (this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_parametro[ln_parametro_index[ln_parametro][0]].io_valor_loja_rede.is_rede.equals(this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_parametro[ln_parametro_index[ln_parametro][0]].io_valor_loja_parametro[ln_parametro_index[ln_parametro][1]].is_rede)) {
                    // For any transaction type other than sale, a parameter whose
                    // pre-authorization currency flag is explicitly false is skipped; null does
                    // not skip it.
                    if (!DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER.equals(this.io_transaction_manager.DatastoreGet().TransacaoGet().is_tipo)) {
                        if (this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_parametro[ln_parametro_index[ln_parametro][0]].io_valor_loja_parametro[ln_parametro_index[ln_parametro][1]].ib_preautorizacao_consulta_moeda != null) {
                            if (!this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_parametro[ln_parametro_index[ln_parametro][0]].io_valor_loja_parametro[ln_parametro_index[ln_parametro][1]].ib_preautorizacao_consulta_moeda) {
                                continue;
                            }
                        }
                    }
                    lb_parametro_permite = (this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_parametro[ln_parametro_index[ln_parametro][0]].io_valor_loja_parametro[ln_parametro_index[ln_parametro][1]].ib_transacao_venda_dcc != null && this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_parametro[ln_parametro_index[ln_parametro][0]].io_valor_loja_parametro[ln_parametro_index[ln_parametro][1]].ib_transacao_venda_dcc);
                }
            }
        }
        // The network flag is not repeated here, because the parameter flag can only become true
        // when the network allowed it.
        final boolean dcc = lb_chip_permite && lb_parametro_permite && lb_modo_entrada_permite;
        this.ParametersGet().setDcc(dcc);
        return dcc;
    }
    /**
     * The first network index picks the configuration entry whose store network settings apply.
     */
    private final DalbeTorValorLojaRedeConfiguracao ConfiguracaoAdquirenteGet() {
        final int[] ln_rede_index = this.io_transaction_manager.DatastoreGet().RedeIndexGet();
        return this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_parametro[ln_rede_index[0]].io_valor_loja_rede;
    }
	// No PIN entry for the currency query
	@Override
	protected void SenhaPortadorColetar() throws Exception
	{
	}			
	@Override
	public void DadoColetar(String as_mensagem_video, Throwable ao_throwable)
	{		
		 // The reply text is the given message, else the throwable's message, else a generic error
		 // naming this button.
		 DalbeTorClientToAutomation lo_automation_send = new DalbeTorClientToAutomation("");
	     try
	   	 {
		   	lo_automation_send.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
		   	lo_automation_send.automacao_coleta_mensagem = new String[] { (as_mensagem_video != null ? as_mensagem_video : (ao_throwable != null && ao_throwable.getMessage() != null ? VeSException.MessageGet(ao_throwable) : "Erro durante o processamento da transação: " + this.getText())) };
		   	// A throwable without a message would leave no trace in the reply, so its stack is
		   	// logged.
		   	if (as_mensagem_video == null && ao_throwable != null && ao_throwable.getMessage() == null)
		   		LOGGER.error("Erro durante o processamento da transacao: ", ao_throwable);
		   	this.io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(lo_automation_send, 120000, true, this.ParametersGet(), ao_throwable);
		   	
	   		// Only an approved query waits for the commercial application's acknowledgement of
	   		// this reply.
	   		if (this.ib_transacao_aprovada) {
                this.io_transaction_manager.io_client_to_server.io_client_automation_interaction.RespostaAplicacaoComercialConsistir(lo_automation_send.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION);
            }
	   	}
	   	catch (final Exception ex) {
	   		// Send or acknowledgement failures are logged and not rethrown, so the caller carries
	   		// on.
	   		VSPagueClientTransacaoCartaoConversaoMoeda.LOGGER.error("Erro ao enviar a resposta de coleta da transacao: ", ex);
	   	}
	}
}
