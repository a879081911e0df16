/*
 * Client-to-server link that sends activation requests carrying the terminal identity, parameter
 * version and layout, then hands the server's reply to ServicoAtivarProcessar. The one-argument
 * StatusUpdate does nothing, and the parameter and log thread factories give threads with empty
 * bodies. Configuration is loaded only while none is held, and a layout that differs from the
 * instance default forces activation.
 */
package dalbetor.client.interaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.VSPagueClientMainInstance;
import dalbetor.client.active.ActiveDataIntegration;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.structure.DalbeTorParametroInfo;

public class VSPagueClientToServerMain  extends DalbeTorClientToServer
{
	private static final Logger LOGGER =  LoggerFactory.getLogger(VSPagueClientToServerMain.class);

	private static final byte SYN = 0x16;
	public VSPagueClientToServerMain(final ActiveDataIntegration vSPagueClientMain, final String as_identifier, final String[] as_xml)
	{
		super(vSPagueClientMain, as_identifier, as_xml);

	}
	
	/**
	 * Empty, so a one-argument status update sends nothing; activation goes through the
	 * two-argument overload below.
	 */
	@Override
	public void StatusUpdate(Boolean ab_active) throws DalbeTorClientException {
	}
	
	@Override
    Thread ThreadParametrosAtualizar()
    {
       // Gives a new, unstarted thread whose run does nothing, so starting it returns at once.
       return new Thread( new Runnable(){public void run(){}});
    }


    
    @Override
	Thread ThreadGetLog() {
		return new Thread( new Runnable(){public void run(){}});
	}
	@Override
	public void loadConfiguracaoData() throws Exception {	
		// Skips the superclass load once io_cfg_data is set, so a configuration already in memory
		// is not read again.
		if(io_cfg_data == null){
			super.loadConfiguracaoData();
		}
	}
	
	
	@Override
	public boolean isAtivacaoProcessar() {
		// A differing cached layout forces activation: cached 2 with default 1 clears the
		// parameter version and returns true, while cached 2 with default 3 keeps it.
		if(io_cfg_data != null && io_cfg_data.getLayout() != VSPagueClientMainInstance.getDefaultLayoutConf().intValue()){
			if(VSPagueClientMainInstance.getDefaultLayoutConf().intValue() <= 1){
				io_cfg_data.io_cfg_terminal.is_parametros_versao = null;
			}
			return true;
		}
		
		return super.isAtivacaoProcessar();
	}
	
    @Override
    public final void StatusUpdate(final StatusUpdate statusUpdate, final Boolean ab_active) throws DalbeTorClientException
    {
        String params = null;
        
        // A full-configuration request, or no datastore, sends a null version; otherwise the
        // datastore's current parameter version goes out.
        if((statusUpdate != StatusUpdate.REQUEST_CONF_FULL) && (ManagerGet().io_datastore!=null)){
        	params = ManagerGet().io_datastore.ParametroVersionGet();
        }    
        final DalbeTorParametroInfo lo_params = new DalbeTorParametroInfo(ab_active,
							                                              ParameterInformationGet().is_computador_nome,
							                                              ParameterInformationGet().is_computador_endereco,
							                                              ParameterInformationGet().in_computador_porta,
							                                              ManagerGet().io_client.getEstabelecimento(),
							                                              ManagerGet().io_client.getLoja(),
							                                              ManagerGet().io_client.getTerminal(),
							                                              params ,
							                                              ParameterInformationGet().is_client_version,
							                                              ParameterInformationGet().is_cnpj_cpf); //Envia o CNPJ para o servidor 
        lo_params.setLayout(ParameterInformationGet().getLayout());
        try
        {
            // The controller is told the request kind before the call, so it has it even if the
            // send then fails.
            getStatusUpdateControler().statusUpdate(statusUpdate);
            final Object confBase = SendReceive( DalbeTorClientUtil.SERVICE_ACTIVE, lo_params, 30000);            
            ServicoAtivarProcessar(confBase);
        }
        catch(final Exception lo_exception)
        {
            // Any failure in notifying, sending or processing the reply is rethrown wrapped as
            // DalbeTorClientException.
            throw new DalbeTorClientException(lo_exception);
        }
     }

}
