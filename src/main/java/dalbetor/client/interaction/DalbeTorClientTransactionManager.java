package dalbetor.client.interaction;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lib.VBIMain;
import lib.comm.VeSComm;
import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.type.VeSInteger;
import lib.type.VeSMethod;
import lib.xml.VBIXmlException;

import dalbetor.automation.DalbeTorClientAutomationInteraction;
import dalbetor.client.VSPagueClientCommandLine;
import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.device.VSPaguePinpadAbecs;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.transacao.DalbeTorWindowProcessar;
import dalbetor.client.lib.graphic.window.ClientWindowProgress;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.structure.DalbeTorConfiguracaoClient;
import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.VSPagueConfiguracaoImpressora;

/**
 * Gerenciador de transacoes de um client: recebe a transacao pedida pela interacao (tela ou automacao),
 * processa-a numa thread propria pela janela de processamento (oculta quando o client nao e visivel) e devolve o
 * resultado a interacao. Guarda a transacao corrente e o datastore da configuracao.
 */
public class DalbeTorClientTransactionManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorClientTransactionManager.class);

	public DalbeTorClient io_client;
	public DalbeTorClientToServer io_client_to_server;
	public DalbeTorConfiguracaoClient io_datastore;
	public DalbeTorWindowProcessar io_wn_processar;

	private volatile DalbeTorTransacao io_transaction;
	private volatile Thread io_thd_processing;
	private final Map<String, Boolean> io_informacoes_adicionais = new LinkedHashMap<>();
	private final Map<String, ArrayList<Object>> io_produtos = new LinkedHashMap<>();

	/** Textos de andamento para quem acompanha o processamento oculto (interacao com a automacao). */
	private final Observable io_mensagens = new Observable() {
		@Override
		public void notifyObservers(Object ao_object) {
			setChanged();
			super.notifyObservers(ao_object);
		}
	};

	public DalbeTorClientTransactionManager(DalbeTorClient ao_client, DalbeTorClientToServer ao_client_to_server) {
		io_client = ao_client;
		io_client_to_server = ao_client_to_server;
	}

	/**
	 * Inicia o gerenciador. No driver a comunicacao e a configuracao ja foram feitas pela interacao; sem elas (client
	 * unico em modo driver) a configuracao vem do .conf salvo no diretorio. Nos demais modos: identificacao e ativacao
	 * com o servidor (configuracao local quando ele nao responde) e a abertura da comunicacao com a automacao.
	 */
	public void Start() throws DalbeTorClientException {
		try {
			if (!io_client.ArgumentsClientGet().isDriver()) {
				io_client_to_server.Start(this);
				if (io_client.isLoadFilesConfigurationOnStart()) {
					try {
						io_client_to_server.ServicoIdentificarEnviar();
						io_client_to_server.StatusUpdate();
					} catch (Exception ex) {
						LOGGER.warn("servidor indisponivel, iniciando com a configuracao local: {}", ex.getMessage());
						if (io_client_to_server.ConfiguracaoDataGet() == null) {
							io_client_to_server.arquivosConfiguracaoCarregar();
						}
						io_client_to_server.initAutomation();
					}
				} else {
					io_client_to_server.loadInteractionOffline();
				}
			} else {
				io_client_to_server.loadInteractionOffline();
			}
			WindowProgressInstanciar();
			LOGGER.info("{} gerenciador de transacoes iniciado no modo {}", io_client.getClientId(), io_client.getProcessingMode());
		} catch (DalbeTorClientException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DalbeTorClientException(ex);
		}
	}

	/** Cria a janela de processamento das transacoes, uma vez. */
	public void WindowProgressInstanciar() {
		if (io_wn_processar == null) {
			io_wn_processar = new DalbeTorWindowProcessar(this);
		}
	}

	/**
	 * Pega a transacao da interacao e a processa numa thread propria; ao fim o resultado volta a interacao (Send).
	 */
	public void TransactionRequest(final DalbeTorTransactionInteraction ao_interaction) throws Exception {
		final DalbeTorTransacao lo_transacao = ao_interaction.Receive();
		if (lo_transacao == null) {
			return;
		}
		io_informacoes_adicionais.clear();
		io_produtos.clear();
		TransactionSet(lo_transacao);
		if (io_datastore != null) {
			io_datastore.Reset(lo_transacao);
		}
		LOGGER.info("{} transacao \"{}\" requisitada", getTransactionId(), lo_transacao.is_tipo);
		final Thread lo_thread = new Thread(() -> TransactionProcess(ao_interaction, lo_transacao), "processamento-" + io_client.getClientId());
		io_thd_processing = lo_thread;
		lo_thread.start();
	}

	private void TransactionProcess(DalbeTorTransactionInteraction ao_interaction, DalbeTorTransacao ao_transacao) {
		try {
			if (ao_transacao.ib_tem_resposta) {
				TransacaoConfirmar(ao_transacao);
			} else {
				PinpadIniciar();
				WindowProgressInstanciar();
				io_wn_processar.TransacaoProcessar(ao_transacao);
			}
		} catch (Throwable ex) {
			LOGGER.error("{} falha no processamento da transacao", getTransactionId(), ex);
			final DalbeTorTransacao lo_transacao = io_transaction != null ? io_transaction : ao_transacao;
			if (lo_transacao.io_problem == null) {
				lo_transacao.io_problem = ex;
			}
			io_client.clientException(ex);
		} finally {
			ao_interaction.Send(io_transaction != null ? io_transaction : ao_transacao);
		}
	}

	/**
	 * Cria o pinpad do client quando ainda nao ha um e a configuracao ja chegou: a ligacao (XML de VeSComm) vem do
	 * argumento -getcard ou da configuracao do terminal. Sem ligacao, ou sem pinpad nela, o client segue sem pinpad.
	 */
	public void PinpadIniciar() {
		if (io_client.PinpadGet() != null || io_datastore == null || io_datastore.ConfiguracaoDataGet() == null) {
			return;
		}
		final VSPagueClientCommandLine lo_command_line = io_client.ArgumentsClientGet().CommandLineGet();
		String ls_pinpad = lo_command_line.ValueGet(lo_command_line.PINPadGetCard());
		if (ls_pinpad == null && io_datastore.ConfiguracaoDataGet().io_cfg_terminal != null) {
			ls_pinpad = io_datastore.ConfiguracaoDataGet().io_cfg_terminal.is_cfg_pinpad;
		}
		if (ls_pinpad == null || ls_pinpad.isEmpty()) {
			return;
		}
		VeSComm lo_comm = null;
		try {
			lo_comm = VeSComm.Factory(ls_pinpad);
			io_client.PinpadSet(new VSPaguePinpadAbecs(this, lo_comm, this::MensagemNotificar));
			LOGGER.info("{} pinpad {} conectado", io_client.getClientId(), io_client.PinpadGet().is_pinpad_modelo);
		} catch (Exception ex) {
			LOGGER.warn("{} pinpad nao encontrado: {}", io_client.getClientId(), ex.getMessage());
			if (lo_comm != null) {
				lo_comm.DisconnectAll();
			}
		}
	}

	/** Confirmacao (terceira perna) da transacao ja respondida: positiva, ou desfazimento quando a resposta mudou. */
	private void TransacaoConfirmar(DalbeTorTransacao ao_transacao) throws Exception {
		ao_transacao.in_perna = new VeSInteger(3L);
		ao_transacao.ib_tem_resposta = false;
		LOGGER.info("{} confirmando transacao {} (resposta {})", getTransactionId(), ao_transacao.in_sequencial, ao_transacao.is_resposta);
		io_client_to_server.TransactionSend(ao_transacao);
	}

	/** Espera o processamento em andamento terminar (nada, quando chamado pela propria thread do processamento). */
	public void ForRequestWait() {
		final Thread lo_thread = io_thd_processing;
		if (lo_thread != null && lo_thread != Thread.currentThread()) {
			try {
				lo_thread.join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public Thread ThreadProcessingGet() {
		return io_thd_processing;
	}

	public DalbeTorTransacao TransactionGet() {
		return io_transaction;
	}

	public void TransactionSet(DalbeTorTransacao ao_transaction) {
		io_transaction = ao_transaction;
	}

	/** Identificacao da transacao corrente nos logs: client e sequencial do client. */
	public String getTransactionId() {
		final DalbeTorTransacao lo_transacao = io_transaction;
		return io_client.getClientId() + ":" + (lo_transacao != null ? lo_transacao.in_sequencial_client : "-");
	}

	/**
	 * Executa o metodo com a janela de andamento (oculta quando o client nao e visivel; o texto vai entao a quem
	 * acompanha o processamento) e devolve o resultado; um erro do metodo sai como o proprio.
	 */
	public Object ProcessAdd(final VeSMethod ao_method, final Object[] ao_args, boolean ab_cancelar, String as_mensagem, ImageIcon ao_icone) throws Exception {
		final boolean lb_visivel = DalbeTorClient.VISIBLE && !isTefOculto();
		if (!lb_visivel && as_mensagem != null) {
			MensagemNotificar(as_mensagem);
		}
		final Object[] lo_resultado = new Object[2];
		new ClientWindowProgress(io_transaction != null ? io_transaction.is_tipo : VBIMain.ApplicationTitleGet(), ao_icone, as_mensagem, ab_cancelar, lb_visivel).ThreadExecute(() -> {
			try {
				lo_resultado[0] = ao_method.Invoke(ao_args);
			} catch (Exception ex) {
				lo_resultado[1] = ex;
			}
		});
		if (lo_resultado[1] != null) {
			throw (Exception) lo_resultado[1];
		}
		return lo_resultado[0];
	}

	public void ObserverAdd(Observer ao_observer) {
		io_mensagens.addObserver(ao_observer);
	}

	/** Texto de andamento do processamento (ex.: mensagem do pinpad) para quem o acompanha. */
	public void MensagemNotificar(String as_mensagem) {
		io_mensagens.notifyObservers(as_mensagem);
	}

	/** Imprime o comprovante na impressora configurada (ou na padrao); false quando nao foi possivel. */
	public boolean ComprovantePrint(String as_comprovante) {
		try {
			final String ls_impressora = ConfiguracaoImpressoraGet().is_impressora_nome;
			PrintService lo_impressora = PrintServiceLookup.lookupDefaultPrintService();
			for (PrintService lo_service : PrintServiceLookup.lookupPrintServices(null, null)) {
				if (lo_service.getName().equalsIgnoreCase(ls_impressora)) {
					lo_impressora = lo_service;
				}
			}
			if (lo_impressora == null) {
				LOGGER.error("nenhuma impressora disponivel para o comprovante");
				return false;
			}
			lo_impressora.createPrintJob().print(new SimpleDoc(as_comprovante.getBytes(StandardCharsets.UTF_8), DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
			return true;
		} catch (Exception ex) {
			LOGGER.error("falha na impressao do comprovante", ex);
			return false;
		}
	}

	/** Impressora da configuracao de comunicacao do terminal (ou da loja). */
	public VSPagueConfiguracaoImpressora ConfiguracaoImpressoraGet() throws VBIXmlException {
		final DalbeTorConfiguracaoData lo_cfg = io_client_to_server.ConfiguracaoDataGet();
		String ls_xml = null;
		if (lo_cfg != null) {
			ls_xml = lo_cfg.io_cfg_terminal != null && lo_cfg.io_cfg_terminal.XmlComunicacaoGet() != null ? lo_cfg.io_cfg_terminal.XmlComunicacaoGet() : lo_cfg.is_cfg_comunicacao;
		}
		return new VSPagueConfiguracaoImpressora(ls_xml != null ? ls_xml : "");
	}

	/** TEF oculto: modo de processamento 5. */
	public boolean isTefOculto() {
		return io_client.in_mode == 5;
	}

	public DalbeTorConfiguracaoClient DatastoreGet() {
		return io_datastore;
	}

	/** Datastore criado da configuracao recebida. */
	public void initDataStoreTransaction(DalbeTorConfiguracaoData ao_cfg_data) throws Exception {
		configureTransactionDataStore(io_client_to_server.createConfiguracaoPesquisar(ao_cfg_data));
	}

	public void configureTransactionDataStore(DalbeTorConfiguracaoClient ao_datastore) {
		io_datastore = ao_datastore;
		if (ao_datastore != null) {
			ao_datastore.Reset(io_transaction);
		}
	}

	/** Informacao adicional do produto lida do cartao, com a indicacao de valor. */
	public void InformacoesAdicionaisSet(String as_informacao, boolean ab_valor) {
		io_informacoes_adicionais.put(as_informacao, ab_valor);
	}

	/** Sub-produtos de um produto lido do cartao. */
	public void ProdutosSet(String as_produto, ArrayList<Object> ao_sub_produtos) {
		io_produtos.put(as_produto, ao_sub_produtos);
	}

	/**
	 * Fim da instancia do client (conexao da automacao encerrada): aborta o comando pendente do pinpad, interrompe o
	 * processamento em andamento e espera o seu fim; depois encerra a interacao com a automacao, o pinpad e a conexao.
	 */
	public void FinalizeInstance(boolean ab_comunicacao_sucesso) {
		LOGGER.info("{} finalizando a instancia (comunicacao {})", io_client.getClientId(), ab_comunicacao_sucesso ? "encerrada" : "interrompida");
		final Thread lo_thread = io_thd_processing;
		if (lo_thread != null && lo_thread.isAlive() && lo_thread != Thread.currentThread()) {
			final DalbeTorPinpad lo_pinpad = io_client.PinpadGet();
			if (lo_pinpad != null && lo_pinpad.Connected()) {
				try {
					lo_pinpad.PP_Abort();
				} catch (VeSPinpadCompartilhado.VeSPinpadCompartilhadoException ex) {
					LOGGER.warn("falha ao abortar o comando do pinpad: {}", ex.getMessage());
				}
			}
			// a thread recebe o EOT do comando abortado dentro de SendReceive (sincronizado no pinpad); so depois e interrompida
			synchronized (lo_pinpad != null ? lo_pinpad : lo_thread) {
				lo_thread.interrupt();
			}
			ForRequestWait();
		}
		final DalbeTorClientAutomationInteraction lo_interaction = io_client_to_server.io_client_automation_interaction;
		io_client_to_server.io_client_automation_interaction = null;
		if (lo_interaction != null) {
			lo_interaction.Finalize();
		}
		try {
			io_client.PinpadConfiguracaoLimpar();
		} catch (Exception ex) {
			LOGGER.warn("falha ao fechar o pinpad: {}", ex.getMessage());
		}
		if (io_client.ConnectionMainGet() != null) {
			io_client.ConnectionMainGet().DisconnectAll();
		}
		io_transaction = null;
	}
}
