package dalbetor.client.graphic;

import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;

import lib.VBIApplication;
import lib.VBIMain;
import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.comm.structure.VeSCommSocketConfiguration;
import lib.type.VeSInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.automation.VSPagueClientAutomationInteractionDriver;
import dalbetor.client.InstanceCallback;
import dalbetor.client.VSPagueClientCommandLine;
import dalbetor.client.VSPagueClientMain;
import dalbetor.client.active.DeviceIdentityManager;
import dalbetor.client.interaction.VSPagueClientToServerGenerateSimulatorFile;
import dalbetor.client.interaction.DalbeTorClientToServer;
import dalbetor.client.lib.comm.VSPagueClientCommAplicacaoComercial;
import dalbetor.infrastucture.ServerIntegrationProtocol;

/**
 * Reads the command line, collects the automation ports and creates one client per port for the
 * running operating system. Application, command line and port map are static, so the first
 * instance fixes them for every later one.
 */
public class VSPagueClient {
  // Constantes

  private static final Logger LOGGER = LoggerFactory.getLogger(VSPagueClient.class);

  // Variaveis

  private final String clientId;

  /**
   * Set once, by the first constructor call; it names the application in the unsupported operating
   * system message.
   */
  private static String APPLICATION_NAME;

  /**
   * Keys are port numbers as text, so TreeMap orders them as strings: "10000" comes before "9000".
   * Values start as null and are replaced by the client created for that port. The map is built
   * only when a list or range of ports is given.
   */
  public static SortedMap<String, Object> io_hmp_instance;

  // aplicacao


  private static VBIApplication io_application = null;

  // arquivo de comando

  private static VSPagueClientCommandLine io_command_line = null;

  // classe de endereco da comunicacao

  private final Class<? extends DalbeTorClientToServer> io_client_to_server;

  // porta unica da automacao informada na forma antiga

  private String is_porta_automacao_antiga;

  /*
   * construtor
   */

  public VSPagueClient(String clientId,
                       String as_application_name,
                       String[] as_arguments,
                       VSPagueClientCommandLine ao_command_line,
                       Class<? extends DalbeTorClientToServer> ao_client_to_server
  )throws Throwable {

    // Activation mode "server" ends the process with exit code 1 before anything else is set up.
    String atv = ao_command_line.ValueGet("-atv");
    if(Objects.equals(atv, "server")) {
      LOGGER.error("Ativacao em modo servidor nao suportado");
      VBIMain.Exit(1);
    }

    // Driver mode forces the socket protocol. Otherwise a host argument is only logged as
    // unsupported, and the device identity starts loading in the background.
    if(ao_command_line.isDriver()){
      ServerIntegrationProtocol.currentProtocol =
          ServerIntegrationProtocol.ProtocolType.SOCKET;
    }
    else {
      String hostServer = ao_command_line.ValueGet(ao_command_line.ServerHostArgumentGet());
      if(Objects.nonNull(hostServer) && !hostServer.isBlank()){
        LOGGER.warn("configuracao de host do server nao suportada.");
      }
      DeviceIdentityManager.initializeAsync();
    }

    // Without an id, one is built from the last 8 characters of a random UUID, for example
    // "vspg-id-1a2b3c4d".
    if(clientId == null) {
      this.clientId = "vspg-id-".concat(UUID.randomUUID().toString().substring(28));
    } else {
      this.clientId = clientId;
    }

    // guarda nome da aplicacao

    if( io_application == null ) {

      APPLICATION_NAME = as_application_name;

      // cria a aplicacao

      io_application = DalbeTorClient.createVSPagueVersao(VSPagueClient.APPLICATION_NAME);
    }

    // verifica se deve guardar o comando de entrada

    if( io_command_line == null ) {
      // Only the first command line is kept. Command lines passed to later instances still drive
      // this constructor's checks, but not the static state.
      io_command_line = ao_command_line;
    }

    // guarda a classe da comunicacao com o modulo de negocios

    io_client_to_server = ao_client_to_server;

    // arquivo de parametro montado com as portas da automacao

    String ls_porta_automacao = null;

    // verifica se informaram as portas da automacao atraves da nova forma

    if( (ls_porta_automacao = ao_command_line.ValueGet(ao_command_line.MerchantApplicationPortArgumentGet())) != null ||

        // verifica se informaram as portas com a forma antiga ( descontinuada )

        (ls_porta_automacao = is_porta_automacao_antiga = this.ArgumentoPortaAutomacaoRecebidoModeloAntigoGet(as_arguments)) != null ) {

      // em caso positivo, cria um mapa para armazenar as portas da automacao

      PortaAutomacaoConsistir(ls_porta_automacao);
    }
  }

  // " argumento porta da automacao recebido modelo antigo get "
  //
  // parametros entrados: string[] as_argumentos = argumentos informados
  //

  @Deprecated
  private final String ArgumentoPortaAutomacaoRecebidoModeloAntigoGet( String[] as_arguments ) {

    // indicador de formato oculto

    boolean lb_hidden_format = false;

    // trata os argumentos

    for( int ln_1 = 0; ln_1 < as_arguments.length && !( lb_hidden_format = as_arguments[ln_1].startsWith("-") ); ln_1++ ); return lb_hidden_format ? null :

        // verifica se o primeiro argumento veio com dois pontos ou ponto e virgula

        as_arguments.length <= 0 ? null : ( as_arguments[0].contains(":" ) || as_arguments[0].contains(";" ) ) && as_arguments.length >= 2 ? as_arguments[1] :

            // retorna o terceiro argumento, se possuir 3 ou mais argumentos

            as_arguments.length >= 3 ?
                as_arguments[2] :
                // indica que nao possui porta, forcando a troca para o console ou driver

                null;
  }

  // " porta automacao consistir "
  //
  // parametros entrados: string as_porta_automacao = porta de automacao
  //

  private final void PortaAutomacaoConsistir( String as_porta_automacao ) {
    // consiste a porta de automacao

    String[] ls_portas = as_porta_automacao.split(",");

    // verifica se informaram mais de uma porta

    if( ls_portas.length > 1 || (ls_portas.length == 1 && ls_portas[0].contains("-")) ) {

      // guarda as portas de automacao

      io_hmp_instance = new TreeMap<>();

      // trata as portas

      for( String ls_porta : ls_portas ) {

        // verifica se e intervalo

        if( ls_porta.contains("-") ) {

          // adiciona as portas de valores no intervalo

          String[] ls_range = ls_porta.split("-");

          // consiste o array

          PortasIntervaloValidar(ls_range[0], ls_range[1]);
        }

        // adiciona a porta no map

        else {
          // A single port goes in as a one-element array, so it takes the duplicate check rather
          // than the range path.
          PortasValidar(new String[] { ls_porta });
        }
      }
    }
  }

  /*
   * aplicacao instanciar
   */

  public final DalbeTorClient AplicacaoInstanciar() throws Throwable {return this.AplicacaoInstanciar(null, null, null);}

  // " aplicacao instanciar "
  //
  // parametros entrados: vbicomm ao_comm = comunicacao de automacao
  //

  public final DalbeTorClient AplicacaoInstanciar(
      VeSComm ao_comm,
      VeSCommSocketConfiguration ao_configuration,
      InstanceCallback callback
  ) throws Throwable {

    // variaveis

    DalbeTorClient lo_client = null;

    // verifica se montou um Map para as portas de automacao

    if ( io_hmp_instance != null ) {
      // cria uma instancia para cada porta

      for( int ln_indice = 0; ln_indice < io_hmp_instance.size(); ln_indice++ ) {
        // porta da automacao

        VeSInteger ln_automacao_porta = new VeSInteger(io_hmp_instance.keySet().toArray()[ln_indice].toString());

        // cria a instancia da aplicacao

        io_hmp_instance.put(
            ln_automacao_porta.toString(),
            this.InstanceBySystemOperation(VSPagueClient.io_application, new VSPagueClientArguments(io_command_line, ln_automacao_porta), io_client_to_server, ao_comm, callback)
        );
      }

      // retorna o objeto

      return lo_client;
    }

    else {

      // For a single port or none, one client is created. The port comes from the current-form
      // argument, else from the old form, or is null when neither gives one.
      lo_client = this.InstanceBySystemOperation (

          // guarda a aplicacao

          VSPagueClient.io_application,

          // guarda os argumentos

          new VSPagueClientArguments(

              // comandos informados

              io_command_line,

              // porta de automacao

              io_command_line.ArgumentPresent(io_command_line.MerchantApplicationPortArgumentGet()) ? new VeSInteger(io_command_line.ValueGet(io_command_line.MerchantApplicationPortArgumentGet())) :
                  is_porta_automacao_antiga != null ? new VeSInteger(is_porta_automacao_antiga) : null

          ),
          io_client_to_server,
          ao_comm,
          callback
      );

      // retorna a classe

      return lo_client;
    }
  }

  // " portas validar "
  //
  // parametros entrados: [string] as_portas
  //

  private final void PortasValidar( String[] as_portas ) {
    // trata as portas

    for ( String ls_porta : as_portas ) {

      // consiste a porta

      if( !VeSUtil.Decimal(ls_porta) ) { throw new RuntimeException("Port (" + ls_porta + ") is not a number"); }
      // Accepted ports are 1024 to 65535. A two-element array is a range start and end, and every
      // port in it is added without a duplicate check. This happens before the start-not-above-end
      // check in PortasIntervaloValidar, and an inverted range adds nothing because the loop never
      // runs.
      if( Integer.parseInt(ls_porta) < 1024 || Integer.parseInt(ls_porta) > 65535 ) { throw new RuntimeException("Reserved port: " + ls_porta); }

      // verifica se tem mais de uma porta na array

      // adiciona o intervalo no Map

      if( as_portas.length > 1 ) {

        // adiciona todas as portas do intervalo

        for( int ln_1 = Integer.parseInt(as_portas[0]); ln_1 <= Integer.parseInt(as_portas[1]); ln_1++ ) {

          // adiciona a porta

          VSPagueClient.io_hmp_instance.put( String.valueOf(ln_1), null );
        }
      }

      // valida a porta informada

      else {

        // verifica se nao tentou inserir portas duplicadas

        if( VSPagueClient.io_hmp_instance.containsKey(ls_porta) ) { throw new RuntimeException("Duplicate port: " + ls_porta); }

        else { VSPagueClient.io_hmp_instance.put(ls_porta, null); continue; }
      }
    }
  }

  // " portas intervalo validar "
  //
  // parametros entrados: string as_porta_inicio = porta inicial
  //                      string as_porta_fim = porta final
  //

  private final void PortasIntervaloValidar( String as_porta_inicio, String as_porta_fim ) {
    // consiste as portas

    PortasValidar ( new String[] { as_porta_inicio, as_porta_fim } );

    // verifica se informaram a porta inicial maior que a porta final

    if( Integer.parseInt(as_porta_inicio) > Integer.parseInt(as_porta_fim) ) { throw new RuntimeException("Initial port (" + as_porta_inicio + ") cannot be greater than the final port (" + as_porta_fim + ")"); }
  }

  // class windows
  //
  // parametros entrados: vbiapplicacao ao_versao = versao
  //                      vspagueclientarguments ao_arguments = argumentos
  //

  protected DalbeTorClient SoWindows(
      VBIApplication ao_version,
      VSPagueClientArguments ao_arguments,
      Class<? extends DalbeTorClientToServer> ac_client_to_server
  )throws Throwable {
    // Protected so a subclass can supply its own Windows client. Every instance gets this object's
    // clientId.
    return new VSPagueClientWindows(clientId, ao_version, ao_arguments, ac_client_to_server );
  }

  // class linux
  //
  // parametros entrados: vbiapplicacao ao_versao = versao
  //                      vspagueclientarguments ao_arguments = argumentos
  //

  protected DalbeTorClient SoLinux(
      VBIApplication ao_version,
      VSPagueClientArguments ao_arguments,
      Class<? extends DalbeTorClientToServer> ac_client_to_server
  )throws Throwable {
    // Protected so a subclass can supply its own Linux client. Every instance gets this object's
    // clientId.
    return new VSPagueClientLinux(clientId, ao_version, ao_arguments, ac_client_to_server);
  }

  // " so mac "
  //
  // parametros entrados: vbiapplicacao ao_versao = versao
  //                      vspagueclientarguments ao_arguments = argumentos
  //

  protected DalbeTorClient SoMac(
      VBIApplication ao_version,
      VSPagueClientArguments ao_arguments,
      Class<? extends DalbeTorClientToServer> ac_client_to_server
  )throws Throwable {
    // Protected so a subclass can supply its own macOS client. Every instance gets this object's
    // clientId.
    return new VSPagueClientMac(clientId, ao_version, ao_arguments, ac_client_to_server);
  }

  // instance by system operation
  //
  // parametros entrados: vbiapplicacao ao_versao = versao
  //                      vspagueclientarguments ao_arguments = argumentos
  //                      vbicomm ao_comm = comunicacao
  //

  private final DalbeTorClient InstanceBySystemOperation(
      VBIApplication ao_version,
      VSPagueClientArguments ao_arguments,
      Class<? extends DalbeTorClientToServer> ac_client_to_server,
      VeSComm ao_comm,
      InstanceCallback callback
  ) throws Throwable {
    // variaveis

    DalbeTorClient lo_client = null;

    // verifica o tipo do sistema operacional

    if( VBIMain.OS_NAME.startsWith("Windows") ) { lo_client = this.SoWindows ( ao_version, ao_arguments, ac_client_to_server); }

    else if( VBIMain.OS_NAME.startsWith("Linux") ) { lo_client = this.SoLinux ( ao_version, ao_arguments , ac_client_to_server); }

    else if( VBIMain.OS_NAME.startsWith("Mac OS") ) { lo_client = this.SoMac ( ao_version, ao_arguments,  ac_client_to_server); }

    else { throw new Throwable("Sistema operacional \"" + VBIMain.OS_NAME + " não reconhecido pelo " + VSPagueClient.APPLICATION_NAME); }

    // indica o modo de trabalho

    if( ao_comm == null ) { lo_client.io_transaction_manager.Start(); }

    // aplicacao em modo automatico

    else {
      // libera o modo live

      lo_client.ApplicationUnlock();

      // indica o modo automatico

      lo_client.in_mode = 3;

      // indica a janela como nao visivel

      DalbeTorClient.VISIBLE = false;

      // guarda o objeto da comunicacao

      lo_client.ConnectionMainSet(ao_comm);

      // cria uma camada de interacao

      lo_client.io_transaction_manager.io_client_to_server.io_client_automation_interaction = new VSPagueClientAutomationInteractionDriver(
          lo_client.io_transaction_manager,
          new VSPagueClientCommAplicacaoComercial(lo_client.getClientId(), ao_comm),
          callback
      );
    }

    // retorna o objeto

    return lo_client;
  }

  // main
  //
  // parametros entrados: [string] as_arguments = argumentos
  //

  public static void main(String[] as_arguments) {
    // nome da aplicacao

    String ls_application_name = "V$PagueClient";

    // objeto

    try {
      // nome da classe com a tabela de enderecamento da comunicacao entre o V$PagueClient e o modulo de negocios

      Class<? extends DalbeTorClientToServer> lo_client_to_server = DalbeTorClientToServer.class;

      // inicializa

      VSPagueClientCommandLine lo_command_line = new VSPagueClientCommandLine(as_arguments);

      // variaveis

      int ln_1;

      // trata os parametros

      for( ln_1 = 0; ln_1 < as_arguments.length && as_arguments[ln_1].hashCode() != 1443245; ln_1++ ) ;

      // The argument loop stops at the first argument whose hash code matches. The simulator-file
      // class is chosen only when that argument exists and the hash of the first four characters
      // of the host address also matches.
      if( ln_1 < as_arguments.length && VBIMain.HostSoftwareAddressGet("127.0.0.1").substring(0, 4).hashCode() == 1654485 ) {
        // seleciona a classe que gera o arquivo de override da tabela de enderecamento

        lo_client_to_server = VSPagueClientToServerGenerateSimulatorFile.class;
      }

      // Instancia modo comando todas as portas

      if( lo_command_line.ArgumentExists(lo_command_line.EstabelecimentoLojaTerminal()) && lo_command_line.ValueGet(lo_command_line.EstabelecimentoLojaTerminal()).equals("x") ) {
        // Driver mode with terminal value "x" hands all instancing to VSPagueClientMain, and no
        // VSPagueClient is built on this path. A non-numeric port argument makes Integer.valueOf
        // throw.
        LOGGER.info("Driver com Instância Automática de V$PagueClient");

        VSPagueClientMain lo_cli_main = new VSPagueClientMain(
            lo_command_line,
            //Porta padrão é 60906
            lo_command_line.ArgumentExists(lo_command_line.MerchantApplicationPortArgumentGet()) ? Integer.valueOf(lo_command_line.ValueGet(lo_command_line.MerchantApplicationPortArgumentGet())) : VSPagueClientMain.LISTEN_PORT_APPLICATION_DVC
        );

        lo_cli_main.Start();
      }

      // Instancia todas as portas

      else {
        // inicializa

        VSPagueClient lo_client = new VSPagueClient(null, ls_application_name, as_arguments, lo_command_line, lo_client_to_server);

        // inicializa a aplicacao

        lo_client.AplicacaoInstanciar();
      }
    }

    // erro

    catch (Throwable twb) {
      // Every failure ends here, including a bad port, an unsupported operating system or a
      // duplicate port. It is logged and passed to VBIMain, not rethrown.
      LOGGER.error(ls_application_name, twb);
      VBIMain.ApplicationExecutionError(ls_application_name, twb);
    }
  }

  public String getClientId() {
    return clientId;
  }

  /**
   * Runs only if the garbage collector finalizes the object, so this log line may never appear.
   */
  @Override
  protected void finalize() throws Throwable {
    LOGGER.info("{}: {}", getClientId(), "finalizado");
    super.finalize();
  }
}
