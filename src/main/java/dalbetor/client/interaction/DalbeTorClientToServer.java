/*
 * Client side of the link to the server: each request is wrapped with the identifier, host name
 * and MAC in a VeSCommServiceExecuting, serialized by mountCommandExecuting and sent over HTTP
 * through ServerIntegrationProtocol. Exception objects that come back are turned into client
 * exceptions with numeric codes. On that path it identifies the terminal, applies activation and
 * configuration, sends transactions and matches their replies, sets up the channel to the
 * commercial automation, uploads logs and downloads a new client version. Most methods read the
 * transaction manager, the parameter information and the loaded configuration, so the manager must
 * be set and ConnectionIdentifierSet called before them.
 */
package dalbetor.client.interaction;

import image.VBIImage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import lib.VBIMain;
import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.comm.structure.VBICommWebsocketConfiguration;
import lib.comm.structure.VeSCommService;
import lib.comm.structure.VeSCommServiceExecuted;
import lib.comm.structure.VeSCommServiceExecuting;
import lib.comm.structure.VeSCommSocketConfiguration;
import lib.file.VBIFile;
import lib.graphic.window.VBIWindow;
import lib.graphic.window.VBIWindowApplicationUpdate;
import lib.security.VBISecurity;
import lib.thread.VBIThread;
import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.type.VeSString;
import lib.version.VBIVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.automation.VSPagueClientAutomationInteractionBackground;
import dalbetor.automation.VSPagueClientAutomationInteractionDriver;
import dalbetor.automation.VSPagueClientAutomationInteractionForeground;
import dalbetor.automation.DalbeTorClientAutomationInteraction;
import dalbetor.automation.DalbeTorClientAutomationInteractionFile;
import dalbetor.client.VSPagueClientMain;
import dalbetor.client.VSPagueClientMainInstance;
import dalbetor.client.active.ActiveDataIntegration;
import dalbetor.client.active.ActiveDataIntegrationUtil;
import dalbetor.client.device.BaixaTecnica;
import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.graphic.ClientTrayIcon;
import dalbetor.client.graphic.IVSPagueClient;
import dalbetor.client.graphic.VSPagueClient;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.lib.comm.VSPagueClientCommAplicacaoComercial;
import dalbetor.client.lib.graphic.window.ServerWindowProcess;
import dalbetor.client.util.BaixaTecnicaUtil;
import dalbetor.common.ClientMensagem;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.common.DalbeTorUtil;
import dalbetor.common.comm.VeSCommClient;
import dalbetor.common.type.DalbeTorMessageOld;
import dalbetor.exception.ClientDisconnectedServer;
import dalbetor.exception.VSPagueClientException;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorException;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.exception.DalbeTorServerException;
import dalbetor.infrastucture.ServerIntegrationProtocol;
import dalbetor.structure.VSPagueConfiguracaoChavesCriptograficas;
import dalbetor.structure.VSPagueConfiguracaoClient;
import dalbetor.structure.VSPagueFileLogGet;
import dalbetor.structure.DalbeTorActivate;
import dalbetor.structure.DalbeTorAuthenticate;
import dalbetor.structure.DalbeTorConfiguracaoClient;
import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorConfiguracaoEstabelecimento;
import dalbetor.structure.DalbeTorConfiguracaoParametro;
import dalbetor.structure.DalbeTorConfiguracaoPesquisar;
import dalbetor.structure.DalbeTorConfiguracaoTerminal;
import dalbetor.structure.DalbeTorOSConsult;
import dalbetor.structure.DalbeTorParametroComunicacao;
import dalbetor.structure.DalbeTorParametroInfo;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorTransacaoKeyword;
import dalbetor.structure.DalbeTorTransactionConsult;
import dalbetor.structure.DalbeTorUpdate;
import dalbetor.structure.DalbeTorValorLojaRedeConfiguracao;

/**
 * Overrides the request paths of VeSCommClient (SendReceive, TransactionSend,
 * TransactionSendReceive), so every service, transactions included, goes through
 * mountCommandExecuting and sendReceiveHttp.
 */
public class DalbeTorClientToServer extends VeSCommClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorClientToServer.class);
	
	/**
	 * Static and rewritten by every constructor with the simple name of the runtime class, so
	 * after several instances have been built it holds the name of the last one.
	 */
	static String CLASS_NAME;

	/**
	 * Terminal identity sent with identification and activation: host name, MAC list, port, store
	 * codes, parameter version and layout. ConnectionIdentifierSet replaces it as a whole; until
	 * then Send, StatusUpdate and ConnectionIdentifierGet dereference null.
	 */
	private DalbeTorParametroInfo io_parametro_information;
	/**
	 * Gives access to the client, the configuration datastore and the current transaction. It is
	 * set by Start, starConfigurationToServer or setManager, and almost every method dereferences
	 * it, so one of those must run first.
	 */
	private DalbeTorClientTransactionManager io_transaction_manager;
	/**
	 * Current channel to the commercial automation. AutomacaoIniciar finalizes the old one before
	 * replacing it; while it is null, getAutomationInteraction falls back to the client's own
	 * transaction interaction.
	 */
	public DalbeTorClientAutomationInteraction io_client_automation_interaction;
	/**
	 * Last activation state. Its ib_active flag decides whether preparaTransacao lets a
	 * transaction out. ServicoAtivarProcessar, initAutomation and loadInteractionOffline replace
	 * it.
	 */
	DalbeTorActivate io_activate;
	
	Map<String, CompletableFuture<Object>> requestsEmExecucao = new ConcurrentHashMap<>();

	/**
	 * Parsed communication settings. AutomacaoConfigurar compares their XML with the previous
	 * value to decide whether the global display flags must be reapplied.
	 */
	DalbeTorParametroComunicacao io_parametro_cfg;
	/**
	 * Configuration loaded from disk or merged from an activation; null until then.
	 * configuraTransacao overwrites its parameter arrays for each transaction, so afterwards it
	 * reflects the operation configured last.
	 */
	DalbeTorConfiguracaoData io_cfg_data;

	/**
	 * Ports already set up by AutomacaoIniciar for modes 2, 3 and 6. Entries are only ever added
	 * here, so a port that is already listed is not set up again on later starts.
	 */
	private final List<VeSInteger> io_arl_socket = new ArrayList<VeSInteger>();
	
	private static final String SERIAL_VERSION_ERROR = "serialVersion";
	/**
	 * Timeouts are in milliseconds. Identification waits 10 s; this constant is package-visible
	 * and is also used by carregarChavesCriptograficas.
	 */
	static final int SERVICE_IDENTIFY_TIMEOUT = 10000;
	/**
	 * 30 s. Also used for the activation request in StatusUpdate and statusUpdateDriver.
	 */
	private static final int SERVICE_AUTHENTICATION_TIMEOUT = 30000;
	/**
	 * 180 s. Also used for each chunk request in UpdateProcess.
	 */
	private static final int SERVICE_OS_CONSULT_TIMEOUT = 180000;
	private static final int SERVICE_TRANSACTION_CONSULT_TIMEOUT = 30000;
	private static final int SERVICE_PENDING_CONSULT_UPDATE_TIMEOUT = 30000;
	private static final int SERVICE_PASSWORD_CHANGE_TIMEOUT = 30000;
	
	private boolean ativacaoProcessar;
	
	/**
	 * Receives the stage of configuration handling (PROCESSING_CONF, PROCESSED_CONF, NOT_CONF,
	 * ERROR_PROCESSED_CONF and the stage passed to StatusUpdate). It is also passed to
	 * UnmountServiceActivate.unmount and is exposed by getStatusUpdateControler.
	 */
	private final IUpdateConfiguration statusUpdateControler;
	
	public DalbeTorClientToServer(ActiveDataIntegration activeDataIntegration,
								  String as_identifier, String[] as_xml) {
		super(as_identifier, as_xml);
		CLASS_NAME = this.getClass().getSimpleName();
		this.statusUpdateControler = new StatusUpdateControler();
		// Instances of VSPagueClientToServerMain start with an active activation that carries the
		// application version. All other instances start with an empty activation and, when
		// integration data is given, set their identity at once.
		if (!(this instanceof VSPagueClientToServerMain)) {
			io_activate = new DalbeTorActivate();
			if (activeDataIntegration != null) {
				// The MAC list first comes from getMacAdressList; when the integration data names
				// a host MAC, it is replaced by a one-element array holding only that MAC.
				String[] listMacAddress = DalbeTorClient.getMacAdressList(activeDataIntegration.getHostMac()).toArray(new String[] {});
				if (activeDataIntegration.getHostMac() != null) {
					listMacAddress = new String[] { activeDataIntegration.getHostMac() };
				}
				// The identifier string is parsed as the port, and a null identifier gives a null
				// port. The establishment, store, terminal and identifier from the integration
				// data fill the rest, and the last argument lands in the as_cnpj_cpf slot.
				ConnectionIdentifierSet(IdentifierGet(), VBIMain.HOST_NAME, listMacAddress,
						as_identifier != null ? new VeSInteger(as_identifier) : null, activeDataIntegration.getEstabelecimento(),
						activeDataIntegration.getLoja(), activeDataIntegration.getTerminal(), activeDataIntegration.getIdentificador());
			}
		} else {
			io_activate = new DalbeTorActivate(null, true, VBIMain.ApplicationVersionGet().toString());
		}
	}
	
	/**
	 * Stores the manager. When a tray icon exists and is supported, and the client arguments carry
	 * a port, the port is appended to the tooltip: the last character is dropped and ",port)" is
	 * added. For example, "Client (host)" with port 2500 becomes "Client (host,2500)". The tooltip
	 * must not be empty, or substring(0, -1) throws.
	 */
	public void starConfigurationToServer(DalbeTorClientTransactionManager ao_transaction_manager) {
		io_transaction_manager = ao_transaction_manager;
		
		if(ClientTrayIcon.getTrayIcon()!=null && ClientTrayIcon.getTrayIcon().TrayIconSupported()) {
			if(io_transaction_manager.io_client.ArgumentsClientGet().ApplicationPortGet() != null) {
				String ls_tip_message = ClientTrayIcon.getTrayIcon().ToolTipGet();
				ClientTrayIcon.getTrayIcon().ToolTipSet(ls_tip_message.substring(0, ls_tip_message.length() - 1) + "," + io_transaction_manager.io_client.ArgumentsClientGet().ApplicationPortGet() + ")");
			}
		}
	}

	/**
	 * Performs the same steps as starConfigurationToServer: it stores the manager and extends the
	 * tray tooltip with the application port.
	 */
	public void Start(DalbeTorClientTransactionManager ao_transaction_manager) throws Exception {

		io_transaction_manager = ao_transaction_manager;

		if(ClientTrayIcon.getTrayIcon()!=null && ClientTrayIcon.getTrayIcon().TrayIconSupported()) {
			if(io_transaction_manager.io_client.ArgumentsClientGet().ApplicationPortGet() != null) {
				String ls_tip_message = ClientTrayIcon.getTrayIcon().ToolTipGet();
				ClientTrayIcon.getTrayIcon().ToolTipSet(ls_tip_message.substring(0, ls_tip_message.length() - 1) + "," + io_transaction_manager.io_client.ArgumentsClientGet().ApplicationPortGet() + ")");
			}
		}
	}

	public final DalbeTorClientTransactionManager ManagerGet() {
		return io_transaction_manager;
	}

	/**
	 * Request whose reply is discarded. The identity comes from the parameter information (host
	 * name and first MAC, so the MAC array must not be empty), and the wait is 5 s, that is 5000
	 * ms. Any failure, including the coded exceptions from sendReceiveHttp, is wrapped once more
	 * in DalbeTorClientException.
	 */
	public void Send(VeSCommService ao_service, Serializable ao_object) throws DalbeTorClientException {
		String host = this.ParameterInformationGet().is_computador_nome;
		String mac = this.ParameterInformationGet().is_computador_endereco[0];
		VeSCommServiceExecuting serviceExecuting = new VeSCommServiceExecuting(new String[] { IdentifierGet() }, host, mac, ao_service, ao_object);

		try {
			byte[] bytes = this.mountCommandExecuting(serviceExecuting);
			this.sendReceiveHttp(this.io_transaction_manager.io_client, Math.toIntExact(TimeUnit.SECONDS.toMillis(5L)), bytes);
		} catch (Exception ex) {
			throw new DalbeTorClientException(ex);
		}
	}

	/**
	 * Unlike Send, this uses the local HOST_NAME as host and takes the MAC from the active
	 * integration data, or null when there is none. It returns the reply as mapped by
	 * sendReceiveHttp, so failures arrive as exceptions with code 30001, 30006 or 30007.
	 */
	@Override
	protected Object SendReceive(VeSCommService veSCommService, Serializable objectSend, int timeoutService) throws Exception {
		String host = VBIMain.HOST_NAME;
		ActiveDataIntegration activeDataIntegration = ActiveDataIntegrationUtil.get();
		String mac = Objects.nonNull(activeDataIntegration) ? activeDataIntegration.getHostMac() : null;
		VeSCommServiceExecuting serviceExecuting = new VeSCommServiceExecuting(new String[] { IdentifierGet() }, host, mac, veSCommService, objectSend);
		byte[] bytes = this.mountCommandExecuting(serviceExecuting);
		return this.sendReceiveHttp(this.io_transaction_manager.io_client, timeoutService, bytes);
	}

	/**
	 * Waits for a reply of the given type through transactionReceiveWait; a null reply returns
	 * null. Otherwise the keyword string is decoded, the log entry with the same leg and client
	 * sequence is removed, and the new one is recorded, so the log keeps one entry for that pair.
	 */
	public final DalbeTorTransacao transactionReceiveDigitalConsultar(String tipoTransacao, VeSCommService ao_service, int an_timeout) throws Exception {
		Object lo_receive = this.transactionReceiveWait(tipoTransacao, an_timeout, ao_service);
		DalbeTorTransacao lo_transacao = null;

		if (lo_receive != null) {
			lo_transacao = (new DalbeTorTransacaoKeyword((String)lo_receive)).toTransaction();
			int ln_transacao_pendente = 0;
			io_transaction_manager.io_client.LogGet().removeTransaction(lo_transacao.in_perna, lo_transacao.in_sequencial_client);
			io_transaction_manager.io_client.LogGet().LogRecorder(lo_transacao);

			// For each pending code, the stored log status is looked up. A status that is found
			// sets that leg to 3; a missing one leaves the leg null. For example, codes {A, B}
			// with only A logged give legs {3, null} and responses {status of A, null}.
			if (lo_transacao.in_transacao_pendente_dalbetor_codigo != null && (ln_transacao_pendente = lo_transacao.in_transacao_pendente_dalbetor_codigo.length) > 0) {
				lo_transacao.in_transacao_pendente_perna = new VeSInteger[ln_transacao_pendente];
				lo_transacao.is_transacao_pendente_transacao_resposta = new String[ln_transacao_pendente];

				for (int ln_indice = 0; ln_indice < ln_transacao_pendente; ++ln_indice) {
					lo_transacao.is_transacao_pendente_transacao_resposta[ln_indice] = io_transaction_manager.io_client.LogGet().LogStatusGet(lo_transacao.in_transacao_pendente_dalbetor_codigo[ln_indice]);
					lo_transacao.in_transacao_pendente_perna[ln_indice] = lo_transacao.is_transacao_pendente_transacao_resposta[ln_indice] == null ? null : new VeSInteger(3L);
				}

				return lo_transacao;
			}
		}

		return lo_transacao;
	}

	/**
	 * Identifies with the 10 s timeout. A file input/output error raised while the configuration
	 * loads deletes the configuration file; all other errors propagate to the caller.
	 */
	public void ServicoIdentificarEnviar() throws Exception {
		try {
			this.ServicoIdentificarEnviar(SERVICE_IDENTIFY_TIMEOUT);
		} catch (VBIFile.VBIFileInputOutputException ex) {
			LOGGER.info(new StringBuilder("Deletando o arquivo ").append(this.io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar()).append(" para solicitar um novo: ")
					.append(VeSException.MessageGet(ex)).toString());
			VBIFile.FileDelete(io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar());
		}
	}

	/**
	 * Reuses the identify service only to refresh the working keys. Reply entries 3 to 6 hold them
	 * in hexadecimal and are passed to configureWorkingKeys in the order 3, 6, 4, 5. A reply with
	 * fewer than seven entries after null removal throws.
	 */
	public void carregarChavesCriptograficas() throws Exception {

		String[] lo_identify = (String[]) VeSUtil.ArrayNullRemove(SendReceive(DalbeTorClientUtil.SERVICE_IDENTIFY, ConnectionIdentifierGet(), DalbeTorClientToServer.SERVICE_IDENTIFY_TIMEOUT));
		if (lo_identify.length >= 7) {
			ManagerGet().io_client.configureWorkingKeys(VeSUtil.HexaToByte(lo_identify[3]), VeSUtil.HexaToByte(lo_identify[6]), VeSUtil.HexaToByte(lo_identify[4]), VeSUtil.HexaToByte(lo_identify[5]));
		} else {
			throw new VSPagueClientException("N\u00e3o foi possivel carregar as chaves criptograficas");
		}
	}

	/**
	 * Asks the server who this terminal is. Reply entries 0 to 2 are establishment, store and
	 * terminal, 3 to 6 are working keys, and 7 is an optional layout. The codes are stored and the
	 * client is marked identified before the emptiness check, so an unknown terminal still leaves
	 * its empty codes set.
	 */
	public String[] ServicoIdentificarEnviar(int an_timeout) throws Exception {

		String[] lo_identify = (String[]) VeSUtil.ArrayNullRemove(SendReceive(DalbeTorClientUtil.SERVICE_IDENTIFY, ConnectionIdentifierGet(), an_timeout));
		// A short reply becomes three empty codes, which the check below then rejects with code
		// 30002.
		if (lo_identify.length < 3) lo_identify = new String[] { "", "", "" };
		io_transaction_manager.io_client.validateActiveDataIntegration(lo_identify[0], lo_identify[1], lo_identify[2]);
		io_transaction_manager.io_client.setEstabelecimento(lo_identify[0]);
		io_transaction_manager.io_client.setLoja(lo_identify[1]);
		io_transaction_manager.io_client.setTerminal(lo_identify[2]);
		io_transaction_manager.io_client.clientIdentificado();

		// After the padding above the length test always holds, so the real gate is that all three
		// codes are non-empty.
		if (lo_identify.length >= 3 && !io_transaction_manager.io_client.getEstabelecimento().isEmpty() && !io_transaction_manager.io_client.getLoja().isEmpty() && !io_transaction_manager.io_client.getTerminal().isEmpty()) {
			try {
				// the server layout, when sent, comes after the working keys
				if (lo_identify.length >= 8 && lo_identify[7] != null && !lo_identify[7].isEmpty()) {
					// A non-numeric layout makes parseInt throw. The outer catch then treats it
					// like any other unexpected error, which renames the configuration file.
					int layoutServer = Integer.parseInt(lo_identify[7]);
					if (io_parametro_information.getLayout() != layoutServer) {
						this.io_parametro_information.setLayout(layoutServer);
					}
				}

				// Uses the same key order as carregarChavesCriptograficas.
				if (lo_identify.length >= 7) {
					ManagerGet().io_client.configureWorkingKeys(VeSUtil.HexaToByte(lo_identify[3]), VeSUtil.HexaToByte(lo_identify[6]), VeSUtil.HexaToByte(lo_identify[4]), VeSUtil.HexaToByte(lo_identify[5]));
				}

				// A missing configuration file is tolerated here, so identification still
				// completes without a local file. The external name is set only when loading
				// succeeded.
				try {
					this.arquivosConfiguracaoCarregar();
					io_transaction_manager.io_client.configureApplicationExternalName(io_transaction_manager.io_datastore.ConfiguracaoDataGet().is_cfg_estabelecimento);
				} catch (Exception ex) {
					if (!(ex instanceof VBIFile.VBIFileFileNotFoundException)) {
						throw ex;
					}
				}

			} catch (Exception ex) {
				// Errors are sorted into three groups. A missing file or an unknown class only
				// shows an error window. A file input/output error is rethrown to the no-argument
				// overload, which deletes the file. Anything else renames the configuration to
				// name.corrupted(yyyyMMddHHmmss), so the next load does not find it under its
				// usual name.
				if (!(ex instanceof VBIFile.VBIFileFileNotFoundException) && !(ex instanceof ClassNotFoundException)) {
					if (!(ex instanceof VBIFile.VBIFileInputOutputException)) {
						VBIFile.FileRename("", io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar(), (new StringBuilder(String.valueOf(io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar())))
						.append(".corrupted(").append((new VBIDatetime()).toString("yyyyMMddHHmmss")).append(")").toString());
					} else {
						throw ex;
					}
				} else {
					io_transaction_manager.io_client.new V$PagueClientWindowException(ex);
				}
			} 

			// Only a reply with more than ten entries is handed back, whole, to the caller; a
			// shorter reply gives null.
			String[] ls_dados_loja = lo_identify.length > 10 ? lo_identify : null;
			return ls_dados_loja;

		} else {
			// Raised with code 30002, with the host name and the semicolon-separated address list
			// in the message.
			throw new DalbeTorClientException((new StringBuilder("Terminal desconhecido (")).append(DalbeTorClientToServer.this.io_parametro_information.is_computador_nome).append('/').append(VeSUtil.ArrayToString(this.io_parametro_information.is_computador_endereco, ";")).append(").")
					.append("\n").append("Registre-o no servidor primeiro.").toString(), 30002);
		}
	}

	/**
	 * Loads the configuration, then the saved transaction-resolution state from the log file. A
	 * missing log file ends the method quietly. Any other file error is logged and ignored, which
	 * leaves the previous state in place. Errors from loadConfiguracaoData propagate.
	 */
	public void arquivosConfiguracaoCarregar() throws Exception {

		this.loadConfiguracaoData();

		try {
			io_transaction_manager.io_client.LogGet().TransactionResolveSet((DalbeTorUtil.TransactionResolve)VBIFile.FileToObject(io_transaction_manager.io_client.NomeArquivoLogCriar(), true));
		} catch (VBIFile.VBIFileException e) {
			if (e instanceof VBIFile.VBIFileFileNotFoundException) {
				return;
			} else {
				LOGGER.error("arquivo de .log corrompido, nao foi possivel carregar", e);
			}
		}
	}

	/**
	 * Skipped while a transaction is in progress, so this method does not swap the datastore under
	 * a running transaction.
	 */
	public void loadConfiguracaoData() throws Exception {
		if (io_transaction_manager.TransactionGet() == null) {

			LOGGER.debug(new StringBuilder("iniciando carregamento de .conf em mem\u00f3ria(").append(io_transaction_manager.io_client.getClientId()).append("): ")
					.append(io_transaction_manager.io_client.getEstabelecimento()).append("\\")
					.append(io_transaction_manager.io_client.getLoja()).append("\\")
					.append(io_transaction_manager.io_client.getTerminal()).toString());

			// Reads the serialized configuration. A missing or unreadable file throws here, before
			// io_cfg_data or the datastore change.
			this.io_cfg_data = (DalbeTorConfiguracaoData) VBIFile.FileToObject(io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar(), false);

			// Layouts up to CONFIGURACAO_PARCIAL go through UnmountServiceActivate.toReplaceLayout
			// together with the file name. A file marked CONFIGURACAO_SERVER gets the default
			// layout in memory only, and other layouts stay as they are.
			if(io_cfg_data.getLayout() <= DalbeTorClientUtil.LAYOUT_CONF.CONFIGURACAO_PARCIAL.layout()) {
				UnmountServiceActivate.toReplaceLayout(this.io_cfg_data, io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar());
			} else if (io_cfg_data.getLayout() == DalbeTorClientUtil.LAYOUT_CONF.CONFIGURACAO_SERVER.layout()) {
				io_cfg_data.setLayout(DalbeTorClientUtil.LAYOUT_CONF.layoutDefault().layout());
			}

			LOGGER.debug(new StringBuilder(".conf carregado(").append(io_transaction_manager.io_client.getClientId()).append("): ")
					.append(io_transaction_manager.io_client.getEstabelecimento()).append("\\")
					.append(io_transaction_manager.io_client.getLoja()).append("\\")
					.append(io_transaction_manager.io_client.getTerminal()).toString());
			// Builds the lookup datastore for the layout. It then derives the document number by
			// stripping everything but letters and digits, so "12.345/67-8" becomes "12345678",
			// and checks the terminal codes in the file against the integration data.
			io_transaction_manager.io_datastore = this.createConfiguracaoPesquisar(this.io_cfg_data);
			DalbeTorConfiguracaoTerminal configuracaoTerminal = io_transaction_manager.io_datastore.getConfiguracaoTerminal();
			io_transaction_manager.io_client.setDocumento(this.io_cfg_data.io_cfg_loja.getCnpjCpf().replaceAll("[^0-9A-Za-z]", ""));
			io_transaction_manager.io_client.validateActiveDataIntegration(configuracaoTerminal.is_estabelecimento, configuracaoTerminal.is_loja, configuracaoTerminal.is_terminal);
			LOGGER.info("{} iniciando {}-{}-{}", io_transaction_manager.io_client.getClientId(), io_transaction_manager.io_client.getEstabelecimento(), io_transaction_manager.io_client.getLoja(), io_transaction_manager.io_client.getTerminal());
		} else {
			LOGGER.warn("transacao em andamento, nao carregou .conf");
		}
	}

	/**
	 * Layout 1 or lower gets DalbeTorConfiguracaoClient, and any higher layout gets
	 * VSPagueConfiguracaoClient. configuraTransacao uses the same choice when it rebuilds the
	 * datastore.
	 */
	protected DalbeTorConfiguracaoClient createConfiguracaoPesquisar(DalbeTorConfiguracaoData dalbeTorConfiguracaoData) throws DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException {
		if (dalbeTorConfiguracaoData.getLayout() <= 1) {
			return new DalbeTorConfiguracaoClient(dalbeTorConfiguracaoData);
		} else {
			return new VSPagueConfiguracaoClient(dalbeTorConfiguracaoData);
		}
	}

	Thread ThreadReceive() {
		return null;
	}

	Thread ThreadParametrosAtualizar() {
		return null;
	}

	/**
	 * Handles the activation reply. A DalbeTorActivate is stored, its server version is compared
	 * by major number (a positive result of the local MajorCompare aborts as incompatible), and
	 * its configuration is applied. Any other reply sends the activation request again through
	 * StatusUpdate, and this repeats until an activation object arrives or an exception ends it.
	 */
	public final void ServicoAtivarProcessar(Object ao_activate) throws DalbeTorClientException {
		if (ao_activate instanceof DalbeTorActivate) {
			DalbeTorActivate lo_activate = (DalbeTorActivate) ao_activate;
			this.io_activate = lo_activate;
			LOGGER.info((new StringBuilder("Terminal ")).append(this.io_activate.ib_active ? "ativado" : "desativado").toString());
			if (lo_activate.is_application_version != null) {
				LOGGER.info((new StringBuilder("Vers\u00e3o do V$PagueServer: ")).append(lo_activate.is_application_version).toString());
				if (DalbeTorClient.ApplicationVersionGet().MajorCompare(new VBIVersion(lo_activate.is_application_version)) > 0) {
					throw new DalbeTorClientException((new StringBuilder("Vers\u00e3o incompat\u00edvel (V$PagueServer ")).append(lo_activate.is_application_version).append(" e ").append(DalbeTorClient.ApplicationNameGet())
							.append(" ").append(DalbeTorClient.ApplicationVersionGet()).append(")").toString());
				}
			}
			
			// setConf can swallow its own errors and leave the configuration null; that case is
			// caught here and reported as ERROR_PROCESSED_CONF.
			setConf(lo_activate);
			if(this.io_cfg_data == null ) {
				statusUpdateControler.statusUpdate(StatusUpdate.ERROR_PROCESSED_CONF);
				throw new DalbeTorClientException("N\u00e3o foi possivel carregar o terminal, tente novamente.");
			}
		} else {
			this.StatusUpdate(this.isActive());
		}
	}

	/**
	 * Applies the configuration carried by an activation or, when none came, keeps the local one.
	 * Both branches clear the persisted download-configuration flag. Afterwards the parameter
	 * version is copied from the datastore and the tray icon is shown or hidden.
	 */
	private void setConf(DalbeTorActivate activate) {
		if (activate.io_cfg_data != null) {
			statusUpdateControler.statusUpdate(StatusUpdate.PROCESSING_CONF);
			LOGGER.info("Novo arquivo de configura\u00e7\u00e3o recebido: {}", io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar());
			io_transaction_manager.io_client.ib_servico_consultar = true;
			try {
				// The received terminal must pass isValidateEstabelecimentoLojaTerminal. Otherwise
				// the exception below sends it through the corruption handling.
				if (this.ManagerGet().io_client.isValidateEstabelecimentoLojaTerminal(activate.io_cfg_data.io_cfg_terminal)) {

					// For layouts above 1 with a configuration already in memory, the copy on disk
					// is read again first and used as the base for the merge.
					if(activate.io_cfg_data.getLayout() > 1 && this.io_cfg_data != null) {
						try {
							this.io_cfg_data = (DalbeTorConfiguracaoData) VBIFile.FileToObject(io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar(), false);
						}catch (Exception e) {
							// keeps the configuration already in memory
						}
					}
					// Merges the activation into the base configuration according to its layout,
					// then hands the result to the manager as the transaction datastore.
					this.io_cfg_data = UnmountServiceActivate.unmount(this.io_cfg_data, activate, activate.io_cfg_data.getLayout(), io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar(), this.statusUpdateControler);
					io_transaction_manager.initDataStoreTransaction(this.io_cfg_data);

					statusUpdateControler.statusUpdate(StatusUpdate.PROCESSED_CONF);

				} else {
					throw new Exception("Configuracao recebida inv\u00e1lida, contacte o suporte.");
				}
			} catch (Exception ex) { 

				// On any failure an error window is shown, the file is renamed to
				// name.activate_corrupted(yyyyMMddHHmmss), and the method returns early. The flag
				// clearing, version copy and tray update below are therefore skipped.
				io_transaction_manager.io_client.new V$PagueClientWindowException((new StringBuilder("N\u00e3o foi poss\u00edvel gravar o arquivo de configura\u00e7\u00e3o: ")).append(VeSException.MessageGet(ex)).toString(), ex);
				LOGGER.warn("{}: {}", io_transaction_manager.getTransactionId(), "Arquivo de configura\u00e7\u00e3o corrompido. Renomeando ....");
				VBIFile.FileRename("", io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar(), (new StringBuilder(String.valueOf(io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar())))
						.append(".activate_corrupted(").append((new VBIDatetime()).toString("yyyyMMddHHmmss")).append(")").toString());
				return;
			}

			// The flag that configuraTransacao sets when the server asks for a new configuration
			// is cleared now that one has arrived, and it is saved. File errors while saving are
			// ignored, so the in-memory state stays cleared even if the disk copy does not.
			DalbeTorUtil.TransactionResolve transactionResolve = io_transaction_manager.io_client.LogGet().TransactionResolveGet();
			if (transactionResolve.getBaixarConf()) {
				transactionResolve.setBaixarConf(false);
				LOGGER.info("realizado download de arquivo .conf, desmarcando indicacao.");
				io_transaction_manager.io_client.LogGet().TransactionResolveSet(transactionResolve);
				try {
					io_transaction_manager.io_client.LogGet().saveLogDisk(transactionResolve);
				} catch (VBIFile.VBIFileFileNotFoundException | VBIFile.VBIFileInputOutputException e) {
				}
			}

			if(io_transaction_manager.io_datastore.ConfiguracaoDataGet().is_cfg_estabelecimento != null) {
				io_transaction_manager.io_client.configureApplicationExternalName(io_transaction_manager.io_datastore.ConfiguracaoDataGet().is_cfg_estabelecimento);
			}
		} else {
			statusUpdateControler.statusUpdate(StatusUpdate.NOT_CONF);
			// When the parameter layout is 2 or more but the stored configuration has layout 1 or
			// lower, the stored file is converted. File errors here become unchecked exceptions.
			if(io_parametro_information.getLayout() >= 2 && io_cfg_data != null && io_cfg_data.getLayout() <= 1) {
				try {
					UnmountServiceActivate.toReplaceLayout(this.io_cfg_data, io_transaction_manager.io_client.NomeArquivoConfiguracaoCriar());
				} catch (VBIFile.VBIFileFileNotFoundException e) {
					throw new RuntimeException(e);
				} catch (VBIFile.VBIFileInputOutputException e) {
					throw new RuntimeException(e);
				}
			}

			DalbeTorUtil.TransactionResolve transactionResolve = io_transaction_manager.io_client.LogGet().TransactionResolveGet();
			if (transactionResolve.getBaixarConf()) {
				transactionResolve.setBaixarConf(false);
				LOGGER.info("desmarcando indicacao de baixar .conf.");
				io_transaction_manager.io_client.LogGet().TransactionResolveSet(transactionResolve);
				try {
					io_transaction_manager.io_client.LogGet().saveLogDisk(transactionResolve);
				} catch (VBIFile.VBIFileFileNotFoundException | VBIFile.VBIFileInputOutputException e) {
				}
			}
		}

		// Null when no datastore exists yet.
		io_parametro_information.is_parametro_versao = io_transaction_manager.DatastoreGet() !=null ? io_transaction_manager.DatastoreGet().ParametroVersionGet(): null;

		LOGGER.info("Versao do arquivo de configuracao: {}",io_parametro_information.is_parametro_versao);

		// The tray icon is removed only when the establishment XML explicitly sets
		// ib_trayicon_exibir to false. A null flag, or an XML that fails to parse, leaves the icon
		// shown.
		if (this.io_cfg_data != null && ClientTrayIcon.getTrayIcon() != null) {
			DalbeTorConfiguracaoEstabelecimento lo_xml_estabelecimento = null;
			try {
				lo_xml_estabelecimento = new DalbeTorConfiguracaoEstabelecimento(io_cfg_data.is_cfg_estabelecimento);
			} catch (Exception ex) {
				LOGGER.error("N\u00e3o foi possivel abrir o Xml de configura\u00e7\u00e3o do Estabelecimento", ex);
			}

			if (lo_xml_estabelecimento != null && lo_xml_estabelecimento.ib_trayicon_exibir != null && !lo_xml_estabelecimento.ib_trayicon_exibir) {
				ClientTrayIcon.getTrayIcon().RemoveTray();
			} else {
				ClientTrayIcon.getTrayIcon().AddTray();
			}
		}
	}

	Thread ThreadGetLog() {

		return null;
	}

	/**
	 * Builds a digital-consult transaction that copies identity, sequences, NSU, network and
	 * timeout from the original and sets the given response. It is sent through
	 * TransactionSendReceive, so the same encryption, timeout and logging rules apply.
	 */
	public DalbeTorTransacao consultarDigitalPagar(DalbeTorTransacao dalbeTorTransacao, String resposta) throws Exception {
		DalbeTorTransacao transacaoConsulta = new DalbeTorTransacao(DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_CONSULTAR);

		transacaoConsulta.is_estabelecimento = dalbeTorTransacao.is_estabelecimento;
		transacaoConsulta.is_loja = dalbeTorTransacao.is_loja;
		transacaoConsulta.is_terminal = dalbeTorTransacao.is_terminal;

		transacaoConsulta.in_sequencial = dalbeTorTransacao.in_sequencial;
		transacaoConsulta.in_nsu = dalbeTorTransacao.in_nsu;
		transacaoConsulta.is_rede = dalbeTorTransacao.is_rede;
		transacaoConsulta.is_rede_versao = dalbeTorTransacao.is_rede_versao;
		transacaoConsulta.io_parametros_info = dalbeTorTransacao.io_parametros_info;
		transacaoConsulta.in_sequencial_client = dalbeTorTransacao.in_sequencial_client;

		transacaoConsulta.is_resposta = resposta;
		transacaoConsulta.in_timeout = dalbeTorTransacao.in_timeout;

		return this.TransactionSendReceive(transacaoConsulta);
	}

	/**
	 * Records the transaction as the last one and in the log before encryption. Existing parameter
	 * info is replaced with the current one, while a null one stays null. The object is encrypted
	 * in place and its receipts are cleared, so callers must decrypt it afterwards.
	 */
	private String preparaTransacao(DalbeTorTransacao dalbeTorTransacao) throws DalbeTorException {

		io_transaction_manager.io_client.LogGet().LogLastTransactionRecorder(dalbeTorTransacao);
		io_transaction_manager.io_client.LogGet().LogRecorder(dalbeTorTransacao);
		if (dalbeTorTransacao.io_parametros_info != null) {
			dalbeTorTransacao.io_parametros_info = ParameterInformationGet();
		}

		if (io_activate.ib_active) {
			DalbeTorClientUtil.TransactionEncript(dalbeTorTransacao);
			dalbeTorTransacao.is_comprovante_resumido = null;
			dalbeTorTransacao.is_comprovante_segunda_via = null;
			dalbeTorTransacao.is_comprovante_primeira_via = null;
			dalbeTorTransacao.id_server_enviado_data_hora = new VBIDatetime();
		} else {
			// An inactive terminal is refused with code 30002, after the transaction has already
			// been logged above.
			throw new DalbeTorClientException("Terminal n\u00e3o est\u00e1 ativo", 30002);
		}

		return new DalbeTorTransacaoKeyword(dalbeTorTransacao).toString();
	}

	/**
	 * Sends a transaction without using an answer. It is prepared and encrypted like in
	 * TransactionSendReceive, sent with timeout 0, and any failure is wrapped in
	 * DalbeTorClientException. The object is not decrypted afterwards.
	 */
	@Override
	public void TransactionSend(DalbeTorTransacao ao_transaction) throws DalbeTorException {

		String keyWordTransacao = this.preparaTransacao(ao_transaction);
		String host = VBIMain.HOST_NAME;
		ActiveDataIntegration activeDataIntegration = ActiveDataIntegrationUtil.get();
		String mac = Objects.nonNull(activeDataIntegration) ? activeDataIntegration.getHostMac() : null;
		VeSCommServiceExecuting serviceExecuting = new VeSCommServiceExecuting(new String[] { this.IdentifierGet() }, host, mac, DalbeTorClientUtil.SERVICE_DALBETOR_TRANSACAO, keyWordTransacao);

		try {
			byte[] bytes = this.mountCommandExecuting(serviceExecuting);
			this.sendReceiveHttp(io_transaction_manager.io_client, 0, bytes);
		} catch (Exception e) {
			throw new DalbeTorClientException(e);
		}

	}

	/**
	 * Asks the server to handle a client-side timeout for this transaction. Errors are only
	 * logged, and nothing is thrown to the caller.
	 */
	public void sendResolverPendenciaClient(DalbeTorTransacao dalbeTorTransacao) {
		DalbeTorTransacaoKeyword dalbeTorTransacaoKeyword = new DalbeTorTransacaoKeyword(dalbeTorTransacao);
		String stringTransacao = dalbeTorTransacaoKeyword.toString();
		LOGGER.info("Enviando servico de tratamento de time-out do client. Sequencial Client {}", dalbeTorTransacao.in_sequencial_client);
		try {
			Send(DalbeTorClientUtil.SERVICE_TRATAMENTO_TIMEOUT_CLIENT,stringTransacao);
		} catch (DalbeTorClientException e) {
			LOGGER.error("Erro ao enviar o servico de tratamento de time-out", e);
		}
	}

	/**
	 * The timeout is the terminal timeout plus 15 s, in milliseconds: with no terminal timeout
	 * configured, 60 + 15 = 75 s = 75000 ms. A positive in_timeout on the transaction replaces it
	 * without the margin, so 30 gives 30000 ms; zero or negative keeps the default.
	 */
	@Override
	public DalbeTorTransacao TransactionSendReceive(DalbeTorTransacao transacao) throws Exception {
		int timeout = Math.toIntExact(TimeUnit.SECONDS.toMillis(TimeOutTerminalGet() + 15));
		if (transacao.in_timeout != null) {
			if (transacao.in_timeout.intValue() > 0) {
				timeout = Math.toIntExact(TimeUnit.SECONDS.toMillis(transacao.in_timeout.intValue()));
			}
		}
		return this.TransactionSendReceive(transacao, timeout);
	}

	/**
	 * Sends one transaction and returns the decoded reply. When there is no usable reply, it
	 * returns the sent object itself, marked with a response code. Exits that rethrow or return
	 * the sent object decrypt it first.
	 */
	public DalbeTorTransacao TransactionSendReceive(DalbeTorTransacao ao_transaction, int timeout) throws Exception {
		String ls_transaction;

		DalbeTorTransacao lo_transaction = null;
		DalbeTorTransacaoKeyword lo_keyword_out = null;
		ls_transaction = "";
		boolean recebeu = false;
		try {

			// Only transactions that carry terminal info update the pinpad record.
			if (ao_transaction.io_terminal_info != null) {
				verificaNecessidadebaixaTecnica(ao_transaction);
			}

			String transacaoBuffer = this.preparaTransacao(ao_transaction);
			String host = VBIMain.HOST_NAME;
			ActiveDataIntegration activeDataIntegration = ActiveDataIntegrationUtil.get();
			String mac = Objects.nonNull(activeDataIntegration) ? activeDataIntegration.getHostMac() : null;
			VeSCommServiceExecuting serviceExecuting = new VeSCommServiceExecuting(new String[] { this.IdentifierGet() }, host, mac, DalbeTorClientUtil.SERVICE_DALBETOR_TRANSACAO, transacaoBuffer);
			byte[] bytes = this.mountCommandExecuting(serviceExecuting);

			Object dalbetorTransacaoKeyword = sendReceiveHttp(this.io_transaction_manager.io_client, timeout, bytes);

			boolean sequencialDiferente;

			do {
				ls_transaction = (String) transactionReceiveWait(dalbetorTransacaoKeyword);
				// one reply per request: another pass, after a reply of another sequence, finds none and times out
				dalbetorTransacaoKeyword = null;
				// Set once the HTTP call has returned. The catch below uses it to tell a timeout
				// of the send itself from a reply that could not be used.
				recebeu=true;
				if (ls_transaction != null) {
					lo_keyword_out = new DalbeTorTransacaoKeyword(ls_transaction);
					lo_transaction = lo_keyword_out.toTransaction();
					lo_transaction.id_client_recebido_data_hora = new VBIDatetime();
					// Every decoded reply is counted and logged, including one with the wrong
					// sequence.
					io_transaction_manager.io_client.TransactionStatisticRecorder();
					io_transaction_manager.io_client.LogGet().LogRecorder(lo_transaction);

					int ln_transacao_pendente = 0;
					// Same pending-code lookup as in transactionReceiveDigitalConsultar: a leg
					// becomes 3 where the log has a status and stays null elsewhere.
					if (lo_transaction.in_transacao_pendente_dalbetor_codigo != null && (ln_transacao_pendente = lo_transaction.in_transacao_pendente_dalbetor_codigo.length) > 0) {
						lo_transaction.in_transacao_pendente_perna = new VeSInteger[ln_transacao_pendente];
						lo_transaction.is_transacao_pendente_transacao_resposta = new String[ln_transacao_pendente];

						for (int ln_indice = 0; ln_indice < ln_transacao_pendente; ++ln_indice) {
							lo_transaction.is_transacao_pendente_transacao_resposta[ln_indice] = io_transaction_manager.io_client.LogGet().LogStatusGet(lo_transaction.in_transacao_pendente_dalbetor_codigo[ln_indice]);
							lo_transaction.in_transacao_pendente_perna[ln_indice] = lo_transaction.is_transacao_pendente_transacao_resposta[ln_indice] == null ? null : new VeSInteger(3L);
						}

					}
				}

				// A null reply counts as matching and ends the loop; only a decoded reply with
				// another client sequence repeats it.
				sequencialDiferente =  ls_transaction != null && lo_transaction.in_sequencial_client.compareTo(ao_transaction.in_sequencial_client) != 0;
				if (sequencialDiferente) {
					LOGGER.warn("{} Sequencial client recebido diferente do esperado.",this.io_transaction_manager.io_client.getClientId());
				} else {
					LOGGER.debug("{} Transacao com sequencial client recebido {}",this.io_transaction_manager.io_client.getClientId(),ao_transaction.in_sequencial_client);
				}

			} while(sequencialDiferente);

		} catch (DalbeTorException ex) {
			// Response code on failure: "TO" when the transaction has no server sequence yet, "to"
			// when it has one but no response, and otherwise the existing response is kept.
			ao_transaction.is_resposta = ao_transaction.in_sequencial == null ? "TO" : ao_transaction.is_resposta == null ? "to" : ao_transaction.is_resposta;
			// Code 30001 before any reply came back starts timeout handling on a new thread. That
			// thread gets a clone, because the original is logged and decrypted below while the
			// thread may still be reading it.
			if (!recebeu && ex.in_code == 30001) {
				DalbeTorTransacao transacao = ao_transaction.clone();
				new Thread(()-> sendResolverPendenciaClient(transacao)).start();
			}
			io_transaction_manager.io_client.LogGet().LogRecorder(ao_transaction);
			DalbeTorClientUtil.TransactionDecript(ao_transaction, true);
			// Code 3 refreshes the activation with the current state before the exception is
			// rethrown; other codes are only rethrown.
			switch (ex.in_code) {
				case 3:
					this.StatusUpdate();
					break;
			}
			throw ex;
		}

		// When no reply was decoded, the sent transaction is returned with response "TO" and a
		// timeout problem with code 30001.
		if (lo_transaction == null) {
			ao_transaction.is_resposta = "TO";
			io_transaction_manager.io_client.LogGet().LogRecorder(ao_transaction);
			lo_transaction = ao_transaction;
			DalbeTorClientUtil.TransactionDecript(lo_transaction, true);

			ao_transaction.io_problem = new VSPagueClientException(ClientMensagem.tempoExcedidoRespostaTransacao.mensagem(), 30001);
		} else if (lo_transaction.io_problem != null) {
			// A reply that reports client code 30001 is folded back into the sent object. It is
			// logged, then the sent object takes its response and message plus a fresh timeout
			// problem, and the sent object is returned instead of the reply.
			if (lo_transaction.io_problem instanceof DalbeTorClientException && ((DalbeTorClientException) lo_transaction.io_problem).in_code == 30001) {

				ao_transaction.is_resposta = ao_transaction.in_sequencial == null ? "TO"
						: ao_transaction.is_resposta == null ? "to"
						: ao_transaction.is_resposta;
				io_transaction_manager.io_client.LogGet().LogRecorder(lo_transaction);
				ao_transaction.is_resposta = lo_transaction.is_resposta;
				ao_transaction.is_resposta_mensagem = lo_transaction.is_resposta_mensagem;
				ao_transaction.io_problem = new VSPagueClientException(ClientMensagem.tempoExcedidoRespostaTransacao.mensagem(), 30001);
				lo_transaction = ao_transaction;
			} else if (lo_transaction.io_problem instanceof DalbeTorServerException) {

				// A server problem turns a missing response into "EX". Code 3 sends the activation
				// again as active, and code 20019 only logs a warning. The reply itself is
				// returned.
				ao_transaction.is_resposta = ao_transaction.is_resposta == null ? "EX"
						: ao_transaction.is_resposta;
				io_transaction_manager.io_client.LogGet().LogRecorder(lo_transaction);
				switch (((DalbeTorServerException)lo_transaction.io_problem).in_code) {
					case 3:
						this.StatusUpdate(Boolean.valueOf(true));
						break;
					case 20019:
						LOGGER.warn("{}: {}", io_transaction_manager.getTransactionId(), "TERMINAL DESATIVADO\nAguarde a reconex\u00e3o automatica. Isso poder\u00e1 levar alguns minutos...\nPara maiores detalhes, consulte o arquivo: C:\\DalbeTor\\Client\\DalbeTorClient - Error.txt");
						break;
				}
			}
			DalbeTorClientUtil.TransactionDecript(lo_transaction, true);
		} else {
			DalbeTorClientUtil.TransactionDecript(lo_transaction, true);
		}

		return lo_transaction;
	}

	/**
	 * Keeps the pinpad record for each establishment, store and terminal up to date. Without a
	 * stored record, its directory is created first. All four pinpad fields are required; when any
	 * of them is null, nothing is written.
	 */
	private void verificaNecessidadebaixaTecnica(DalbeTorTransacao dalbeTorTransacao) {

		BaixaTecnica baixaTecnica = BaixaTecnicaUtil.get(dalbeTorTransacao.is_estabelecimento, dalbeTorTransacao.is_loja, dalbeTorTransacao.is_terminal);

		if (baixaTecnica == null) {
			BaixaTecnicaUtil.createDir(dalbeTorTransacao.is_estabelecimento, dalbeTorTransacao.is_loja, dalbeTorTransacao.is_terminal);
		}

		if (dalbeTorTransacao.io_terminal_info.is_pinpad_serial_number == null || dalbeTorTransacao.io_terminal_info.is_pinpad_model == null || dalbeTorTransacao.io_terminal_info.is_pinpad_specification_version == null || dalbeTorTransacao.io_terminal_info.is_pinpad_firmware_version == null) {
			LOGGER.warn("campo obrigatorio para geracao de baixa tecnica nao prenchido, arquivo nao atualizado");
		} else {

			BaixaTecnica baixaTecnicaNew = new BaixaTecnica(dalbeTorTransacao.io_terminal_info.is_pinpad_serial_number, dalbeTorTransacao.io_terminal_info.is_pinpad_model, dalbeTorTransacao.io_terminal_info.is_pinpad_specification_version, dalbeTorTransacao.io_terminal_info.is_pinpad_firmware_version);

			// When the new record differs from the stored one, including when none was stored, it
			// is saved and the transaction is flagged for processing.
			boolean gravarArquivo = !baixaTecnicaNew.equals(baixaTecnica);

			if (gravarArquivo) {
				BaixaTecnicaUtil.save(dalbeTorTransacao.is_estabelecimento, dalbeTorTransacao.is_loja, dalbeTorTransacao.is_terminal, baixaTecnicaNew);
				LOGGER.info("atualizando arquivo de baixa tecnica com as novas informacoes de equipamento");
				dalbeTorTransacao.setBaixaTecnicaProcessar(true);
			}
		}

	}

	public DalbeTorTransacao TransactionReceive(VeSInteger an_transaction_sequencial) throws DalbeTorException {
		return (DalbeTorTransacao) this.transactionReceiveDigitalConsultar(an_transaction_sequencial);
	}

	/**
	 * Sends the activation again with the current active flag and no particular status stage.
	 */
	public void StatusUpdate() throws DalbeTorException {
		this.StatusUpdate(this.isActive());
	}

	public void StatusUpdate(Boolean ab_active) throws DalbeTorClientException {
		this.StatusUpdate(StatusUpdate.NONE, ab_active);
	}
	
	/**
	 * Sends the activation request and processes its reply. The terminal parameter version goes
	 * along unless a full configuration is requested or no datastore exists; in those cases it is
	 * null. After processing, a loaded configuration reconfigures and restarts the automation
	 * channel. Any failure, including one from the repeat in ServicoAtivarProcessar, is wrapped
	 * once more.
	 */
	public void StatusUpdate(StatusUpdate statusUpdate, Boolean ab_active) throws DalbeTorClientException {
		Object lo_receive;

		String versaoParametrosTerminal = statusUpdate != StatusUpdate.REQUEST_CONF_FULL && io_transaction_manager.io_datastore != null ? io_transaction_manager.io_datastore.ParametroVersionGet() : null;
		DalbeTorParametroInfo parametroInfo = new DalbeTorParametroInfo(ab_active, io_parametro_information.is_computador_nome, io_parametro_information.is_computador_endereco, 
				io_parametro_information.in_computador_porta, io_transaction_manager.io_client.getEstabelecimento(), io_transaction_manager.io_client.getLoja(), io_transaction_manager.io_client.getTerminal(),
				versaoParametrosTerminal, io_parametro_information.is_client_version, io_parametro_information.is_cnpj_cpf);
		
		parametroInfo.setLayout(io_parametro_information.getLayout());
		
		try {
			statusUpdateControler.statusUpdate(statusUpdate);
			lo_receive = this.SendReceive(DalbeTorClientUtil.SERVICE_ACTIVE, parametroInfo, SERVICE_AUTHENTICATION_TIMEOUT);
			this.ServicoAtivarProcessar(lo_receive);
			
			if (this.io_cfg_data != null) {
				this.AutomacaoConfigurar(this.io_cfg_data.is_cfg_comunicacao, this.io_cfg_data.io_cfg_terminal.XmlComunicacaoGet());
				this.AutomacaoIniciar();
			}
			
		} catch (Exception ex) {
			throw new DalbeTorClientException(ex);
		}
	}
	
	/**
	 * Sends the same request as StatusUpdate, but returns the raw reply without activation
	 * processing or automation setup, leaving both to the caller.
	 */
	public Object statusUpdateDriver(StatusUpdate statusUpdate, Boolean ab_active) throws DalbeTorClientException {

		String versaoParametrosTerminal = statusUpdate != StatusUpdate.REQUEST_CONF_FULL && io_transaction_manager.io_datastore != null ? io_transaction_manager.io_datastore.ParametroVersionGet() : null;
		DalbeTorParametroInfo parametroInfo = new DalbeTorParametroInfo(ab_active, io_parametro_information.is_computador_nome, io_parametro_information.is_computador_endereco,
				io_parametro_information.in_computador_porta, io_transaction_manager.io_client.getEstabelecimento(),
				io_transaction_manager.io_client.getLoja(), io_transaction_manager.io_client.getTerminal(),
				versaoParametrosTerminal, io_parametro_information.is_client_version, io_parametro_information.is_cnpj_cpf);

		parametroInfo.setLayout(io_parametro_information.getLayout());

		try {
			statusUpdateControler.statusUpdate(statusUpdate);
			return this.SendReceive(DalbeTorClientUtil.SERVICE_ACTIVE, parametroInfo, SERVICE_AUTHENTICATION_TIMEOUT);
		} catch (Exception ex) {
			throw new DalbeTorClientException(ex);
		}
	}

	/**
	 * Uploads log files from the working directory, one 16384-byte chunk per file per call. A file
	 * resumes at the position of the last resource in ao_update when the names match; otherwise it
	 * starts at 0 with an unknown size of -1.
	 */
	public void LogGet(VSPagueFileLogGet ao_file_log_get, DalbeTorUpdate ao_update) throws DalbeTorClientException, VBIFile.VBIFileFileNotFoundException, VBIFile.VBIFileInputOutputException {

		File[] lo_files = (new File(System.getProperty("user.dir")))
				.listFiles(new LogFilenameFilter(this, ao_file_log_get));

		for (int ln_arquivo = 0; ln_arquivo < lo_files.length; ++ln_arquivo) {

			byte[] lh_data = null;
			DalbeTorUpdate.ResourceToUpdate lo_resource;
			// continues from the position of the last chunk sent for the same file
			if (ao_update.io_resources != null
					&& ao_update.io_resources[ao_update.io_resources.length - 1].is_resource_path.equals(lo_files[ln_arquivo].getName())) {
				lo_resource = ao_update.new ResourceToUpdate(lo_files[ln_arquivo].getName(), "1.0", new VBIDatetime(),
						ao_update.io_resources[ao_update.io_resources.length - 1].in_resource_total_size,
						ao_update.io_resources[ao_update.io_resources.length - 1].in_resource_position, null, 0,
						false, null, null);
			} else {
				lo_resource = ao_update.new ResourceToUpdate(lo_files[ln_arquivo].getName(), "1.0", new VBIDatetime(), -1,
						0, null, 0, false, null, null);
			}

			VBIFile lo_file = new VBIFile(lo_files[ln_arquivo].getName());

			try {
				if (VBIFile.FileExists(lo_files[ln_arquivo].getName())) {
					lo_file.Open();
					VBIDatetime ld_data_modified = new VBIDatetime(new File(lo_files[ln_arquivo].getName()).lastModified());
					if (!lo_resource.ib_only_verify) {
						int ln_file_size = (int) (lo_resource.in_resource_total_size > 0
								? lo_resource.in_resource_total_size
								: VBIFile.FileSizeGet(lo_resource.is_resource_path));
						ArrayList lo_resources = new ArrayList(lo_files.length);
						if (ln_file_size > -1) {
							// Worked example for a 40000-byte file: position 0 sends 16384 bytes
							// and reports 16384, then the next call reports 32768. At 32768, 32768
							// + 16384 >= 40000, so the remaining 7232 bytes go out marked
							// complete, with an MD5 of the file.
							if (lo_resource.in_resource_position + 16384 >= ln_file_size) {
								lh_data = lo_file.Read((int) lo_file.LengthGet() - (lo_resource.in_resource_position == -1 ? 0 : lo_resource.in_resource_position),
										lo_resource.in_resource_position == -1 ? 0 : lo_resource.in_resource_position);
								lo_resources.add(ao_update.new ResourceToUpdate(lo_resource.is_resource_path, "1.0",
										ld_data_modified, ln_file_size, ln_file_size, lh_data, 0, true, VBISecurity.MD5Compute(lo_resource.is_resource_path), null));
							} else {
								lh_data = lo_file.Read(16384L, lo_resource.in_resource_position == -1 ? 0 : lo_resource.in_resource_position);
								lo_resources.add(ao_update.new ResourceToUpdate(lo_resource.is_resource_path, "1.0",
										ld_data_modified, ln_file_size, (lo_resource.in_resource_position == -1 ? 0 : lo_resource.in_resource_position) + 16384, lh_data, 0, false, null, null));
							}

							// ao_update is replaced by the one-element chunk list before sending,
							// so the resume check for the next file compares against this file's
							// name.
							if (lo_resources.size() > 0) {
								ao_update.io_resources = new DalbeTorUpdate.ResourceToUpdate[lo_resources.size()];
								lo_resources.toArray(ao_update.io_resources);
								this.Send(DalbeTorClientUtil.SERVICE_LOG_GET, new VSPagueFileLogGet(ao_update, lo_files[ln_arquivo].getName(), ao_file_log_get.TerminalLocationGet()));
							}
						}
					}
				}
			} catch (Exception e) {
				// Any error ends the whole upload, wrapped in DalbeTorClientException; the finally
				// block still closes a file that was opened.
				throw new DalbeTorClientException(e);
			} finally {
				if (lo_file != null && lo_file.Opened()) {
					lo_file.Close();
				}

			}
		}

	}

	public final Object transactionReceiveDigitalConsultar(Object ao_key) throws DalbeTorException {
		return null;
	}

	public final DalbeTorConfiguracaoData ConfiguracaoDataGet() {
		return this.io_cfg_data;
	}

	protected final void ConfiguracaoDataSet(DalbeTorConfiguracaoData ao_cfg_data) {
		this.io_cfg_data = ao_cfg_data;
	}

	/**
	 * Brings the automation up from the configuration in memory without asking the server: the
	 * activation and the parameter info are marked active locally. Does nothing while no
	 * configuration is loaded.
	 */
	public void initAutomation() {

		if (this.io_cfg_data != null) {

			this.io_activate = new DalbeTorActivate(this.io_cfg_data, true, VBIMain.ApplicationVersionGet().toString());
			this.ParameterInformationGet().ib_active = true;
			this.ParameterInformationGet().is_parametro_versao = this.io_cfg_data.io_cfg_terminal.is_parametros_versao;
			this.AutomacaoConfigurar(this.io_cfg_data.is_cfg_comunicacao, this.io_cfg_data.io_cfg_terminal.XmlComunicacaoGet());
			this.AutomacaoIniciar();

			if (this.io_cfg_data.is_cfg_estabelecimento != null) {
				io_transaction_manager.io_client.configureApplicationExternalName(this.io_cfg_data.is_cfg_estabelecimento);
			}
		}
	}

	/**
	 * Offline start from a local file, tried only when no configuration is loaded and no
	 * integration data exists. The working directory must hold exactly one .conf file whose name
	 * contains the application port, when a port was given. Zero or several matching files only
	 * log an error.
	 */
	public void loadInteractionOffline() throws Exception {

		if(io_cfg_data == null && io_transaction_manager.io_client.getActiveDataIntegration() == null) {
			VeSInteger applicationPort = this.ManagerGet().io_client.ArgumentsClientGet().ApplicationPortGet();
			File[] listFiles = (new File(System.getProperty("user.dir"))).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name != null && name.endsWith(".conf")) {
						if (applicationPort == null || name.contains(applicationPort.toString())) {
							return true;
						}
					}
					return false;
				}
			});
			if (listFiles.length == 1) {
				// file name: <prefix>_<estabelecimento>_<loja>_<terminal>[.conf]
				String[] fileName = listFiles[0].getName().split("_");
				io_transaction_manager.io_client.setEstabelecimento(fileName[1]);
				io_transaction_manager.io_client.setLoja(fileName[2]);

				// Four parts mean the terminal still carries the extension, so
				// "cfg_001_002_003.conf" gives terminal "003". With more parts, the fourth one is
				// taken as it is.
				if (fileName.length == 4) {
					io_transaction_manager.io_client.setTerminal(fileName[3].substring(0, fileName[3].indexOf(".")));
				} else {
					io_transaction_manager.io_client.setTerminal(fileName[3]);
				}
				// Identity is rebuilt with all local MACs, the application port and a null
				// as_cnpj_cpf before the file is loaded.
				ConnectionIdentifierSet(IdentifierGet(), VBIMain.HOST_NAME, DalbeTorClient.getMacAdressList(null).toArray(new String[0]), applicationPort,
						fileName[1], fileName[2], io_transaction_manager.io_client.getTerminal(), null);
				this.loadConfiguracaoData();
				// The terminal is treated as active locally, as in initAutomation.
				this.io_activate = new DalbeTorActivate(this.io_cfg_data, true, VBIMain.ApplicationVersionGet().toString());
				this.ParameterInformationGet().is_parametro_versao = this.io_cfg_data.io_cfg_terminal.is_parametros_versao;
				this.AutomacaoConfigurar(this.io_cfg_data.is_cfg_comunicacao, this.io_cfg_data.io_cfg_terminal.XmlComunicacaoGet());
				this.AutomacaoIniciar();
			} else {
				LOGGER.error("Nenhum ou mais de um .conf encontrado no diretorio.");
			}
		}
	}

	public DalbeTorActivate getActivate() {
		return io_activate;
	}

	/**
	 * Picks the communication settings. The terminal XML wins; the general XML is used only when
	 * the terminal gives no settings or an interface of null or 0. The global display flags are
	 * reapplied only when the chosen XML differs, ignoring case, from the previous one. Errors
	 * show an error window.
	 */
	public final void AutomacaoConfigurar(String as_cfg_comunicacao, String as_cfg_terminal_comunicacao) {
		try {
			DalbeTorParametroComunicacao lo_comunicacao_anterior = this.io_parametro_cfg;
			if (as_cfg_terminal_comunicacao != null && !as_cfg_terminal_comunicacao.isEmpty()) {
				this.io_parametro_cfg = new DalbeTorParametroComunicacao(this.AutomacaoXmlFormatar(as_cfg_terminal_comunicacao));
			}

			if (as_cfg_comunicacao != null && !as_cfg_comunicacao.isEmpty() && (this.io_parametro_cfg == null || this.io_parametro_cfg.DalbeTorAutomationConfiguracao.in_interface == null || this.io_parametro_cfg.DalbeTorAutomationConfiguracao.in_interface.intValue() == 0)) {
				this.io_parametro_cfg = new DalbeTorParametroComunicacao(this.AutomacaoXmlFormatar(as_cfg_comunicacao));
			}

			if (this.io_parametro_cfg != null && (lo_comunicacao_anterior == null || !lo_comunicacao_anterior.XmlGet().equalsIgnoreCase(this.io_parametro_cfg.XmlGet()))) {
				if (this.io_parametro_cfg.DalbeTorAutomationConfiguracao.in_interface == null) {
					throw new DalbeTorProcessamentoException("Modo de processamento indefinido\n\n");
				}

				// A null always-on-top setting counts as false.
				DalbeTorClient.ALWAYS_ON_TOP = this.io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_always_on_top != null && this.io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_always_on_top;
				// With io_hmp_instance set, the mode is forced to 3 and the window is hidden.
				// Otherwise modes 3, 5 and 6 are hidden and all other modes are visible.
				if (VSPagueClient.io_hmp_instance != null) {
					this.io_transaction_manager.io_client.in_mode = 3;
					DalbeTorClient.VISIBLE = false;
				} else {
					io_transaction_manager.io_client.in_mode = this.io_parametro_cfg.DalbeTorAutomationConfiguracao.in_interface.intValue();
					DalbeTorClient.VISIBLE = this.io_transaction_manager.io_client.in_mode != 3 && this.io_transaction_manager.io_client.in_mode != 5 && this.io_transaction_manager.io_client.in_mode != 6;
				}

				// When no receipt separator is configured, it defaults to a slash followed by a
				// backslash.
				DalbeTorClient.COMPROVANTE_SEPARADOR = this.io_parametro_cfg.DalbeTorAutomationConfiguracao.is_comprovante_separador != null ? this.io_parametro_cfg.DalbeTorAutomationConfiguracao.is_comprovante_separador : "/\\";
				DalbeTorClient.COMPROVANTE_NULO = this.io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_comprovante_nulo;
			}

			if (io_transaction_manager.io_client.getTrayIcon() != null) {
				// The tray menu is enabled only for modes 0 and 1. When the toolbar is hidden, the
				// client's visibility follows that flag. When the toolbar is visible but the
				// terminal does not enable it, or the client is hidden, the toolbar is swapped for
				// the shortcut bar and the client is shown.
				if (io_transaction_manager.io_client.getTrayIcon().isMenuVisible()) {
					boolean lb_visible = this.io_transaction_manager.io_client.in_mode == 0 || this.io_transaction_manager.io_client.in_mode == 1;
					boolean lb_toolbar_habilitar = this.io_cfg_data != null && this.io_cfg_data.io_cfg_terminal.ib_toolbar_habilitar && DalbeTorClient.VISIBLE;
					this.io_transaction_manager.io_client.getTrayIcon().enableMenu(lb_visible);

					if (!this.io_transaction_manager.io_client.ToolbarGet().isVisible()) {
						this.io_transaction_manager.io_client.Visible(lb_visible);
					} else if (!lb_toolbar_habilitar) {
						this.io_transaction_manager.io_client.ShortCutGet().CreateComponents();
						this.io_transaction_manager.io_client.ShortCutGet().EnableSet(true);
						this.io_transaction_manager.io_client.ToolbarGet().VisibleSet(false);
						this.io_transaction_manager.io_client.Visible(true);
					}
				}

				this.io_transaction_manager.io_client.getTrayIcon().configureAlwaysOnTop(DalbeTorClient.ALWAYS_ON_TOP);
			}

			if (DalbeTorClient.VISIBLE) {
				VBIWindow.AlwaysOnTopSet(DalbeTorClient.ALWAYS_ON_TOP);
			}

			// The progress window is created on both the normal path and the error path.
			io_transaction_manager.WindowProgressInstanciar();
			if (!this.io_transaction_manager.io_client.ToolbarGet().isVisible()) {
				this.io_transaction_manager.io_client.ShortCutGet().EnableSet(true);
			}

		} catch (Exception ex) {
			io_transaction_manager.WindowProgressInstanciar();
			io_transaction_manager.io_client.new V$PagueClientWindowException(ex);
		}
	}

	/**
	 * Normalizes a communication XML. The text that VeSString.Substring finds from the
	 * DalbeTorAutomationConfiguracao tag to the trailer (the io_cfg_sap closing tag when the input
	 * mentions io_cfg_sap) is rewrapped as XMLRoot, DalbeTorParametroComunicacao,
	 * DalbeTorAutomationConfiguracao. Any text before an existing XMLRoot is kept. When the
	 * segment is not found, the input is returned unchanged.
	 */
	private final String AutomacaoXmlFormatar(String as_xml_comunicacao) {
		String ls_xml_nome = DalbeTorParametroComunicacao.class.getSimpleName();
		String ls_xml_informacao_header = "<DalbeTorAutomationConfiguracao>";
		String ls_xml_informacao_trailer = as_xml_comunicacao.contains("io_cfg_sap") ? "</io_cfg_sap>" :"</DalbeTorAutomationConfiguracao>";
		String ls_xml_header = "<XMLRoot>";
		String ls_xml_trailer = "</XMLRoot>";
		String ls_xml_estrutura = VeSString.Substring(as_xml_comunicacao, "<DalbeTorAutomationConfiguracao>", 1, ls_xml_informacao_trailer, 1);

		return ls_xml_estrutura == null
				? as_xml_comunicacao
				: (new StringBuilder(
						String.valueOf(as_xml_comunicacao.indexOf("<XMLRoot>") >= 0 ? as_xml_comunicacao.substring(0, as_xml_comunicacao.indexOf("<XMLRoot>")) : ""))).append(ls_xml_header)
						.append("<").append(ls_xml_nome).append(">").append(ls_xml_informacao_header).append(ls_xml_estrutura).append(ls_xml_informacao_trailer).append("</").append(ls_xml_nome)
						.append(">").append(ls_xml_trailer).toString();
	}

	/**
	 * Starts the automation channel for the current mode. The port is the argument port if one was
	 * given, else the configured port when it is above 1, else LISTEN_PORT_APPLICATION_DVC. With
	 * no argument, in_port 2500 gives 2500 and in_port 1 gives the default. Errors, including an
	 * undefined mode, only show an error window.
	 */
	public void AutomacaoIniciar() {
		try {
			if (this.io_parametro_cfg == null) {
				throw new DalbeTorProcessamentoException("N\u00e3o foi poss\u00edvel abrir a porta de comunica\u00e7\u00e3o. Automa\u00e7\u00e3o inoperante.\n\n");
			}

			VeSInteger ln_port = this.io_transaction_manager.io_client.ArgumentsClientGet().ApplicationPortGet() != null ? this.io_transaction_manager.io_client.ArgumentsClientGet().ApplicationPortGet()
					: this.io_parametro_cfg.DalbeTorAutomationConfiguracao.in_port != null && this.io_parametro_cfg.DalbeTorAutomationConfiguracao.in_port.compareTo(1) > 0 ? new VeSInteger(this.io_parametro_cfg.DalbeTorAutomationConfiguracao.in_port.intValue())
							: new VeSInteger(VSPagueClientMain.LISTEN_PORT_APPLICATION_DVC);
			// Trace is on when either the configuration or the client arguments enable it.
			boolean lb_trace = this.io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_trace || this.io_transaction_manager.io_client.ArgumentsClientGet().ApplicationTraceEnable();

			String ls_modo_processamento = null;
			switch (this.io_transaction_manager.io_client.in_mode) {
				case 0:
					throw new DalbeTorProcessamentoException(
							(new StringBuilder("Modo de processamento ("))
									.append(this.io_transaction_manager.io_client.in_mode).append(") indefinido")
									.append("\n").append("\n").toString());
				case 1:
					ls_modo_processamento = "Standalone";
					// Standalone mode closes any open automation channel and opens none.
					this.AutomacaoComunicacaoFinalizar();
					break;
				case 2:
				case 3:
				case 6:
					// a port already in use by this instance is not configured again
					boolean lb_same_object = false;
					int ln_array_size;
					if ((ln_array_size = this.io_arl_socket.size()) > 0) {
						for (int ln_indice_socket = 0; ln_indice_socket < ln_array_size; ++ln_indice_socket) {
							if (lb_same_object = ln_port.compareTo(this.io_arl_socket.get(ln_indice_socket)) == 0) {
								break;
							}
						}
					}

					if (!lb_same_object) {
						this.io_arl_socket.add(ln_port);
					}

					if (!lb_same_object) {
						if (this.io_transaction_manager.io_client.ArgumentsClientGet().ApplicationPortGet() != null && !this.io_transaction_manager.io_client.ArgumentsClientGet().ApplicationPortGet().equals(ln_port)) {
							throw new DalbeTorProcessamentoException("Porta de comunica\u00e7\u00e3o com a automa\u00e7\u00e3o difere da configurada no servidor\n\n");
						}

						this.AutomacaoComunicacaoFinalizar();
						VeSCommSocketConfiguration socketConfiguration = new VeSCommSocketConfiguration();
						// A websocket flag turns the socket settings into websocket settings. A
						// null host becomes the empty string with no reconnect delay; a configured
						// host gets an automatic-reconnect delay of 1000 ms.
						if (io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_websocket != null && io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_websocket) {
							socketConfiguration = new VBICommWebsocketConfiguration();
						}
						socketConfiguration.is_host = io_parametro_cfg.DalbeTorAutomationConfiguracao.is_host != null ? io_parametro_cfg.DalbeTorAutomationConfiguracao.is_host : "";
						socketConfiguration.in_port = ln_port;
						socketConfiguration.ib_secure_socket_layer = io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_secure_socket_layer;
						socketConfiguration.in_reconnect_automatic_delay = io_parametro_cfg.DalbeTorAutomationConfiguracao.is_host != null ? Long.valueOf(1000L) : null;
						socketConfiguration.ib_trace = lb_trace;
						VeSComm lo_com_listen = VeSComm.Factory(socketConfiguration.XmlGet());

						// Modes 2 and 3 use the listener built above. Mode 6 builds its own
						// commercial-application channel from the same settings and then continues
						// as mode 3.
						if (this.io_transaction_manager.io_client.in_mode == 2) {
							ls_modo_processamento = "Foreground";
							this.io_client_automation_interaction = new VSPagueClientAutomationInteractionForeground(this.io_transaction_manager, lo_com_listen);
							break;
						} else if (this.io_transaction_manager.io_client.in_mode == 6) {
							ls_modo_processamento = "Driver";
							this.io_client_automation_interaction = new VSPagueClientAutomationInteractionDriver(this.io_transaction_manager, new VSPagueClientCommAplicacaoComercial(io_transaction_manager.io_client.getClientId(), socketConfiguration), null);
							this.io_transaction_manager.io_client.in_mode = 3;
						} else if (this.io_transaction_manager.io_client.in_mode == 3) {
							ls_modo_processamento = io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_websocket != null && io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_websocket ? "Websocket" : "Background";
							this.io_client_automation_interaction = new VSPagueClientAutomationInteractionBackground(this.io_transaction_manager, lo_com_listen, null);
							break;
						}
					}
					break;
				case 4:
					ls_modo_processamento = "File";
					// The file channel is rebuilt only when the current channel is not already a
					// file channel. Repeated starts therefore reuse it, even when the request and
					// response paths in the configuration have changed.
					if (!(this.io_client_automation_interaction != null && this.io_client_automation_interaction instanceof DalbeTorClientAutomationInteractionFile)) {
						LOGGER.info("configurando modo de integracao {}", ls_modo_processamento);
						this.AutomacaoComunicacaoFinalizar();
						this.io_client_automation_interaction = new DalbeTorClientAutomationInteractionFile(this.io_transaction_manager, this.io_parametro_cfg.DalbeTorAutomationConfiguracao.is_path_request, this.io_parametro_cfg.DalbeTorAutomationConfiguracao.is_path_response, this.io_parametro_cfg.DalbeTorAutomationConfiguracao.is_impressao_via, this.io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_tags_validar, this.io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_tag_proprietaria, this.io_parametro_cfg.DalbeTorAutomationConfiguracao.ib_solicitar_confirmacao_desfazimento, lb_trace);
					}
					break;
				// Mode 5 and any other value set up nothing.
				default:
					break;
			}

			if (ls_modo_processamento != null) {
				LOGGER.info((new StringBuilder("aplicacao configurada com modo de processamento \"")).append(ls_modo_processamento).append("\"").toString());
			}
		} catch (Exception ex) {
			io_transaction_manager.io_client.new V$PagueClientWindowException(ex);
		}


	}

	/**
	 * Finalizes and drops the current channel; does nothing when there is none.
	 */
	private void AutomacaoComunicacaoFinalizar() throws DalbeTorProcessamentoException {
		if (this.io_client_automation_interaction != null) {
			this.io_client_automation_interaction.Finalize();
			this.io_client_automation_interaction = null;
		}
	}

	/** Inicia o recebimento da nova versao na sua thread, que e devolvida (quem quer o resultado espera por ela). */
	public UpdateProcess Update() {
		final UpdateProcess lo_update = new UpdateProcess();
		lo_update.start();
		return lo_update;
	}

	public DalbeTorTransactionInteraction getAutomationInteraction() {
		return io_client_automation_interaction != null ? io_client_automation_interaction : io_transaction_manager.io_client.TransactionInteractionGet();
	}

	public void setManager(DalbeTorClientTransactionManager dalbeTorClientTransactionManager) {
		io_transaction_manager = dalbeTorClientTransactionManager;
	}

	/**
	 * Downloads a new client version in chunks into a .TMP file and renames it to .NEW once the
	 * MD5 check passes. It runs as a daemon thread, so it does not keep the JVM alive, with the
	 * priority from ThreadPriorityPercentageGet(20.0).
	 */
	public final class UpdateProcess extends Thread {

		/** Motivo de a nova versao nao ter sido recebida; null quando recebida. */
		public volatile String is_problema;

		/**
		 * The progress window takes the application's visibility flag as it is when this object is
		 * created.
		 */
		private VBIWindowApplicationUpdate io_window_update = new VBIWindowApplicationUpdate(
				(new StringBuilder(String.valueOf(DalbeTorClient.ApplicationNameGet()))).append(" - Atualiza\u00e7\u00e3o de vers\u00e3o").toString(),
				(new StringBuilder("VBI")).append(VBIFile.NAME_SEPARATOR).append("V$Pague").append(VBIFile.NAME_SEPARATOR).append("Client").append(VBIFile.NAME_SEPARATOR).toString(),
				DalbeTorClient.ApplicationNameGet(), 490, 215, VBIImage.dialog_information_48x48, DalbeTorClient.VISIBLE);

		private UpdateProcess() {
			super("Update Process");
			this.setDaemon(true);
			this.setPriority(VBIThread.ThreadPriorityPercentageGet(20.0D));
		}

		@Override
		public void run() {
			// An existing .NEW file blocks a new download; the reason is reported in is_problema
			// and in the window.
			if (!VBIFile.FileExists("V$PagueClient.NEW")) {
				try {
					VBIDatetime ld_data_modified = new VBIDatetime(new File("V$PagueClient.jar").lastModified());
					// Deletes any partial .TMP file first. The first request asks from position 0
					// with an unknown size of -1, and carries the jar's modification time and the
					// connection identifier.
					VBIFile.FileDelete("V$PagueClient.TMP");
					int ln_old_position = 0;
					DalbeTorUpdate lo_update = new DalbeTorUpdate();
					String[] ls_terminal_endereco = DalbeTorClientToServer.this.ConnectionIdentifierGet();
					DalbeTorUpdate.ResourceToUpdate[] updates = new DalbeTorUpdate.ResourceToUpdate[1];
					updates[0] = lo_update.new ResourceToUpdate("V$PagueClient.NEW",
							DalbeTorClient.ApplicationVersionGet().toString(), ld_data_modified, -1, ln_old_position,
							null, 0, false, null, ls_terminal_endereco);
					lo_update.io_resources = updates;

					// the new version is received in chunks, each request carries the position already received
					while (true) {
						lo_update = (DalbeTorUpdate) DalbeTorClientToServer.this.SendReceive(
								DalbeTorClientUtil.SERVICE_UPDATE, lo_update,
								DalbeTorClientToServer.SERVICE_OS_CONSULT_TIMEOUT);
						// A reply without resources means the server has updates disabled, and the
						// download stops with that message.
						if (lo_update.io_resources == null) {
							throw new DalbeTorClientException("Atualiza\u00e7\u00e3o indispon\u00edvel. Habilite-a no servidor primeiro.");
						}

						VBIFile.ByteToFile("V$PagueClient.TMP", lo_update.io_resources[0].ih_resource_data, true);
						if (ClientTrayIcon.getTrayIcon() != null) {
							// Progress is position * 100 / total, so 32768 of 65536 gives 50. It
							// is only shown when a tray icon exists.
							this.io_window_update.ProgressValueSet(
									lo_update.io_resources[0].in_resource_position * 100 / lo_update.io_resources[0].in_resource_total_size);
						}

						// The download is complete when the position equals the total. The .TMP
						// file is renamed only when the server's MD5 is present and matches the
						// computed one; a missing or different MD5 cancels the update.
						if (lo_update.io_resources[0].in_resource_position == lo_update.io_resources[0].in_resource_total_size) {
							if (lo_update.io_resources[0].ih_resource_md5 != null) { 
								if (Arrays.equals(lo_update.io_resources[0].ih_resource_md5,
										VBISecurity.MD5Compute("V$PagueClient.TMP"))) {
									VBIFile.FileRename("", "V$PagueClient.TMP", "V$PagueClient.NEW");
									break;
								}

								throw new DalbeTorClientException(
										"Atualiza\u00e7\u00e3o cancelada - Falha na verifica\u00e7\u00e3o do arquivo recebido");
							}

							throw new DalbeTorClientException("Atualiza\u00e7\u00e3o cancelada - Falha na verifica\u00e7\u00e3o do arquivo recebido");
						}

						// The next request repeats the total and the position just received, so
						// the server continues from there.
						DalbeTorUpdate.ResourceToUpdate[] nextUpdates = new DalbeTorUpdate.ResourceToUpdate[1];
						nextUpdates[0] = lo_update.new ResourceToUpdate("V$PagueClient.NEW",
								DalbeTorClient.ApplicationVersionGet().toString(), ld_data_modified,
								lo_update.io_resources[0].in_resource_total_size,
								lo_update.io_resources[0].in_resource_position, null, 0, false, null,
								ls_terminal_endereco);
						lo_update.io_resources = nextUpdates;
					}
				} catch (Exception ex) {
					// Any failure stores its message in is_problema. Client exceptions also
					// interrupt the window's theme thread and show the message with an error icon.
					is_problema = VeSException.MessageGet(ex);
					if (ex instanceof DalbeTorClientException) {
						this.io_window_update.io_thd_theme.interrupt();
						this.io_window_update.LegendSet(ex.getMessage());
						this.io_window_update.IconSet(VBIImage.dialog_error_48x48);
					}

					DalbeTorClientToServer.this.io_transaction_manager.io_client.new V$PagueClientWindowException(ex);
				}
			} else {
				is_problema = (new StringBuilder("J\u00e1 existe uma vers\u00e3o atualizada no diret\u00f3rio (VBI")).append(VBIFile.NAME_SEPARATOR).append("V$Pague").append(VBIFile.NAME_SEPARATOR).append("Client").append(VBIFile.NAME_SEPARATOR).append(")").toString();
				this.io_window_update.io_thd_theme.interrupt();
				this.io_window_update.LegendSet(is_problema);
				this.io_window_update.IconSet(VBIImage.dialog_error_48x48);
			}

		}
	}

	/**
	 * Checks user and password against this terminal's codes as a USUARIO_LOJISTA user. The reply
	 * must be a Boolean, or the cast throws.
	 */
	public boolean EmployeeAuthentication(String as_user, String as_password) throws Exception {
		Object lo_receive;
		lo_receive = SendReceive(DalbeTorClientUtil.SERVICE_AUTHENTICATION,
				new DalbeTorAuthenticate(io_transaction_manager.io_client.getEstabelecimento(),
						io_transaction_manager.io_client.getLoja(), io_transaction_manager.io_client.getTerminal(),
						as_user, as_password, DalbeTorClientUtil.USUARIO_LOJISTA),
				SERVICE_AUTHENTICATION_TIMEOUT);

		return ((Boolean) lo_receive).booleanValue();
	}

	/**
	 * With no sequences, the query describes this terminal and the network of the current
	 * transaction; otherwise it asks for the given sequences. Waits up to 180 s.
	 */
	public final DalbeTorOSConsult ManutencaoRedeConsultar(VeSInteger[] an_sequencial) throws Exception {
		DalbeTorOSConsult lo_consult_os = null;
		Object lo_receive;

		if (an_sequencial == null) {
			lo_consult_os = new DalbeTorOSConsult(this.TerminalConfiguracaoGet(io_transaction_manager.io_datastore).is_estabelecimento,
					this.TerminalConfiguracaoGet(io_transaction_manager.io_datastore).is_loja,
					this.TerminalConfiguracaoGet(io_transaction_manager.io_datastore).is_terminal,
					io_transaction_manager.io_datastore.TransacaoGet().is_rede,
					io_transaction_manager.io_datastore.TransacaoGet().is_rede_versao, null, null, null, null);
		} else {
			lo_consult_os = new DalbeTorOSConsult(an_sequencial);
		}
		lo_receive = this.SendReceive(DalbeTorClientUtil.SERVICE_CONSULTAR_OS, lo_consult_os, SERVICE_OS_CONSULT_TIMEOUT);
		return (DalbeTorOSConsult) lo_receive;
	}

	/**
	 * A null query is created here. The identity always comes from the client. The transaction
	 * type comes from the current transaction, unless that type is null, in which case the
	 * caller's type stays.
	 */
	public DalbeTorTransactionConsult TransacaoConsultar(DalbeTorTransactionConsult ao_pending) throws Exception{

		Object lo_receive;

		if(ao_pending==null) {
			ao_pending = new DalbeTorTransactionConsult();
		}

		ao_pending.is_estabelecimento = io_transaction_manager.io_client.getEstabelecimento();
		ao_pending.is_loja = io_transaction_manager.io_client.getLoja();
		ao_pending.is_terminal = io_transaction_manager.io_client.getTerminal();
		ao_pending.is_tipo_transacao = io_transaction_manager.io_datastore.TransacaoGet().is_tipo !=null ? io_transaction_manager.io_datastore.TransacaoGet().is_tipo : ao_pending.is_tipo_transacao;
		lo_receive = this.SendReceive(DalbeTorClientUtil.SERVICE_TRANSACTION_CONSULT, ao_pending, SERVICE_TRANSACTION_CONSULT_TIMEOUT);
		return (DalbeTorTransactionConsult) lo_receive;

	}

	/**
	 * Waits up to 30 s; the reply must be a Boolean.
	 */
	public boolean TransacaoPendenteConsultar(Object[] ao_dados_transacao) throws Exception {
		Object lo_receive;
		lo_receive = this.SendReceive(DalbeTorClientUtil.SERVICE_CONSULT_PENDING_UPDATE, ao_dados_transacao, SERVICE_PENDING_CONSULT_UPDATE_TIMEOUT);
		return ((Boolean) lo_receive).booleanValue();
	}

	public final ArrayList PasswordChange(ArrayList<String> ao_valor_usuario) throws Exception {
		Object lo_receive;
		lo_receive = this.SendReceive(DalbeTorClientUtil.SERVICE_PASSWORD_CHANGE, ao_valor_usuario, SERVICE_PASSWORD_CHANGE_TIMEOUT);
		return (ArrayList) lo_receive;
	}

	public Object transactionReceiveWait(String tipoTransacao, long waitTime, VeSCommService veSCommService) throws Exception {
		return null;
	}
	
	/**
	 * Unwraps a reply. A disconnection object is wrapped in a plain Exception and thrown; it is
	 * tested before the general Throwable case, so it keeps that form. Other throwables and
	 * executed-service errors become DalbeTorClientException, and an executed service yields its
	 * result. A null result throws code 30001, so the method never returns null.
	 */
	public Object transactionReceiveWait(Object objectReceive) throws Exception {

		Object lo_return = objectReceive;
		try {
			if (lo_return instanceof ClientDisconnectedServer) {
				throw new Exception((ClientDisconnectedServer) lo_return);
			}

			if (lo_return instanceof Throwable) {
				LOGGER.debug("servico de excecao recebido ", lo_return);
				throw new DalbeTorClientException((Throwable) lo_return);
			}

			if (lo_return instanceof VeSCommServiceExecuted) {
				VeSCommServiceExecuted lo_service_executed = (VeSCommServiceExecuted) lo_return;

				if (lo_service_executed.io_exception != null) {
					throw new DalbeTorClientException(lo_service_executed.io_exception);
				} else {
					lo_return = lo_service_executed.io_executed;
				}
			}

		} catch (InterruptedException ex) {
			throw new DalbeTorClientException("Transa\u00e7\u00e3o interrompida inesperadamente.", 30007);
		}

		if (lo_return == null) {

			throw new VSPagueClientException(ClientMensagem.tempoExcedidoRespostaTransacao.mensagem(), 30001);
		}

		return (lo_return);
	}

	protected Object ReceiveWait(long waitTime, VeSCommService veSCommService) throws Exception {
		return null;
	}

	public void Stop() {

	}

	@Deprecated
	public final boolean isUpdating() {
		return false;
	}


	/**
	 * Returns true only when an activation exists and is active.
	 */
	public Boolean isActive() {
		if (io_activate != null && io_activate.ib_active) {
			return true;
		}
		return false;
	}

	public DalbeTorConfiguracaoTerminal TerminalConfiguracaoGet(DalbeTorConfiguracaoPesquisar ao_configuracao) {
		return ao_configuracao.ConfiguracaoDataGet().io_cfg_terminal;
	}

	/**
	 * Terminal timeout in seconds from the configuration, or 60 when any link in the chain is
	 * missing. TransactionSendReceive adds 15 s to it.
	 */
	private final int TimeOutTerminalGet() throws DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException {
		return io_transaction_manager.io_datastore.ConfiguracaoDataGet() != null
				&& io_transaction_manager.io_datastore.ConfiguracaoDataGet().io_cfg_terminal != null
				&& io_transaction_manager.io_datastore.ConfiguracaoDataGet().io_cfg_terminal.in_timeout != null
				? io_transaction_manager.io_datastore.ConfiguracaoDataGet().io_cfg_terminal.in_timeout.intValue()
						: 60;
	}

	/**
	 * Identity array for identification: the host name, the non-null MACs passed through
	 * ArrayToString with "-", and the port as text or null. The as_cnpj_cpf value is appended as a
	 * fourth entry when present.
	 */
	public final String[] ConnectionIdentifierGet() {
		String[] ls_identificar = new String[] { this.io_parametro_information.is_computador_nome,
				VeSUtil.ArrayToString((String[]) VeSUtil.ArrayNullRemove(this.io_parametro_information.is_computador_endereco), "-"),
				this.io_parametro_information.in_computador_porta == null ? null : this.io_parametro_information.in_computador_porta.toString() };

		if (this.io_parametro_information.is_cnpj_cpf != null) {
			ls_identificar = (String[]) VeSUtil.ArrayConcatenate(ls_identificar,
					new String[] { this.io_parametro_information.is_cnpj_cpf });
		}

		return (ls_identificar);
	}

	/**
	 * Replaces the parameter info with a new inactive one at the default layout, keeping the
	 * parameter version of any loaded configuration. It then sets the connection identifier to
	 * host(MACs)/application(HOST_NAME)/(identifier), followed by /port and /document when
	 * present, such as ".../(7)/2500".
	 */
	public final void ConnectionIdentifierSet(String as_identifier, String as_hostname, String[] as_mac_address,
											  VeSInteger an_port, String as_estabelecimento, String as_loja, String as_terminal, String as_cnpj_cpf) {
		String parametroVersao = null;

		if (io_cfg_data != null) {
			parametroVersao = io_cfg_data.io_cfg_terminal.is_parametros_versao;
		}

		this.io_parametro_information = new DalbeTorParametroInfo(Boolean.valueOf(false), as_hostname, as_mac_address,
				an_port, as_estabelecimento, as_loja, as_terminal, parametroVersao,
				DalbeTorClient.ApplicationVersionGet().toString(), as_cnpj_cpf);

		this.io_parametro_information.setLayout(DalbeTorClientUtil.LAYOUT_CONF.layoutDefault().layout());

		this.IdentifierSet((new StringBuilder(String.valueOf(this.io_parametro_information.is_computador_nome)))
				.append("(").append(VeSUtil.ArrayToString(this.io_parametro_information.is_computador_endereco)).append(")")
				.append("/").append(VBIMain.ApplicationGet()).append("(").append(VBIMain.HOST_NAME).append(")").append("/")
				.append("(").append(as_identifier).append(")").append(this.io_parametro_information.in_computador_porta == null ? ""
						: (new StringBuilder("/")).append(this.io_parametro_information.in_computador_porta).toString())
				.append(this.io_parametro_information.is_cnpj_cpf == null ? ""
						: (new StringBuilder("/")).append(this.io_parametro_information.is_cnpj_cpf).toString())
				.toString());
	}

	/**
	 * Driver variant. The first call on an instance stores the default layout in
	 * VSPagueClientMainInstance; later calls take the layout from there, so a layout written to
	 * that shared value survives re-identification.
	 */
	public final void ConnectionIdentifierDriverSet(String as_identifier, String as_hostname, String[] as_mac_address,
													VeSInteger an_port, String as_estabelecimento, String as_loja, String as_terminal, String as_cnpj_cpf) {
		String parametroVersao = null;

		if (io_cfg_data != null) {
			parametroVersao = io_cfg_data.io_cfg_terminal.is_parametros_versao;
		}
		if (this.io_parametro_information == null) {
			this.io_parametro_information = new DalbeTorParametroInfo(Boolean.valueOf(false), as_hostname, as_mac_address,
					an_port, as_estabelecimento, as_loja, as_terminal, parametroVersao,
					DalbeTorClient.ApplicationVersionGet().toString(), as_cnpj_cpf);

			this.io_parametro_information.setLayout(DalbeTorClientUtil.LAYOUT_CONF.layoutDefault().layout());
			VSPagueClientMainInstance.setDefaultLayoutConf(DalbeTorClientUtil.LAYOUT_CONF.layoutDefault().layout());
		} else {
			this.io_parametro_information = new DalbeTorParametroInfo(Boolean.valueOf(false), as_hostname, as_mac_address,
					an_port, as_estabelecimento, as_loja, as_terminal, parametroVersao,
					DalbeTorClient.ApplicationVersionGet().toString(), as_cnpj_cpf);

			this.io_parametro_information.setLayout(VSPagueClientMainInstance.getDefaultLayoutConf());
		}

		this.IdentifierSet((new StringBuilder(String.valueOf(this.io_parametro_information.is_computador_nome)))
				.append("(").append(VeSUtil.ArrayToString(this.io_parametro_information.is_computador_endereco)).append(")")
				.append("/").append(VBIMain.ApplicationGet()).append("(").append(VBIMain.HOST_NAME).append(")").append("/")
				.append("(").append(as_identifier).append(")").append(this.io_parametro_information.in_computador_porta == null ? ""
						: (new StringBuilder("/")).append(this.io_parametro_information.in_computador_porta).toString())
				.append(this.io_parametro_information.is_cnpj_cpf == null ? ""
						: (new StringBuilder("/")).append(this.io_parametro_information.is_cnpj_cpf).toString())
				.toString());
	}

	public final DalbeTorParametroInfo ParameterInformationGet() {
		return this.io_parametro_information;
	}

	/**
	 * Returns false only when a configuration is loaded and no new one was requested. A missing
	 * configuration or a pending download flag means the activation must be processed.
	 */
	public boolean isAtivacaoProcessar() {
		if (this.io_cfg_data != null && !this.io_transaction_manager.io_client.LogGet().TransactionResolveGet().getBaixarConf()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Runs the server-side configuration of the current transaction inside a progress window,
	 * which is visible unless the client is hidden or isTefOculto is true. The lambda cannot throw
	 * checked exceptions, so an error is kept in an AtomicReference and rethrown after the window
	 * closes.
	 */
	public void configuraTransacao() throws Exception {
		DalbeTorPinpad dalbeTorPinpad = io_transaction_manager.io_client.PinpadGet();
		DalbeTorConfiguracaoClient vsPagueConfiguracaoClient = io_transaction_manager.DatastoreGet();
		DalbeTorTransacao dalbeTorTransacao = io_transaction_manager.TransactionGet();

		ServerWindowProcess veSWindowProgress = new ServerWindowProcess(ClientMensagem.configurandoTransacao.mensagem(),
				DalbeTorClient.VISIBLE && !io_transaction_manager.isTefOculto(), false);
		AtomicReference<Exception> exceptionServico = new AtomicReference<>();
		try {

			veSWindowProgress.ThreadExecute(() -> {
				try {
					configuraTransacao(dalbeTorTransacao, dalbeTorPinpad, vsPagueConfiguracaoClient);
				} catch (Exception e) {
					exceptionServico.set(e);
				}
			});

		} finally {
			veSWindowProgress.WindowClose();
		}
		if (exceptionServico.get() != null) {
			throw exceptionServico.get();
		}
	}

	/**
	 * Asks the server for the parameters of this operation and narrows the datastore to them. It
	 * relies on the shared io_cfg_data, which must already be loaded, and updates the transaction
	 * and the pinpad in place.
	 */
	private void configuraTransacao(DalbeTorTransacao dalbeTorTransacao, DalbeTorPinpad dalbeTorPinpad, DalbeTorConfiguracaoClient dalbeTorConfiguracaoClient) throws Exception {
		if (dalbeTorPinpad != null) {
			// A card read with an acquirer above 0 maps its EMV index to a network entry and its
			// AID index, then copies the AID, network and network version into the transaction.
			if (dalbeTorPinpad.in_cartao_rede_adquirente != null && dalbeTorPinpad.in_cartao_rede_adquirente.intValue() > 0) {
				int acquirerIndex = dalbeTorConfiguracaoClient.EMVIndexToNet(dalbeTorPinpad.in_cartao_rede_adquirente.intValue(), dalbeTorPinpad.in_cartao_registro_indice.intValue());
				int aidIndex = dalbeTorConfiguracaoClient.AIDIndexToArrayIndex(acquirerIndex, dalbeTorPinpad.in_cartao_registro_indice.intValue());
				DalbeTorValorLojaRedeConfiguracao acquirerConfiguration = dalbeTorConfiguracaoClient.ConfiguracaoDataGet().io_cfg_parametro[acquirerIndex].io_valor_loja_rede;
				dalbeTorTransacao.TransacaoCartaoGet().is_aid = acquirerConfiguration.io_chip[aidIndex].is_application_identifier;
				dalbeTorTransacao.is_rede = acquirerConfiguration.is_rede;
				dalbeTorTransacao.is_rede_versao = acquirerConfiguration.is_rede_versao;
				List<String> redesPinpad = dalbeTorPinpad.getRedes();
				if (!redesPinpad.isEmpty()) {
					dalbeTorTransacao.setRedesPinpad(redesPinpad.toArray(new String[0]));
				}
			}
		}
		DalbeTorConfiguracaoData receive;
		// The configuration request waits 15 s, that is 15000 ms.
		long timeoutService = TimeUnit.SECONDS.toMillis(15L);
		dalbeTorTransacao.is_estabelecimento = io_transaction_manager.io_client.getEstabelecimento();
		dalbeTorTransacao.is_loja = io_transaction_manager.io_client.getLoja();
		dalbeTorTransacao.is_terminal = io_transaction_manager.io_client.getTerminal();
		dalbeTorTransacao.io_parametros_info = io_transaction_manager.io_client_to_server.io_parametro_information;

		// card data is not sent to the server
		DalbeTorTransacao transacaoConfiguraTransacao = dalbeTorTransacao.clone();
		if(transacaoConfiguraTransacao.TransacaoCartaoGet()!= null) {
			transacaoConfiguraTransacao.TransacaoCartaoGet().is_cartao_numero = null;
			transacaoConfiguraTransacao.TransacaoCartaoGet().ih_cartao_trilha1 = null;
			transacaoConfiguraTransacao.TransacaoCartaoGet().ih_cartao_trilha2 = null;
			transacaoConfiguraTransacao.TransacaoCartaoGet().is_cvv2 = null;
			transacaoConfiguraTransacao.TransacaoCartaoGet().id_validade = null;
		}

		DalbeTorTransacaoKeyword dalbeTorTransacaoKeyword = new DalbeTorTransacaoKeyword(transacaoConfiguraTransacao);
		receive = (DalbeTorConfiguracaoData) SendReceive(DalbeTorClientUtil.SERVICE_CONFIGURA_TRANSACAO, dalbeTorTransacaoKeyword.toString(), (int) timeoutService);
		if (receive == null) {
			throw new DalbeTorClientException("TO - TENTE NOVAMENTE");
		}
		
		// When the server asks for a new configuration, the persisted download flag is set once,
		// so isAtivacaoProcessar reports true until setConf clears it. A differing layout is
		// adopted for the next activation.
		if (receive.isBaixarConfiguracao()) {
			DalbeTorUtil.TransactionResolve transactionResolve = io_transaction_manager.io_client.LogGet().TransactionResolveGet();
			if (receive.isBaixarConfiguracao() && !transactionResolve.getBaixarConf()) {
				LOGGER.info("recebeu indicativo para baixar .conf");
				transactionResolve.setBaixarConf(true);
				io_transaction_manager.io_client.LogGet().saveLogDisk(transactionResolve);
			}
			if (receive.getLayout() != io_transaction_manager.io_client_to_server.io_parametro_information.getLayout()) {
				LOGGER.info("mudanca de layout solicitada de {} para {}", io_transaction_manager.io_client_to_server.io_parametro_information.getLayout(), receive.getLayout());
				io_transaction_manager.io_client_to_server.io_parametro_information.setLayout(receive.getLayout());
			}
		}

		// Early exits: a general statement may come back without parameters, and a card
		// confirmation needs nothing more once parameters exist. Every other operation needs at
		// least one parameter that has bits.
		if (receive.io_cfg_parametro == null && DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL.equals(dalbeTorTransacao.is_tipo)) {
			return;
		}
		if (receive.io_cfg_parametro != null && DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONFIRMAR.equals(dalbeTorTransacao.is_tipo)) {
			return;
		}
		if (receive.io_cfg_parametro == null || receive.io_cfg_parametro.length == 0) {
			throw new DalbeTorClientException("Nenhuma configura\u00e7\u00e3o encontrada para a opera\u00e7\u00e3o");
		} else {
			boolean nenhumaConfiguracao = Arrays.stream(receive.io_cfg_parametro).allMatch(dalbeTorConfiguracaoParametro -> dalbeTorConfiguracaoParametro.io_valor_loja_bits == null || dalbeTorConfiguracaoParametro.io_valor_loja_bits.length == 0);
			if (nenhumaConfiguracao) {
				throw new DalbeTorClientException("Nenhuma configura\u00e7\u00e3o encontrada para a opera\u00e7\u00e3o");
			}
		}
		// The network the pinpad read from the card. It is null when there is no pinpad, no card
		// data, or no acquirer or valid index.
		String redePinpad;
		if (dalbeTorPinpad != null) {
			if (dalbeTorTransacao.TransacaoCartaoGet() != null) {
				if (dalbeTorPinpad.in_cartao_rede_adquirente != null && dalbeTorPinpad.in_cartao_registro_indice.intValue() >= 0) {
					redePinpad = dalbeTorPinpad.AcquirerGet(dalbeTorPinpad.in_cartao_rede_adquirente, dalbeTorPinpad.in_cartao_registro_indice);
				} else {
					redePinpad = null;
				}
			} else {
				redePinpad = null;
			}
		} else {
			redePinpad = null;
		}

		// Overwrites the shared configuration's parameter arrays, then rebuilds the datastore from
		// it and filters it by transaction type.
		io_cfg_data.io_cfg_parametro = receive.io_cfg_parametro;
		io_cfg_data.in_bits_index = receive.in_bits_index;
		io_cfg_data.in_parametros_index = receive.in_parametros_index;

		io_transaction_manager
				.configureTransactionDataStore(io_transaction_manager.io_client_to_server.createConfiguracaoPesquisar(io_cfg_data));
		io_transaction_manager.DatastoreGet().TransacaoTipoFiltrar(dalbeTorTransacao.is_tipo);
		// New working keys and a fee, when the server sends them, replace the current ones.
		if (receive.getChavesCriptograficas() != null) {
			VSPagueConfiguracaoChavesCriptograficas chavesCriptograficas = receive.getChavesCriptograficas();
			ManagerGet().io_client.configureWorkingKeys(chavesCriptograficas.getPinWorkingKey(),
					chavesCriptograficas.getPinDesWorkingKey(), chavesCriptograficas.getWorkingKey(),
					chavesCriptograficas.getWorkingKeyCrypt());
		}

		if (receive.getValorTaxa() != null) {
			dalbeTorTransacao.in_transacao_taxa = new VeSDecimal(receive.getValorTaxa());
		}

		// the network read by the pinpad may differ from the one configured for the operation
		if (redePinpad != null) {
			// With one parameter whose network differs from the pinpad's, the card's AID and card
			// type must exist in that network's chip list; otherwise message 118 is raised. When a
			// match is found, the pinpad is pointed to that network's EMV id and AID index, and
			// the transaction takes its network.
			if (io_cfg_data.io_cfg_parametro.length == 1) {
				if (!io_cfg_data.io_cfg_parametro[0].io_valor_loja_rede.is_rede.equals(redePinpad)) {
					DalbeTorConfiguracaoParametro dalbeTorConfiguracaoParametroReceive = io_cfg_data.io_cfg_parametro[0];
					if (dalbeTorTransacao.TransacaoCartaoGet() != null && dalbeTorPinpad.in_cartao_rede_adquirente != null && dalbeTorPinpad.in_cartao_rede_adquirente.intValue() > 0) {
						String ls_aid = dalbeTorTransacao.TransacaoCartaoGet().is_aid;
						String ls_tipo_cartao = dalbeTorTransacao.TransacaoCartaoGet().is_tipo;
						DalbeTorValorLojaRedeConfiguracao.Chip[] lo_lst_chip = dalbeTorConfiguracaoParametroReceive.io_valor_loja_rede.io_chip;
						int ln_chip;
						for (ln_chip = 0; ln_chip < lo_lst_chip.length; ln_chip++) {
							if (lo_lst_chip[ln_chip].is_application_identifier.equals(ls_aid)
									&& lo_lst_chip[ln_chip].is_tipo_cartao.equals(ls_tipo_cartao)) {
								break;
							}
						}
						if (ln_chip >= lo_lst_chip.length) {
							DalbeTorMessageOld lo_message = DalbeTorMessageOld.MessageGet(118);
							throw new RuntimeException(new StringBuilder("[").append(lo_message.CodeGet())
									.append("] ").append(lo_message.toString(
											new Object[] { dalbeTorConfiguracaoParametroReceive.io_valor_loja_rede.is_rede, ls_aid }))
									.toString());
						}
						dalbeTorPinpad.in_cartao_rede_adquirente = dalbeTorConfiguracaoParametroReceive.io_valor_loja_rede.io_configuracao.in_emv_identificacao;
						dalbeTorPinpad.in_cartao_registro_indice = lo_lst_chip[ln_chip].in_aid_index;
						dalbeTorTransacao.is_rede = io_cfg_data.io_cfg_parametro[0].io_valor_loja_rede.is_rede;
						dalbeTorTransacao.is_rede_versao = io_cfg_data.io_cfg_parametro[0].io_valor_loja_rede.is_rede_versao;
					}
				}

			} else {
				// With several parameters, networks are tried in the datastore's EMV priority
				// order. The first network with a chip matching the AID and card type wins and the
				// search stops; with no match, everything stays as read.
				VeSInteger[] redePrioridade = io_transaction_manager.DatastoreGet().getAcquirerEMVIdentifyList();
				if (redePrioridade.length > 0) {
					String ls_aid = dalbeTorTransacao.TransacaoCartaoGet().is_aid;
					String ls_tipo_cartao = dalbeTorTransacao.TransacaoCartaoGet().is_tipo;
					loop_parar:
					for (VeSInteger redeEmv : redePrioridade) {
						for (int j = 0; j < io_cfg_data.io_cfg_parametro.length; j++) {
							if (io_cfg_data.io_cfg_parametro[j].io_valor_loja_rede.io_configuracao.in_emv_identificacao != null && redeEmv.intValue() == io_cfg_data.io_cfg_parametro[j].io_valor_loja_rede.io_configuracao.in_emv_identificacao.intValue()) {
								DalbeTorValorLojaRedeConfiguracao.Chip[] lo_lst_chip = io_cfg_data.io_cfg_parametro[j].io_valor_loja_rede.io_chip;
								for (DalbeTorValorLojaRedeConfiguracao.Chip chip : lo_lst_chip) {
									if (chip.is_application_identifier.equals(ls_aid)
											&& chip.is_tipo_cartao.equals(ls_tipo_cartao)) {
										dalbeTorPinpad.in_cartao_rede_adquirente = io_cfg_data.io_cfg_parametro[j].io_valor_loja_rede.io_configuracao.in_emv_identificacao;
										dalbeTorPinpad.in_cartao_registro_indice = chip.in_aid_index;
										dalbeTorTransacao.is_rede = io_cfg_data.io_cfg_parametro[j].io_valor_loja_rede.is_rede;
										dalbeTorTransacao.is_rede_versao = io_cfg_data.io_cfg_parametro[j].io_valor_loja_rede.is_rede_versao;
										break loop_parar;
									}
								}
							}
						}
					}
				}
			}

			// A known card number narrows the datastore further.
			if (dalbeTorTransacao.TransacaoCartaoGet() != null) {
				if (dalbeTorTransacao.TransacaoCartaoGet().is_cartao_numero != null) {
					io_transaction_manager.DatastoreGet().CartaoNumeroFiltrar(dalbeTorTransacao.TransacaoCartaoGet().is_cartao_numero, true);
				}
			}
		}
		// Cancellation narrows the bits using this transaction.
		if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR.equals(dalbeTorTransacao.is_tipo)) {
			io_transaction_manager.DatastoreGet().TransacaoCancelamentoFiltrarBits(dalbeTorTransacao);
		}

		// Bill, booklet and card payments narrow the datastore by account parameters when
		// parameter indices exist. The type is read from the manager's current transaction.
		if ((io_cfg_data.in_parametros_index.length > 0) && (DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_PAGAR.equals(io_transaction_manager.TransactionGet().is_tipo)
				|| DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_CARNE_PAGAR.equals(io_transaction_manager.TransactionGet().is_tipo)
				|| DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PAGAR.equals(io_transaction_manager.TransactionGet().is_tipo))) {
			io_transaction_manager.DatastoreGet().TransacaoTipoContaParametroFiltrar();
		}


	}

	public IUpdateConfiguration getStatusUpdateControler() {
		return statusUpdateControler;
	}

	/**
	 * Runs the request through ServerIntegrationProtocol, which returns failures as objects
	 * instead of throwing them. Specific types are tested before the general Exception so each
	 * keeps its own code: timeout 30001, cancellation 30007, and security, input/output and any
	 * other exception 30006. Any object that is not an exception is returned as the reply.
	 */
	private Object sendReceiveHttp(IVSPagueClient dalbeTorClient, int timeoutService, byte[] bytes) throws Exception {
		Object receive = ServerIntegrationProtocol.executingService(dalbeTorClient, timeoutService, bytes);

		if (receive instanceof TimeoutException te) {
			LOGGER.debug("Timeout da requisi\u00e7\u00e3o", te);
			throw new DalbeTorClientException(ClientMensagem.tempoExcedidoRespostaTransacao.mensagem(), 30001);
		}

		if (receive instanceof CancellationException er) {
			LOGGER.debug("Requisi\u00e7\u00e3o cancelada", er);
			throw new DalbeTorClientException(ClientMensagem.transacaoProcessandoInterrompida.mensagem(), 30007);
		}

		if (receive instanceof SecurityException se) {
			LOGGER.debug("Terminal nao autorizado", se);
			throw new DalbeTorClientException(ClientMensagem.terminaNaoAutorizado.mensagem(), 30006);
		}

		if (receive instanceof IOException ie) {
			LOGGER.debug("Erro de conexao", ie);
			throw new DalbeTorClientException(ClientMensagem.erroConexaoVSPagueServer.mensagem(), 30006);
		}

		if (receive instanceof Exception e) {
			LOGGER.debug("Erro no processamento do servico", e);
			throw new DalbeTorClientException(ClientMensagem.falhaNoProcessamento.mensagem(), 30006);
		}
		return receive;
	}

}
