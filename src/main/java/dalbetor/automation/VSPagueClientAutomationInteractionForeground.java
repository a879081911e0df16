package dalbetor.automation;

import lib.comm.VeSComm;

import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.exception.DalbeTorClientException;

/**
 * Interacao com a aplicacao comercial por conexao com o client visivel: o pedido de transacao traz a janela do
 * client para a frente, onde o operador faz a coleta.
 */
public class VSPagueClientAutomationInteractionForeground
        extends VSPagueClientAutomationInteractionBackground {

    public VSPagueClientAutomationInteractionForeground(DalbeTorClientTransactionManager ao_transaction_manager, VeSComm ao_comm) throws Exception {
        super(ao_transaction_manager, ao_comm, null);
    }

    @Override
    protected void ServicoExecutar(DalbeTorClientToAutomation ao_automation) throws DalbeTorClientException {
        TransactionManagerGet().io_client.Visible(true);
        super.ServicoExecutar(ao_automation);
    }
}
