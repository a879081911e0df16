/*
 * Shows the crediário options stored on the transaction as a pick list that ends with a NOVA
 * SIMULAÇÃO entry, then acts on the chosen entry. PreConsistenciaFazer fills the list and, when
 * the client is not visible, requests the choice through DadoColetar. DadoSet matches the chosen
 * text against the stored options and asks for confirmation in a message window or through the
 * automation channel. Depending on the answer, it keeps only the chosen option and its installment
 * count, goes back to the installments field, or ends the transaction. A new simulation clears the
 * plan and installments first.
 */
package dalbetor.client.graphic.transacao.cartao;

import java.util.OptionalInt;
import java.util.stream.IntStream;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.DalbeTorListaBaseGenerica;
import dalbetor.client.graphic.transacao.DalbeTorCampoTransacaoParcelas;
import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorTransacao;

public class VSPagueClientTransacaoCartaoConsultaCrediarioParcelas extends DalbeTorListaBaseGenerica
{        
	public VSPagueClientTransacaoCartaoConsultaCrediarioParcelas()
	{
		super("Selecione Parcela");		
		
	}
	@Override
	public final void PreConsistenciaFazer()throws DalbeTorProcessamentoException
	{
		// Only a plan with at least one option fills the list; otherwise the list keeps its
		// previous data.
		if (ParametersGet().TransacaoCrediarioGet() != null && (ParametersGet().TransacaoCrediarioGet().io_informacao != null && ParametersGet().TransacaoCrediarioGet().io_informacao.length > 0))
		{
			// One extra slot holds the new-simulation entry, so with 3 options the array has 4
			// items and index 3 is NOVA SIMULAÇÃO.
			String[] ls_pergunta = new String[ParametersGet().TransacaoCrediarioGet().io_informacao.length + 1];        				
			for (int ln_1 = 0; ln_1 < ls_pergunta.length - 1; ln_1++)
				ls_pergunta[ln_1] = ParametersGet().TransacaoCrediarioGet().io_informacao[ln_1].is_informacao;
			
			ls_pergunta[ls_pergunta.length - 1] = "NOVA SIMULAÇÃO";
			
			io_lt_list.setListData(ls_pergunta);
		}
		
        // With a visible client the base class shows the list; otherwise a collected field is
        // hidden and the choice is requested under the transacao_opcao_crediario tag.
        if (DalbeTorClient.VISIBLE)
        	super.PreConsistenciaFazer();
        else if (this.isCollect())
        {
			this.setVisible(false);
			this.DadoColetar("transacao_opcao_crediario", null);
        }
	}	
	@Override
	protected void DadoSet(String as_dado)
	{
		// A null value means nothing was chosen, and the method then does nothing.
		if (as_dado != null)
    	{
			int ln_opcao_selecionada = -1;									
        	DalbeTorTransacao.TransacaoCrediario.Informacoes[] perguntas = ParametersGet().TransacaoCrediarioGet().io_informacao;
        	// The first option whose text equals the value wins, so duplicate texts resolve to the
        	// lower index; unmatched text, such as the NOVA SIMULAÇÃO entry, starts a new
        	// simulation.
        	OptionalInt indiceEncontrado = IntStream.range(0, perguntas.length)
        	        .filter(i -> as_dado.equals(perguntas[i].is_informacao))
        	        .findFirst();

        	if (indiceEncontrado.isPresent()) {
        	    ln_opcao_selecionada = indiceEncontrado.getAsInt();
        	} else {
        		this.novaSimulacaoCrediario();
        		ln_opcao_selecionada = -1;
        	}
        	
        	if (ln_opcao_selecionada >= 0) {
                DalbeTorTransacao.TransacaoCrediario.Informacoes lo_opcao_selecionada = perguntas[ln_opcao_selecionada];
                // The labels are shown and also matched against the answer below: index 1 cancels,
                // index 2 goes back, and anything else accepts.
                String[] ls_options = { "Ok", "Cancelar", "Voltar" };
                Object lo_resposta_confirmacao = null;
                Object lo_resposta_nova_simulacao = null;
                if (DalbeTorClient.VISIBLE) {
        			lo_resposta_confirmacao = VBIWindowMessage.Show(lo_opcao_selecionada.is_informacao, lo_opcao_selecionada.is_descricao, 4,
        					ls_options, VBIWindowMessage.OK_OPTION);
        			if (lo_resposta_confirmacao == ls_options[1]) {
        				lo_resposta_nova_simulacao = VBIWindowMessage.Show("Fazer nova simulação", "NOVA SIMULAÇÃO?", 0, VBIWindowMessage.YES_NO_OPTIONS, VBIWindowMessage.NO_OPTION);
        			}
        		} else {
        			// Without a window, the same two questions go to the automation client as type
        			// X messages, each waiting for the reply to the sequence number just sent.
        			DalbeTorClientToAutomation lo_automation_send;
        			DalbeTorClientToAutomation lo_automation_receive = new DalbeTorClientToAutomation("");
        			lo_automation_send = new DalbeTorClientToAutomation("");
        			lo_automation_send.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
        			lo_automation_send.automacao_coleta_tipo = "X";
        			lo_automation_send.automacao_coleta_mensagem = new String[] { lo_opcao_selecionada.is_descricao };
        			lo_automation_send.automacao_coleta_opcao = ls_options;
        			this.io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(lo_automation_send, 120000, true, null);
        			try {
        				lo_automation_receive = this.io_transaction_manager.io_client_to_server.io_client_automation_interaction.RespostaAplicacaoComercialConsistir(lo_automation_send.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION);
        				lo_resposta_confirmacao = lo_automation_receive.automacao_coleta_informacao;
        				// The follow-up question is sent only when the automation answer equals
        				// Cancelar; a null answer skips it.
        				if (lo_automation_receive.automacao_coleta_informacao != null && lo_automation_receive.automacao_coleta_informacao.equals(ls_options[1])) {
        					lo_automation_send = new DalbeTorClientToAutomation("");
        					lo_automation_send.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
        					lo_automation_send.automacao_coleta_tipo = "X";
        					lo_automation_send.automacao_coleta_mensagem = new String[] { "Fazer nova simulação" };
        					lo_automation_send.automacao_coleta_opcao = new String[] { "Sim", "Não" };
        					this.io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(lo_automation_send, 120000, true, null);
        					lo_automation_receive = this.io_transaction_manager.io_client_to_server.io_client_automation_interaction.RespostaAplicacaoComercialConsistir(lo_automation_send.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION);
        					lo_resposta_nova_simulacao = lo_automation_receive.automacao_coleta_informacao;
        				}
        			} catch (DalbeTorClientException ex) {
        				// A failed or timed-out reply cancels the transaction with its error.
        				TransactionCancel(ex);
        				return;
        			}
        		}
        		                                
                // After Cancelar, the simulation restarts only on a yes to the follow-up; any
                // other answer, or none, ends the transaction components.
                if (ls_options[1].equals(lo_resposta_confirmacao))
                {
                	if (VBIWindowMessage.YES_OPTION.equals(lo_resposta_nova_simulacao))
                		this.novaSimulacaoCrediario();
                	else                	
                		this.io_transaction_manager.io_wn_processar.TransacaoComponentesFinalizar();	// Cancel
                }
                else if (ls_options[2].equals(lo_resposta_confirmacao))
                {
                	// Voltar clears both installment values, so the installments field starts
                	// over.
                	ParametersGet().in_parcelas_original = null;
                	ParametersGet().in_parcelas = null;
                	this.io_transaction_manager.io_wn_processar.ComponenteRetroceder(DalbeTorCampoTransacaoParcelas.class);
                }
                else
                {
                	// Accepting keeps the previous count in in_parcelas_original, takes the chosen
                	// option's count, and replaces the plan with a one-entry plan holding just
                	// that option.
                	ParametersGet().in_parcelas_original = ParametersGet().in_parcelas;
                	ParametersGet().in_parcelas = lo_opcao_selecionada.in_quantidade_parcela;
					DalbeTorTransacao.TransacaoCrediario lo_crediario = new DalbeTorTransacao.TransacaoCrediario();
					lo_crediario.io_informacao = new DalbeTorTransacao.TransacaoCrediario.Informacoes[1];
					lo_crediario.io_informacao[0] = lo_opcao_selecionada;
					ParametersGet().TransacaoCrediarioSet(lo_crediario);
            	} 
        	}  				
        }		
	}
	/**
	 * Reached from the NOVA SIMULAÇÃO entry and from a confirmed cancel; clearing the plan and
	 * count before going back makes the installments step simulate again.
	 */
	private void novaSimulacaoCrediario() {
		ParametersGet().TransacaoCrediarioSet(null);
		ParametersGet().in_parcelas = null;
		this.io_transaction_manager.io_wn_processar.ComponenteRetroceder(DalbeTorCampoTransacaoParcelas.class);
	}
	@Override
	protected Object FixedValueGet()
	{
		return null;
	}
}
