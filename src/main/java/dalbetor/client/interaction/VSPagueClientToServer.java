/*
 * Client-to-server link whose identification step fills in the terminal identity and restores the
 * last saved configuration. Its receive and thread factories return null, and nearly every other
 * override defers to the superclass. ServicoIdentificarEnviar sends the identify service and
 * stores establishment, store and terminal on the manager's client. It then installs working keys
 * when the reply carries them, loads the configuration file into the manager's datastore if none
 * is held yet, and reports status. ConfiguracaoCriar writes the same file that identification
 * later reads back.
 */
package dalbetor.client.interaction;

import java.io.Serializable;
import java.util.Observable;
import java.util.Observer;

import lib.VBIMain;
import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.comm.structure.VeSCommService;
import lib.file.VBIFile;
import lib.thread.VBIThread;
import lib.type.VeSInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.active.ActiveDataIntegration;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorException;
import dalbetor.structure.VSPagueFileLogGet;
import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorConfiguracaoPesquisar;
import dalbetor.structure.DalbeTorConfiguracaoTerminal;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorTransactionConsult;
import dalbetor.structure.DalbeTorUpdate;

@SuppressWarnings("restriction")
public class VSPagueClientToServer extends DalbeTorClientToServer implements Observer
{
   private static final Logger LOGGER = LoggerFactory.getLogger(VSPagueClientToServer.class);
   private VBIThread              io_thd_upgrade;

   public VSPagueClientToServer(final ActiveDataIntegration vSPagueClientMain, final String as_identified, final String[] as_xml)
   {
      super(vSPagueClientMain, as_identified, as_xml);
      // Registers itself for its own notifications; update has an empty body, so they change
      // nothing here.
      addObserver(this);
   }

   /** {@inheritDoc} */
   @Override
   public void update(final Observable ao_observable, final Object ao_object)
   {}


   /** {@inheritDoc} */
   @Override
   public void Connect() throws VeSComm.VeSCommAlreadyConnectedException, VeSComm.VeSCommException
   {

   }

   /** {@inheritDoc} */
   @Override
   protected Serializable ReceiveWait(final long an_time, final VeSCommService ao_service) throws Exception
   {
      // Gives null whatever the wait time or service, so no reply object comes back through this
      // path.
      return null;
   }

   /** {@inheritDoc} */
   @Override
   final Thread ThreadReceive() { return null; }

   /** {@inheritDoc} */
   @Override
   final Thread ThreadParametrosAtualizar() { return null; }

   
   /**
    * Writes the configuration to the path from NomeArquivoConfiguracaoCriar, which
    * ServicoIdentificarEnviar checks and deserializes when the manager holds no datastore.
    */
   protected void ConfiguracaoCriar(final DalbeTorConfiguracaoData ao_cfg_data) throws VBIFile.VBIFileFileNotFoundException,
                                                                      VBIFile.VBIFileInputOutputException
   {
       DalbeTorClientUtil.ConfigurationToFile(ManagerGet().io_client.NomeArquivoConfiguracaoCriar(), ao_cfg_data, true);
   }

   
   private final VBIThread ThreadApplicationUpgrade()
   {
      // Returns null rather than a thread, so there is no upgrade thread to start.
      return null;
   }
   /** {@inheritDoc} */
   @Override
   public void ServicoIdentificarEnviar() throws Exception
   {
       // Sends the connection identifier under the identify service with SERVICE_IDENTIFY_TIMEOUT,
       // and reads the reply as a String array after ArrayNullRemove.
       final String[] lo_identify = (String[]) VeSUtil.ArrayNullRemove(SendReceive(
        DalbeTorClientUtil.SERVICE_IDENTIFY,
        ConnectionIdentifierGet(),
        SERVICE_IDENTIFY_TIMEOUT ));

		// Positions 0, 1 and 2 hold establishment, store and terminal; a null reply or one with
		// fewer than three entries goes to the error with code 30002.
		if (lo_identify != null && lo_identify.length >= 3) {
			ManagerGet().io_client.setEstabelecimento(lo_identify[0]);
			ManagerGet().io_client.setLoja(lo_identify[1]);
			ManagerGet().io_client.setTerminal(lo_identify[2]);

			// Verifica os dados da configuração
			if (ManagerGet().io_client.getEstabelecimento() != null
					&& !ManagerGet().io_client.getEstabelecimento().isEmpty()
					&& ManagerGet().io_client.getLoja() != null
					&& !ManagerGet().io_client.getLoja().isEmpty()
					&& ManagerGet().io_client.getTerminal() != null
					&& !ManagerGet().io_client.getTerminal().isEmpty()) {

				// Informações pertinentes a segurança do Aplicativo (Terminal
				// Seguro) //
				if (lo_identify.length == 7) {
					// Keys are set only when the reply has exactly seven entries, and entry 6 is
					// passed second, ahead of entries 4 and 5; replies of three to six entries
					// skip this step.
					ManagerGet().io_client.configureWorkingKeys(
							VeSUtil.HexaToByte(lo_identify[3]),
							VeSUtil.HexaToByte(lo_identify[6]),
							VeSUtil.HexaToByte(lo_identify[4]),
							VeSUtil.HexaToByte(lo_identify[5]));
				}

				// Carrega no manager o objeto de configuração da última
				// ativacao em disco
				try {
					// Loads only when the file exists and no datastore is held, so a datastore
					// already built by an earlier call is kept as is.
					if (VBIFile.FileExists(ManagerGet().io_client
							.NomeArquivoConfiguracaoCriar())
							&& ManagerGet().io_datastore == null) {

						LOGGER.info("Carregando o arquivo de configura\u00e7\u00e3o do disco");

						// Stores the deserialized object in the inherited io_cfg_data before the
						// datastore is built from it.
						io_cfg_data = (DalbeTorConfiguracaoData) VBIFile.FileToObject(
										ManagerGet().io_client.NomeArquivoConfiguracaoCriar(),
										true);

						ManagerGet().io_datastore = createConfiguracaoPesquisar(io_cfg_data);
					}
				} catch (final Exception ex) {
					// Any failure while checking, reading or casting the file surfaces as a
					// DalbeTorClientException wrapping the cause.
					throw new DalbeTorClientException(ex);
				}
				// Runs once the identity is accepted, whether or not a file was loaded; null
				// selects the Boolean overload below.
				StatusUpdate(null);
			} else {
				// Reached when any of the three stored values is null or empty; the message names
				// this host and its hardware addresses joined by semicolons.
				throw new DalbeTorClientException( new StringBuilder("Terminal desconhecido (")
										.append(VBIMain.HOST_NAME)
										.append('/')
										.append(VeSUtil.ArrayToString(VBIMain.HOST_HARDWARE_ADDRESS, ";"))
										.append(").")
										.append("\n")
										.append("Registre-o no servidor primeiro.")
										.toString(), 30002);
			}
		} else {
			// Uses the same code 30002 as the unknown-terminal case, so the two cases differ only
			// in their message.
			throw new DalbeTorClientException( "Problemas na ativa\u00e7\u00e3o do V$PagueClient. Par\u00e2metros obrigat\u00f3rios n\u00e3o recebidos",
										30002);
		}
}
   
   /** {@inheritDoc} */
   @Override
   public void AutomacaoIniciar()
   {
      // This and each later override only call the superclass version with the same arguments and
      // add no behaviour of their own.
      super.AutomacaoIniciar();
   }

   /** {@inheritDoc} */
   @Override
   public boolean Connected()
   {
      return super.Connected();
   }

   /** {@inheritDoc} */
   @Override
   public boolean EmployeeAuthentication(final String as_user, final String as_password) throws Exception
   {
      return super.EmployeeAuthentication(as_user, as_password);
   }

  

   /** {@inheritDoc} */
   @Override
   public void LogGet(final VSPagueFileLogGet ao_file_log_get, final DalbeTorUpdate ao_update) throws DalbeTorClientException,
                                                                                                      VBIFile.VBIFileFileNotFoundException,
                                                                                                      VBIFile.VBIFileInputOutputException
   {
      super.LogGet(ao_file_log_get, ao_update);
   }
   
   
   
   @Override
   public void Start(final DalbeTorClientTransactionManager ao_transaction_manager) throws Exception
   {
      super.Start(ao_transaction_manager);
   }

   /** {@inheritDoc} */
   @Override
   public void StatusUpdate() throws DalbeTorException
   {
      super.StatusUpdate();
   }

   /** {@inheritDoc} */
   @Override
   public void StatusUpdate(final Boolean ab_active) throws DalbeTorClientException
   {
      // Target of the StatusUpdate(null) call in ServicoIdentificarEnviar, which passes a null
      // Boolean straight through.
      super.StatusUpdate(ab_active);
   }

   /** {@inheritDoc} */
   @Override
   public void Stop()
   {
      super.Stop();
   }

   /** {@inheritDoc} */
   @Override
   public Boolean isActive()
   {
      return super.isActive();
   }

   /** {@inheritDoc} */
   @Override
   public DalbeTorConfiguracaoTerminal TerminalConfiguracaoGet(final DalbeTorConfiguracaoPesquisar ao_configuracao)
   {
      return super.TerminalConfiguracaoGet(ao_configuracao);
   }

   /** {@inheritDoc} */
   @Override
   Thread ThreadGetLog()
   {
      // Keeps the inherited log thread, unlike ThreadReceive and ThreadParametrosAtualizar, which
      // return null here.
      return super.ThreadGetLog();
   }

   /** {@inheritDoc} */
   @Override
   public DalbeTorTransactionConsult TransacaoConsultar(final DalbeTorTransactionConsult ao_pending) throws Exception
   {
      return super.TransacaoConsultar(ao_pending);
   }

   /** {@inheritDoc} */
   @Override
   public boolean TransacaoPendenteConsultar(final Object[] ao_dados_transacao) throws Exception
   {
      return super.TransacaoPendenteConsultar(ao_dados_transacao);
   }

   /** {@inheritDoc} */
   @Override
   public DalbeTorTransacao TransactionReceive(final VeSInteger an_transaction_sequencial) throws DalbeTorException
   {
      return super.TransactionReceive(an_transaction_sequencial);
   }

   /** {@inheritDoc} */
   @Override
   public void TransactionSend(final DalbeTorTransacao ao_transaction) throws DalbeTorException
   {
      super.TransactionSend(ao_transaction);
   }

   /** {@inheritDoc} */
   @Override
   public DalbeTorTransacao TransactionSendReceive(final DalbeTorTransacao ao_transaction) throws Exception
   {
      return super.TransactionSendReceive(ao_transaction);
   }
}
