/*
 * Connects a commercial application to the transaction manager and relays messages from the
 * pinpad/server receive thread back to that application. ServicoIniciar first runs
 * ServidorConectar, which starts the client-to-server link, applies establishment, store and
 * terminal when all three are given, registers the connection identifier and, in that
 * pre-configured case, activates and starts the transaction manager. The started flag is set only
 * after that and the superclass startup both succeed; ServicoExecutar refuses commands until it is
 * set, and ServicoFinalizar clears it. After PinpadClose, observed messages are dropped.
 */
package dalbetor.automation;

import java.util.Observable;
import java.util.Observer;

import lib.VBI;
import lib.comm.VeSComm;
import lib.file.VBIFile;
import lib.type.VeSException;
import lib.type.VeSInteger;

import dalbetor.client.InstanceCallback;
import dalbetor.client.VSPagueClientMainInstance;
import dalbetor.client.interaction.StatusUpdate;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.common.type.DalbeTorMessageOld;
import dalbetor.exception.VSPagueClientException;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.structure.DalbeTorActivate;

public class VSPagueClientAutomationInteractionDriver extends VSPagueClientAutomationInteractionBackground implements Observer  {

	/**
	 * The same comm object given to the superclass, kept here so threadReceiveAlive can ask
	 * whether it is still connected.
	 */
	private VeSComm	socket;

	/**
	 * Timeout in milliseconds for the server identification request.
	 */
	private final static int	SERVICE_TIMEOUT	= 15000; //15s
	/**
	 * Any exception before the end of ServicoIniciar leaves this false, so later commands are
	 * rejected.
	 */
	private boolean	ib_servico_iniciar_sucesso;

	/**
	 * Set by PinpadClose; nothing here resets it, so from then on update returns at once.
	 */
	private boolean ib_observer_disabled;


	/**
	 * Construtor do Driver
	 */
	public VSPagueClientAutomationInteractionDriver(DalbeTorClientTransactionManager ao_transaction_manager, VeSComm ao_comm, InstanceCallback callback) throws Exception {
		super(ao_transaction_manager, ao_comm, callback);
		this.socket = ao_comm;
	}

	@Override
	boolean threadReceiveAlive() {
		// A null socket counts as not alive, as does a socket that reports it is disconnected.
		if(this.socket != null && this.socket.Connected()) {
			return true;
		}
		return false;
	}

	@Override
	protected void ServicoIniciar(final DalbeTorClientToAutomation ao_automation) throws VeSException {

		// If connecting throws, the superclass startup is skipped and the started flag stays
		// false.
		this.ServidorConectar(ao_automation);

		super.ServicoIniciar(ao_automation);
		this.ib_servico_iniciar_sucesso = true;
	}

	private final void ServidorConectar(DalbeTorClientToAutomation ao_automation) throws VeSException {

		// Both values are required because they are lower- and upper-cased for the connection
		// identifier. A missing one aborts before any connection starts.
		if (ao_automation.computador_nome == null || ao_automation.computador_endereco == null)
			throw new VSPagueClientException(DalbeTorMessageOld.MessageGet(117));

		//# inicializa variaveis de comunicacao com servidor
		try {
			// Both checked and unchecked failures are wrapped, so callers see a single exception
			// type.
			this.TransactionManagerGet().io_client_to_server.Start(this.TransactionManagerGet());
		} catch (VeSException e) {
			throw new VSPagueClientException(e);
		} catch (Exception e) {
			throw new VSPagueClientException(e);
		}

		//# identifica tentativa de ativacao pre-configurada
		final boolean	ib_ativacao_preconfigurada = (
					ao_automation.estabelecimento != null &&
					ao_automation.loja != null &&
					ao_automation.terminal != null
					);

		//# configura parametros
		try {
			if (ib_ativacao_preconfigurada) {
				this.TransactionManagerGet().io_client.setEstabelecimento(ao_automation.estabelecimento);
				this.TransactionManagerGet().io_client.setLoja(ao_automation.loja);
				this.TransactionManagerGet().io_client.setTerminal(ao_automation.terminal);
				// The token is copied with the three identifiers even when it is null.
				this.TransactionManagerGet().io_client.setToken(ao_automation.pdv_token);
				try {
					// A failed load is only logged, so activation goes on with whatever state the
					// client already holds.
					this.TransactionManagerGet().io_client_to_server.arquivosConfiguracaoCarregar();
				} catch (Exception e) {
					LOGGER.info("Erro ao carregar configuracao", e);
				}
			}
		} catch (Exception e) {
			LOGGER.warn("nao foi possivel carregar as configuracoes do disco", e);
		}


		// The identifier's first part joins application and version with a space, e.g. "PDV" and
		// "1.2" give "PDV 1.2". A null value appears as "null". Establishment, store and terminal
		// come from the client, so any pre-configured values set above are used.
		this.TransactionManagerGet().io_client_to_server.ConnectionIdentifierDriverSet(
					new StringBuilder(String.valueOf(ao_automation.aplicacao)).append(" ").append(ao_automation.versao).toString(),
					ao_automation.computador_nome.toLowerCase(),
					new String[] {ao_automation.computador_endereco.toUpperCase()},
					null,
					this.TransactionManagerGet().io_client.getEstabelecimento(),
					this.TransactionManagerGet().io_client.getLoja(),
					this.TransactionManagerGet().io_client.getTerminal(),
					ao_automation.transacao_cnpj_cpf);

		try {

			Object	lo_activate;

			// Without pre-configured activation nothing is activated and the transaction manager
			// is not started here. Any failure in this block surfaces as DalbeTorClientException.
			if (ib_ativacao_preconfigurada) {
				//# solicita nova ativacao quando houver ativacao a processar
				if (this.TransactionManagerGet().io_client_to_server.isAtivacaoProcessar()) {
					// A pending activation triggers a fresh request; otherwise the stored
					// activation is reused.
					lo_activate = this.ServicoAtivarEnviar();
				}
				//# usa a ativacao existente
				else {
					lo_activate = this.TransactionManagerGet().io_client_to_server.getActivate();
				}

				this.setServicoAtivar(lo_activate);

				// The manager starts only after activation and application configuration have both
				// completed.
				this.GerenciadorTransacaoIniciar();
			}
		} catch (Exception e) {
			// Every exception in this block is wrapped in a new DalbeTorClientException, including
			// one already thrown by setServicoAtivar.
			throw new DalbeTorClientException(e);
		}
	}


	/**
	 * An I/O error on the configuration file deletes that file so a new one is requested;
	 * processing then continues with items_info null.
	 */
	private final void ServicoIdentificarEnviar(DalbeTorClientToAutomation ao_automation) throws Exception {
		String[]	items_info = null;
		try {
			items_info = this.TransactionManagerGet().io_client_to_server.ServicoIdentificarEnviar(SERVICE_TIMEOUT);
		} catch (VBIFile.VBIFileInputOutputException e) {
			VBI.Trace("Deletando o arquivo " + this.TransactionManagerGet().io_client.NomeArquivoConfiguracaoCriar() + " para solicitar um novo: " + VeSException.MessageGet(e));
			VBIFile.FileDelete(this.TransactionManagerGet().io_client.NomeArquivoConfiguracaoCriar());
		}

		//# identifica aplicacao comercial
		if (ao_automation.transacao_cnpj_cpf != null) {
			ao_automation.estabelecimento	= this.TransactionManagerGet().io_client.getEstabelecimento();
			ao_automation.loja				= this.TransactionManagerGet().io_client.getLoja();
			ao_automation.terminal			= this.TransactionManagerGet().io_client.getTerminal();

			if (items_info != null) {

				// Each item loses its semicolons and has double spaces collapsed in one pass, so
				// "A;B  C" becomes "AB C" but four spaces only shrink to two.
				for (int ln_1 = 0; ln_1 < items_info.length; ++ln_1) {
					//# trata informacoes
					items_info[ln_1] = items_info[ln_1].replaceAll(";", "").replaceAll("  ", " ");

				}

				// Positions 10 through 21 become, in this order, the twelve entries of
				// transacao_opcao, and position 22 becomes the single message. Empty strings
				// become null.
				String	ls_nome_fantasia	= (!items_info[10].isEmpty() ? items_info[10] : null);
				String	ls_endereco			= (!items_info[11].isEmpty() ? items_info[11] : null);
				String	ls_numero			= (!items_info[12].isEmpty() ? items_info[12] : null);
				String	ls_cep				= (!items_info[13].isEmpty() ? items_info[13] : null);
				String	ls_bairro			= (!items_info[14].isEmpty() ? items_info[14] : null);
				String	ls_cidade			= (!items_info[15].isEmpty() ? items_info[15] : null);
				String	ls_estado			= (!items_info[16].isEmpty() ? items_info[16] : null);
				String	ls_pais				= (!items_info[17].isEmpty() ? items_info[17] : null);
				String	ls_fone				= (!items_info[18].isEmpty() ? items_info[18] : null);
				String	ls_email			= (!items_info[19].isEmpty() ? items_info[19] : null);
				String	ls_site				= (!items_info[20].isEmpty() ? items_info[20] : null);
				String	ls_complemento		= (!items_info[21].isEmpty() ? items_info[21] : null);
				ao_automation.mensagem		= (!items_info[22].isEmpty() ? new String[]{items_info[22]} : null);

				ao_automation.transacao_opcao = new String[] {
							//- monta endereco
							ls_nome_fantasia, ls_endereco, ls_numero, ls_cep, ls_bairro, ls_cidade, ls_estado, ls_pais, ls_fone, ls_email, ls_site, ls_complemento
					};

			}
		} else if (ao_automation.estabelecimento != null &&
					ao_automation.loja != null &&
					ao_automation.terminal != null) {

			//# valida se aplicacao solicita mesmas informacoes pre configuradas
			if (this.TransactionManagerGet().io_client.getEstabelecimento().equals(ao_automation.estabelecimento) &&
						this.TransactionManagerGet().io_client.getLoja().equals(ao_automation.loja) &&
						this.TransactionManagerGet().io_client.getTerminal().equals(ao_automation.terminal)) {
				//# deu tudo certo, não força nada
			}
			else {
				DalbeTorMessageOld	lo_message= DalbeTorMessageOld.MessageGet(126);
				// The three identifiers are joined with backslashes, e.g. "10\2\3", and passed as
				// the message argument.
				String	ls_message = lo_message.toString(new Object[] {
							ao_automation.estabelecimento + '\\' + ao_automation.loja + '\\' + ao_automation.terminal
							});
				throw new DalbeTorClientException(ls_message, lo_message.CodeGet());
			}
		}
		else {
			// Reached when neither a CNPJ/CPF nor all three identifiers were sent.
			throw new DalbeTorClientException(DalbeTorMessageOld.MessageGet(117));
		}


		VSPagueClientMainInstance.setDefaultLayoutConf(
				this.TransactionManagerGet().io_client_to_server.ParameterInformationGet().getLayout());

		// Registers the identifier again, now with the automation's identifiers, which the
		// CNPJ/CPF branch has filled from the client.
		this.TransactionManagerGet().io_client_to_server.ConnectionIdentifierDriverSet(
					new StringBuilder(String.valueOf(ao_automation.aplicacao)).append(" ").append(ao_automation.versao).toString(),
					ao_automation.computador_nome.toLowerCase(),
					new String[] {ao_automation.computador_endereco.toUpperCase()},
					null,
					ao_automation.estabelecimento,
					ao_automation.loja,
					ao_automation.terminal,
					ao_automation.transacao_cnpj_cpf);
	}


	/**
	 * The result is not necessarily a DalbeTorActivate; setServicoAtivar handles the other case.
	 */
	private Object ServicoAtivarEnviar() throws Exception {

		//# solicita a ativacao via driver
		final Object lo_activate = this.TransactionManagerGet().io_client_to_server.statusUpdateDriver(StatusUpdate.NONE, true);

		return lo_activate;

	}

	private void setServicoAtivar(final Object lo_activate) throws DalbeTorClientException {

		// Only a DalbeTorActivate is processed; any other value is traced, and the configuration
		// step below still runs.
		if (lo_activate instanceof DalbeTorActivate) {
			this.TransactionManagerGet().io_client_to_server.ServicoAtivarProcessar(lo_activate);
		} else {
			VBI.Trace("Recebido " + lo_activate + " na ativação ao invés de um DalbeTorActivate. Próximo passo é configurar a aplicação comercial...");
		}

		//# configura a aplicacao comercial
		this.TransactionManagerGet().io_client_to_server.AutomacaoConfigurar(
					this.TransactionManagerGet().io_client_to_server.ConfiguracaoDataGet().is_cfg_comunicacao,
					this.TransactionManagerGet().io_client_to_server.ConfiguracaoDataGet().io_cfg_terminal.XmlComunicacaoGet()
					);
	}

	private final void GerenciadorTransacaoIniciar() throws DalbeTorClientException {
		// The mode must be set before Start.
		this.TransactionManagerGet().io_client.in_mode = 3;
		this.TransactionManagerGet().Start();
	}

	/**
	 * Encaminha a solicitacao de execucao de comando para o gerenciador de transacao
	 *
	 */
	@Override
	protected void ServicoExecutar(DalbeTorClientToAutomation ao_automation) throws DalbeTorClientException {
		// The name is matched case-insensitively and replaced before the command is dispatched.
		if (is_automacao_nome != null && "destaxa".equalsIgnoreCase(is_automacao_nome)) {
			is_automacao_nome = "DTXDriver";
		}
		if (!this.ib_servico_iniciar_sucesso) {
			// The receive thread is interrupted before the command is rejected.
			this.io_thd_receive.Interrupt(null);
			throw new DalbeTorClientException(DalbeTorMessageOld.MessageGet(124));
		}

		super.ServicoExecutar(ao_automation);
	}

	@Override
	protected void ServicoFinalizar(DalbeTorClientToAutomation ao_automation) throws Exception {
		// Cleared before the superclass call, so commands are refused even if finalization throws.
		this.ib_servico_iniciar_sucesso = false;

		super.ServicoFinalizar(ao_automation);
	}

	@Override
	protected void PinpadClose() {
		this.ib_observer_disabled = true;
	}

	//# encaminha mensagens da thread de recepcao de informacoes do pinpad/servidor para APLICACAO COMERCIAL
	@Override
	public void update(Observable ao_observable, Object ao_object) {

		if (this.ib_observer_disabled) {
			return;
		}

		// Each forwarded message is a fresh object carrying only the collection sequence, return
		// code and message.
		DalbeTorClientToAutomation lo_transacao = new DalbeTorClientToAutomation();
		// Pre-increment on the shared counter: a counter at 0 gives this message 1.
		lo_transacao.automacao_coleta_sequencial = new VeSInteger(++this.in_sequencial_incrementar);
		lo_transacao.automacao_coleta_retorno = VeSInteger.ONE;
		// The argument must be a String. Quotes are removed, line breaks become spaces, runs of
		// spaces collapse, and the result is trimmed and upper-cased. E.g. " ok\r\n  \"done\" "
		// becomes "ok   done", then "OK DONE".
		lo_transacao.automacao_coleta_mensagem= new String[] { ((String)ao_object).trim().replaceAll("\"", "").replaceAll("\r\n", " ").replaceAll("\r", " ").replaceAll("\n", " ").replaceAll("( )+", " ").trim().toUpperCase()};

		//# Envia mensagem formatada para APLICACAO COMERCIAL
		try {
			// The flag is set before sending; send failures are swallowed, so update never throws
			// on a failed send.
			ib_responder_aplicacao_comercial = true;
			this.Send(lo_transacao.toString());
		} catch (Throwable e) {
			//# falha no envio e ignorada
		}

	}

	@Override
	protected boolean SequencialMenorVerificar(DalbeTorClientToAutomation ao_automation) {

		// With no last sequence or no incoming sequence, the result is false. An incoming sequence
		// at or below the last one is stale (true) only when no pending transaction is stored
		// under it. Otherwise that transaction is loaded into io_transaction_receive and false is
		// returned.
		if (this.in_sequencial_ultimo != null &&
					ao_automation.sequencial != null &&
					ao_automation.sequencial.compareTo(this.in_sequencial_ultimo) <= 0) {
			if ((this.io_transaction_receive = this.io_transaction_pendente.get(ao_automation.sequencial)) == null) {
				//# verifica se nao é uma requisicao comando anterior anterior ao ultimo consistido
				return true;
			}
		}

		return false;
	}
	
	@Override
	public void Finalize() {
		// The callback, when present, is always notified with true.
		if(this.instanceCallback != null){
			this.instanceCallback.callback(true);
		}
	}

}
