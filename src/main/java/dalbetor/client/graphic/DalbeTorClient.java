/*
 * Abstract main window of a point-of-sale transaction client. On construction it restores or runs
 * terminal activation, checks the license against this device, builds the operation menus, and
 * finds a DalbeTorClientToServer link by reflection, wiring it to a
 * DalbeTorClientTransactionManager. The inner DalbeTorTransactionInteractionGUI turns menu clicks
 * into DalbeTorTransacao requests and handles their results in Send, showing or printing receipts
 * and resubmitting transactions that expect a reply; it keeps a single pending-transaction slot
 * that Receive hands out once. The establishment, store and terminal codes set during activation
 * name the configuration, log and error files. V$PagueClientWindowException reports errors in a
 * window or, while the client is hidden, to the automation link.
 */
package dalbetor.client.graphic;

import image.VBIImage;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.ImageIcon;

import lib.VBIApplication;
import lib.VBIMain;
import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.file.VBIFile;
import lib.graphic.VeSGui;
import lib.graphic.menu.VBIMenuAbstract;
import lib.graphic.menu.VeSMenuAction;
import lib.graphic.menu.VeSMenuItem;
import lib.graphic.menu.VeSMenuSeparator;
import lib.graphic.window.VBIWindowMain;
import lib.graphic.window.VeSWindowProgress;
import lib.type.VBIDatetime;
import lib.type.VeSException;
import lib.type.VeSInteger;
import lib.xml.VBIXmlException;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.active.ActivationEnvironment;
import dalbetor.client.active.ActiveClientIntegration;
import dalbetor.client.active.ActiveDataIntegration;
import dalbetor.client.active.ActiveDataIntegrationUtil;
import dalbetor.client.active.DeviceIdentityManager;
import dalbetor.client.active.SecureStorage;
import dalbetor.client.active.TerminalTokenValidator;
import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.graphic.transacao.cartao.DalbeTorCampoCartaoNumero;
import dalbetor.client.graphic.transacao.lote.DalbeTorWindowLoteColetar;
import dalbetor.client.interaction.DalbeTorClientToServer;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.interaction.DalbeTorTransactionInteraction;
import dalbetor.client.lib.graphic.window.ClientGui;
import dalbetor.client.lib.graphic.window.ClientWindowProgress;
import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.client.status.ClientStatusPdv;
import dalbetor.client.util.ArchivesClientUtil;
import dalbetor.common.VSPagueTipoDesfazimentoClient;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.common.DalbeTorUtil;
import dalbetor.common.DalbeTorVersao;
import dalbetor.common.graphic.DalbeTorWindowPrintTextShow;
import dalbetor.exception.VSPagueClientWindowException;
import dalbetor.infrastucture.ClientUrls;
import dalbetor.structure.VBIMensagem;
import dalbetor.structure.VSPagueConfiguracaoImpressora;
import dalbetor.structure.VSPagueMavenConfiguration;
import dalbetor.structure.DalbeTorConfiguracaoEstabelecimento;
import dalbetor.structure.DalbeTorConfiguracaoTerminal;
import dalbetor.structure.DalbeTorTransacao;

/**
 * Subclasses call the four-argument constructor, which chains to the three-argument one so that
 * the window exists before any activation work. The interface methods near the end expose the
 * state that constructor gathers.
 */
public abstract class DalbeTorClient extends VBIWindowMain implements IVSPagueClient {

    /**
     * Environment banner built and logged once per process, because the constructor fills it only
     * while it is still null.
     */
    private static String APPLICATION_INFO;
    private VeSComm io_comm;
    private String applicationExternalName;
    /**
     * Written together with the instance field by applicationExternalName(String), so with several
     * clients in one process it holds the value of whichever one was configured last.
     */
    public static String APPLICATION_EXTERNAL_NAME_TITLE;

    /**
     * Returns the host hardware addresses when systemParameter is null. Otherwise it returns the
     * physical MAC addresses with systemParameter appended if missing: physical [A, B] with
     * parameter C give [A, B, C], while parameter A gives [A, B].
     */
    public static List<String> getMacAdressList(String systemParameter) {
        List<String> result = Arrays.asList(VBIMain.HOST_HARDWARE_ADDRESS);
        if (systemParameter != null) {
            result = DalbeTorUtil.getPhysicalMacAddresses();
            if (!result.contains(systemParameter)) {
                result.add(systemParameter);
            }
        }
        return result;
    }

    /**
     * Constroi uma versão V$Pague a partir da configuração Maven da aplicação.
     */
    public static VBIApplication createVSPagueVersao(String is_artifact, String is_nick) throws Exception {
        // Reads the Maven configuration for the given artifact and nickname and converts it into
        // the DalbeTorVersao used as the application descriptor.
        VSPagueMavenConfiguration vSPagueMavenConfiguration = new VSPagueMavenConfiguration(is_artifact, is_nick);
        return vSPagueMavenConfiguration.toDalbeTorVersao();
    }
    
    /**
     * Same as the two-argument overload, but with a fixed nickname.
     */
    public static VBIApplication createVSPagueVersao(String artifactName) throws Exception {
        VSPagueMavenConfiguration vSPagueMavenConfiguration = new VSPagueMavenConfiguration(artifactName, "Destaxa");
        return vSPagueMavenConfiguration.toDalbeTorVersao();
    }

    /**
     * Global visibility switch read by clientException and V$PagueClientWindowException. While it
     * is false and an automation link exists, errors go to that link rather than to a visible
     * window.
     */
    public static boolean VISIBLE = false;
    public static boolean ALWAYS_ON_TOP = false;
    public boolean ib_servico_consultar = true;
    public static String COMPROVANTE_SEPARADOR = "";
    public static Boolean COMPROVANTE_NULO;
    public final static String VIDEO_TECLADO = "VideoTeclado.exe";
    private DalbeTorPinpad io_pinpad = null;
    /**
     * The state constants are distinct bit values, so states combine with OR and are tested with
     * AND; a connected server plus a found pinpad is 1 | 4 = 5.
     */
    public static final int ESTADO_SERVER_CONECTADO = 1;
    public static final int ESTADO_PINPAD_ESPECIFICADO = 2;
    public static final int ESTADO_PINPAD_ENCONTRADO = 4;
    public static final int ESTADO_NOVA_CONFIGURACAO = 8;
    public static final int ESTADO_VSPAGUECLIENTDRIVER = 128;
    /**
     * Assigned only at the very end of the long constructor, so the interaction handlers and
     * exception windows depend on construction having finished.
     */
    public DalbeTorClientTransactionManager io_transaction_manager;
    private DalbeTorTransactionInteractionGUI io_interaction_gui;
    /**
     * Processing-mode code decoded by getProcessingMode: 0 reads as NONE, 2 as FOREGROUND and 3 as
     * BACKGROUND. The last two change how V$PagueClientWindowException reports errors.
     */
    public int in_mode = 0;
    private VSPagueClientShortCut io_client_shortcut;
    private VSPagueClientToolBar io_client_toolbar;
    private VSPagueClientLog io_client_log;
    private VSPagueClientArguments io_client_arguments;
    private boolean clientIdentificado;
    /**
     * Static, so only the first graphical client built in the process starts the decorator thread
     * and creates the tray icon.
     */
    private static Thread io_th_color;
    /**
     * Set only after a successful activation check. While it is null, getToken falls back to
     * pdvToken and urlBaseServer falls back to the driver command-line arguments.
     */
    private TerminalTokenValidator terminalTokenValidator;
    private byte[] ih_pin_workingkey;
    private byte[] ih_pin_d_workingkey;
    private byte[] ih_workingkey;
    private byte[] ih_workingkey_crypt;
    public String ib_pinpad_impressora;

    public byte[] getPinWorkingkey() {
        return ih_pin_workingkey;
    }

    public byte[] getPinDesWorkingKey() {
        return ih_pin_d_workingkey;
    }

    public byte[] getWorkingKey() {
        return ih_workingkey;
    }

    public byte[] getWorkingkeyCrypt() {
        return ih_workingkey_crypt;
    }

    /**
     * Stores the four array references as given, without copying; the getters above return those
     * same references, so callers share the arrays with this client.
     */
    public void configureWorkingKeys(byte[] pinWorkingKey, byte[] pinDesWorkingKey, byte[] workingKey, byte[] workingKeyCrypt) {
        ih_pin_workingkey = pinWorkingKey;
        ih_pin_d_workingkey = pinDesWorkingKey;
        ih_workingkey = workingKey;
        ih_workingkey_crypt = workingKeyCrypt;
    }

    /**
     * Runs in a fixed order: window construction, then tray and theme setup, the environment
     * banner, activation and license check unless in driver mode, menu creation when graphical,
     * helper components, and finally the reflective client-to-server link and the transaction
     * manager. Any failure not caught here propagates to the subclass as a Throwable.
     */
    protected DalbeTorClient(String clientId, VBIApplication ao_application, final VSPagueClientArguments ao_arguments, final Class<? extends DalbeTorClientToServer> ac_client_to_server) throws Throwable {
        this(ao_application, ao_arguments, ac_client_to_server);
        // clientId must be set before ThreadDecorate runs below, because the decorator thread's
        // name includes it.
        this.clientId = clientId;
        io_client_arguments = ao_arguments;

        // Skipped in non-graphical runs, and skipped for any client after the first because the
        // static thread field is already set.
        if (VBIMain.Graphic() && io_th_color == null) {
            clientTrayIcon = new ClientTrayIcon(this);
            io_th_color = ThreadDecorate();
            io_th_color.start();
        }

        // HostHardwareAddressGet and HostSoftwareAddressGet are given fallback values here; only
        // the first client constructed logs the banner.
        if (APPLICATION_INFO == null) {
            APPLICATION_INFO = new StringBuilder().append("\n").append("/\\/\\/\\/\\/\\/\\/\\/\\ V$PagueClient started at ").append(new Date()).append(" /\\/\\/\\/\\/\\/\\/\\/\\").append("\n").append("              JAVA_VERSION: ").append(VBIMain.JAVA_VERSION).append("\n").append("       JAVA_VERSION_DETAIL: ").append(VBIMain.JAVA_VERSION_DETAIL).append("\n").append("       JAVA_MEMORY_MAXIMUM: ").append(VBIMain.JAVA_MEMORY_MAXIMUM).append("MB(Xmx)").append("\n").append("                   OS_NAME: ").append(VBIMain.OS_NAME).append("\n").append("           OS_ARCHITECTURE: ").append(VBIMain.OS_ARCHITECTURE).append("\n").append("                 HOST_NAME: ").append(VBIMain.HOST_NAME).append("\n").append("          HOST_MAC_ADDRESS: ").append(VeSUtil.ArrayToString(VBIMain.HOST_HARDWARE_ADDRESS, " | ")).append("\n").append("       HostMacAddressGet(): ").append(VBIMain.HostHardwareAddressGet("00:00:00:00:00:00")).append("\n").append("           MacAdressFilter: ").append(String.join(" | ", DalbeTorUtil.getPhysicalMacAddresses())).append("\n").append("           HOST_IP_ADDRESS: ").append(VeSUtil.ArrayToString(VBIMain.HOST_SOFTWARE_ADDRESS, " | ")).append("\n").append("        HostIpAddressGet(): ").append(VBIMain.HostSoftwareAddressGet("127.0.0.1")).append("\n").append("               APPLICATION: ").append(VBIMain.ApplicationGet()).append("\n").append("          APPLICATION_NAME: ").append(VBIMain.ApplicationNameGet()).append("\n").append("         APPLICATION_TITLE: ").append(VBIMain.ApplicationTitleGet()).append("\n").append("       APPLICATION_VERSION: ").append(VBIMain.ApplicationVersionGet()).append("\n").append("          APPLICATION_PATH: ").append(VBIMain.ApplicationPathGet()).append("\n").append("    APPLICATION_PATH_CLASS: ").append(VBIMain.ApplicationPathClassGet()).append("\n").append("       APPLICATION_JARFILE: ").append(VBIMain.ApplicationJarfileGet() == null ? "null" : VBIMain.ApplicationJarfileGet().getName()).append("\n").append("OPTIONAL_PACKAGE_DIRECTORY: ").append(VBIMain.OPTIONAL_PACKAGE_DIRECTORY).append("\n").append("                   Graphic: ").append(VBIMain.Graphic()).toString();

            LOGGER.info(APPLICATION_INFO);
        }

        // versao da aplicacao
        String versionComplet = ao_application.io_version.toString();
        // A DalbeTorVersao supplies its own version string, which replaces the generic io_version
        // text both in the log and in the call to ClientStatusPdv.loadStatusPdv.
        if (ao_application instanceof DalbeTorVersao) {
            versionComplet = ((DalbeTorVersao) ao_application).getVersion();
            LOGGER.info("Inicializando Versao {}", versionComplet);
        }

        // Driver mode skips activation entirely, so activeDataIntegration stays null and isActive,
        // isLoadFilesConfigurationOnStart and getActiveDataIntegration all report no activation.
        if (!ao_arguments.isDriver()) {
            LOGGER.info("check security dir: {}", SecureStorage.getInstance().check());
            ClientStatusPdv.loadStatusPdv(this, versionComplet);
            var processouAtivacaoIntegrada = false;
            // Loads the activation saved by an earlier run; a null result is what triggers a fresh
            // activation below.
            ActiveDataIntegration localActiveDataIntegration = ActiveDataIntegrationUtil.get();

            try {
                // sem dados de ativacao salvos, executa o processo de ativacao
                if (localActiveDataIntegration == null) {
                    // remove os arquivos .conf do diretorio corrente antes de iniciar a ativacao
                    try {
                        // Before a fresh activation, every file in the working directory whose
                        // name ends in ".conf" is deleted, except "<application
                        // name>_home.conf", compared case-insensitively. "aconf" does not match.
                        var listFiles = new File(System.getProperty("user.dir")).listFiles(new FilenameFilter() {
                            @Override
                            public boolean accept(File dir, String name) {
                                var is_name = ao_application.io_name + "_home.conf";
                                // The regex must match the whole name and is case-sensitive:
                                // "a.conf" is deleted, while "a.conf.bak" and "a.CONF" are kept.
                                return Optional.ofNullable(name)
                                        .filter(n -> n.matches(".*\\.conf"))
                                        .filter(n -> !(n.equalsIgnoreCase(is_name)))
                                        .isPresent();
                            }
                        });
                        // File.listFiles returns null when the directory cannot be listed; in that
                        // case nothing is deleted or logged.
                        if (Objects.nonNull(listFiles)) {
                            for (var listFile : listFiles) {
                                LOGGER.warn("arquivo deletado {}, status {}", listFile.getName(), listFile.delete());
                            }
                            // The plural text is chosen only for more than one file; zero or one
                            // file uses the singular.
                            var msg = listFiles.length > 1
                                    ? "iniciando ativacao, deletando {} arquivos de configuracao .conf"
                                    : "iniciando ativacao, deletando {} arquivo de configuracao .conf";
                            LOGGER.info(msg, listFiles.length);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("nao foi possivel listar os arquivos .conf no diretorio atual.");
                    }

                    // processaAtivacaoIntegrada also stores its result in the
                    // activeDataIntegration field and saves it only on success. An unsuccessful
                    // result is still returned and is handled in the finally block.
                    localActiveDataIntegration = processaAtivacaoIntegrada(ao_arguments);

                    // Records that activation ran during this start, so the activation message is
                    // shown after the license check.
                    if (localActiveDataIntegration != null && localActiveDataIntegration.isSucess()) {
                        processouAtivacaoIntegrada = true;
                    }
                }
            } finally {
                // caso a ativacao seja cancelada, encerra o sistema
                if (localActiveDataIntegration == null) {
                    // The finally block runs even when activation throws, for example the
                    // RuntimeException from an interrupted silent activation. The local value is
                    // then still null, so the cancel path is taken.
                    if (!ao_arguments.isAtivacaoSilenciosa()) {
                        var message = "Operação Cancelada";
                        VBIWindowMessage.ErrorShow("Mensagem Ativação", message);
                    }
                    // Silent activation suppresses the dialog, but the exit call is made either
                    // way.
                    VBIMain.Exit(1);
                } else {
                    // All three codes must be present. They become the identity used in file
                    // names, in transactions created from the menus, and by
                    // isValidateEstabelecimentoLojaTerminal.
                    if (localActiveDataIntegration.getEstabelecimento() != null && localActiveDataIntegration.getLoja() != null
                            && localActiveDataIntegration.getTerminal() != null) {
                        LOGGER.info("terminal cadastrado na configuracao {}-{}-{}", localActiveDataIntegration.getEstabelecimento(),
                                localActiveDataIntegration.getLoja(),
                                localActiveDataIntegration.getTerminal());

                        setDocumento(localActiveDataIntegration.getIdentificador());
                        setEstabelecimento(localActiveDataIntegration.getEstabelecimento());
                        setLoja(localActiveDataIntegration.getLoja());
                        setTerminal(localActiveDataIntegration.getTerminal());
                    } else {
                        // Activation data without a complete terminal identity carries the reason
                        // in getMensagem, which is shown unless activation is silent.
                        if (!ao_arguments.isAtivacaoSilenciosa()) {
                            var message = localActiveDataIntegration.getMensagem();
                            VBIWindowMessage.ErrorShow("Mensagem Ativação", message);
                        }
                        VBIMain.Exit(1);
                    }

                    // validar licenca
                    try {
                        // Builds the validator from the configured environment and the public key
                        // and token returned by activation; it must accept this device's hash.
                        // Only a SecurityException is caught here, so any other exception leaves
                        // the constructor.
                        terminalTokenValidator = new TerminalTokenValidator(
                                ao_arguments.getAmbiente(),
                                localActiveDataIntegration.getPublicKey(),
                                localActiveDataIntegration.token());
                        if (!terminalTokenValidator.isDeviceValid(DeviceIdentityManager.getDeviceHashSync())) {
                            throw new SecurityException("Licença de álida.");
                        }
                    } catch (SecurityException e) {
                        // A license failure is logged with its stack trace before exit, and no
                        // dialog is shown even outside silent mode.
                        LOGGER.error(e.getMessage(), e);
                        VBIMain.Exit(1);
                    }
                }
            }
            // The activation message is shown only when activation was performed during this start
            // and is not silent; a restored activation shows nothing.
            if (processouAtivacaoIntegrada && !ao_arguments.isAtivacaoSilenciosa()) {
                var message = localActiveDataIntegration.getMensagem();
                if (localActiveDataIntegration.isSucess()) {
                    VBIWindowMessage.InformationShow("Mensagem Ativação", message);
                } else {
                    VBIWindowMessage.ErrorShow("Mensagem Ativação", message);
                    VBIMain.Exit(1);
                }
            }
            // Publishes the activation for getActiveDataIntegration, which the reflective
            // constructor call below passes to the client-to-server link.
            activeDataIntegration = localActiveDataIntegration;
        }
        LOGGER.info("{} iniciado", VBIMain.ApplicationGet());
        // A port given on the command line moves the application lock to that port; the port also
        // becomes part of every file name built by NomeArquivoCriar.
        if (io_client_arguments.ApplicationPortGet() != null) {
            ApplicationLockChange(io_client_arguments.ApplicationPortGet());
        }
        // io_interaction_gui is created only in graphical mode; otherwise the menu is not built
        // and the field stays null.
        if (Graphic()) {
            io_interaction_gui = new DalbeTorTransactionInteractionGUI();

            // Each int array is the item's path in the menu tree: {1} is the top-level
            // Administração menu, {1, 0} is its first child, and {1, 0, 1, 0} is the first child
            // of {1, 0, 1}. Each VeSMenuAction binds a path to one of the interaction's listeners,
            // so choosing it starts the matching transaction type.
            MenuInsert(new VBIMenuAbstract[]{
                // submenu #0: 'Administração'
                new VeSMenuItem(new int[]{1}, "Administração", 'd', null),
                new VeSMenuItem(new int[]{1, 0}, "Manutenção", 'M', null),
                new VeSMenuAction(new int[]{1, 0, 0}, "Cartão", 'C', null, io_interaction_gui.io_al_administration_card_maintenance),
                new VeSMenuItem(new int[]{1, 0, 1}, "Rede", 'R', null),
                new VeSMenuAction(new int[]{1, 0, 1, 0}, "Executar", 'E', null, io_interaction_gui.io_al_administration_maintenance_net_request),
                new VeSMenuAction(new int[]{1, 0, 1, 1}, "Consultar", 'C', null, io_interaction_gui.io_al_administration_maintenance_net_consult_request),
                new VeSMenuAction(new int[]{1, 0, 2}, "Senha", 's', null, io_interaction_gui.io_al_administration_alter_password),
                new VeSMenuItem(new int[]{1, 1}, "Transação", 'T', null),
                new VeSMenuAction(new int[]{1, 1, 0}, "Cancelar", 'C', null, io_interaction_gui.io_al_administration_cancel_request),
                new VeSMenuSeparator(new int[]{1, 1, 1}),
                new VeSMenuAction(new int[]{1, 1, 2}, "Reimprimir", 'R', null, io_interaction_gui.io_al_administration_voucher_reprint),
                new VeSMenuAction(new int[]{1, 1, 3}, "Pendente", 'p', null, io_interaction_gui.io_al_administration_pending_request),
                new VeSMenuSeparator(new int[]{1, 1, 4}),
                new VeSMenuItem(new int[]{1, 1, 5}, "Extrato", 'x', null),
                new VeSMenuAction(new int[]{1, 1, 5, 0}, "Rede", 'r', null, io_interaction_gui.io_al_administration_extract_request),
                new VeSMenuAction(new int[]{1, 1, 5, 1}, "Transação", 'a', null, io_interaction_gui.io_al_administration_extract_transaction_request),
                new VeSMenuItem(new int[]{1, 1, 6}, "Cartão", 'o', null),
                new VeSMenuAction(new int[]{1, 1, 6, 0}, "Consultar", 'n', null, io_interaction_gui.io_al_administration_card_promotion),
                new VeSMenuAction(new int[]{1, 1, 7}, "Lote", 'L', null, io_interaction_gui.io_al_lote_processar),
                new VeSMenuSeparator(new int[]{1, 1, 8}),
                new VeSMenuItem(new int[]{1, 1, 9}, "Rede", 'e', null),
                new VeSMenuAction(new int[]{1, 1, 9, 1}, "Consulta Status Transação", 'C', null, io_interaction_gui.io_al_consulta_status_rede_processar),
                // submenu #1: 'Digital'
                new VeSMenuItem(new int[]{2}, "Digital", 'D', null),
                new VeSMenuAction(new int[]{2, 0}, "Pagar", 'P', null, io_interaction_gui.io_acl_digital_pagar),
                // submenu #2: 'Cartão'
                new VeSMenuItem(new int[]{3}, "Cartão", 'C', null),
                new VeSMenuAction(new int[]{3, 0}, "Vender", 'V', null, io_interaction_gui.io_al_card_sell_request),
                new VeSMenuAction(new int[]{3, 1}, "Sacar", 'S', null, io_interaction_gui.io_al_card_cash_request),
                new VeSMenuAction(new int[]{3, 2}, "Pagar", 't', null, io_interaction_gui.io_al_conta_cartao_pagar),
                new VeSMenuAction(new int[]{3, 3}, "Recarregar", 'R', null, io_interaction_gui.io_al_cartao_recarregar),
                new VeSMenuSeparator(new int[]{3, 4}),
                new VeSMenuItem(new int[]{3, 5}, "Pré-autorização", 'P', null),
                new VeSMenuAction(new int[]{3, 5, 0}, "Solicitar", 'S', null, io_interaction_gui.io_al_card_pre_authorize_request),
                new VeSMenuAction(new int[]{3, 5, 1}, "Adicionar", 'A', null, io_interaction_gui.io_al_card_change_pre_authorize_request),
                new VeSMenuAction(new int[]{3, 5, 2}, "Capturar", 'C', null, io_interaction_gui.io_al_card_capture_pre_authorize_request),
                new VeSMenuAction(new int[]{3, 5, 3}, "Pesquisar", 'Q', null, io_interaction_gui.io_al_card_search_pre_authorize_request),
                new VeSMenuSeparator(new int[]{3, 6}),
                new VeSMenuItem(new int[]{3, 7}, "Consultar", 'C', null),
                new VeSMenuAction(new int[]{3, 7, 0}, "Financiado", 'F', null, io_interaction_gui.io_al_card_financed_consult_request),
                new VeSMenuAction(new int[]{3, 7, 1}, "Endereço", 'E', null, io_interaction_gui.io_al_card_address_consult_request),
                new VeSMenuAction(new int[]{3, 8}, "Trocar Senha", 'T', null, io_interaction_gui.io_al_card_password_change_request),
                new VeSMenuSeparator(new int[]{3, 7, 2}),
                new VeSMenuAction(new int[]{3, 7, 3}, "Saldo", 'S', null, io_interaction_gui.io_al_card_balance_consult_request),
                new VeSMenuSeparator(new int[]{3, 9}),
                new VeSMenuAction(new int[]{3, 10}, "Confirmar", 'f', null, io_interaction_gui.io_al_cartao_confirmar),
                // submenu #3: 'Cheque'
                new VeSMenuItem(new int[]{4}, "Cheque", 'h', null),
                new VeSMenuAction(new int[]{4, 0}, "Garantir", 'G', null, io_interaction_gui.io_al_cheque_garantir),
                new VeSMenuSeparator(new int[]{4, 1}),
                new VeSMenuAction(new int[]{4, 2}, "Consultar", 'C', null, io_interaction_gui.io_al_cheque_consultar),
                // submenu #4: 'Conta'
                new VeSMenuItem(new int[]{5}, "Conta", 't', null),
                new VeSMenuAction(new int[]{5, 0}, "Pagar", 'b', null, io_interaction_gui.io_al_conta_pagar),
                new VeSMenuSeparator(new int[]{5, 1}),
                new VeSMenuItem(new int[]{5, 2}, "Boleto", 'g', null),
                new VeSMenuAction(new int[]{5, 2, 1}, "Gerar", 'G', null, io_interaction_gui.io_al_conta_boleto_gerar),
                new VeSMenuItem(new int[]{5, 3}, "Carnê", 'C', null),
                new VeSMenuAction(new int[]{5, 3, 0}, "Pagar", 'P', null, io_interaction_gui.io_al_conta_carne_pagar),
                new VeSMenuItem(new int[]{5, 4}, "Cartão", 'C', null),
                new VeSMenuAction(new int[]{5, 4, 0}, "Consultar", 't', null, io_interaction_gui.io_al_conta_cartao_consultar),
                // submenu #5: 'Telefone'
                new VeSMenuItem(new int[]{6}, "Telefone", 'f', null),
                new VeSMenuAction(new int[]{6, 0}, "Consultar", 'c', null, io_interaction_gui.io_al_phone_consult_request),
                new VeSMenuAction(new int[]{6, 1}, "Recarregar", 'g', null, io_interaction_gui.io_al_phone_request),
                // submenu #6: 'Fidelidade'
                new VeSMenuItem(new int[]{7}, "Fidelidade", 'F', null),
                new VeSMenuAction(new int[]{7, 0}, "Cadastrar", 'c', null, io_interaction_gui.io_al_fidelidade_cadastrar),
                new VeSMenuItem(new int[]{7, 1}, "Pontos", 'p', null),
                new VeSMenuAction(new int[]{7, 1, 0}, "Acumular", 'a', null, io_interaction_gui.io_al_fidelidade_pontos_acumular),
                new VeSMenuAction(new int[]{7, 1, 1}, "Estornar", 'e', null, io_interaction_gui.io_al_fidelidade_pontos_estornar),
                new VeSMenuAction(new int[]{7, 1, 2}, "Resgatar", 'r', null, io_interaction_gui.io_al_fidelidade_pontos_resgatar)
            });
        }
        // The toolbar, shortcut panel and log helper all receive this client. The shortcut
        // component is added to the window container only when one exists.
        io_client_toolbar = new VSPagueClientToolBar(this);
        io_client_shortcut = new VSPagueClientShortCut(this);
        if (io_client_shortcut.getComponent() != null) {
            io_ctn.add(io_client_shortcut.getComponent());
        }
        // LogGet returns this helper, whose transaction-resolve record is written by
        // TransactionStatisticRecorder.
        io_client_log = new VSPagueClientLog(this);

        // Reflection reads the public constructors of the given class. There must be exactly one,
        // with parameters (ActiveDataIntegration, String, String[]); any other shape stops
        // construction with a Throwable.
        final Constructor[] lo_constructors = Class.forName(ac_client_to_server.getCanonicalName()).getConstructors();
        if (lo_constructors.length != 1 || lo_constructors[0].getParameterTypes().length != 3 || lo_constructors[0].getParameterTypes()[0] != ActiveDataIntegration.class || lo_constructors[0].getParameterTypes()[1] != String.class || lo_constructors[0].getParameterTypes()[2] != (new String[0]).getClass()) {
            throw new Throwable(new StringBuilder().append("A classe \"").append(ac_client_to_server.getCanonicalName()).append("\" deve ter apenas um construtor e os seus parâmetros devem ser \"").append(String.class.getSimpleName()).append("\" e \"").append((new String[0]).getClass().getSimpleName()).append("\"").toString());
        }

        // Passes the activation data (null in driver mode), the application port as text or null
        // when none was given, and the XML arguments from the command line.
        final DalbeTorClientToServer lo_client_to_server = (DalbeTorClientToServer) lo_constructors[0].newInstance(
                getActiveDataIntegration(),
                ao_arguments.ApplicationPortGet() != null ? ao_arguments.ApplicationPortGet().toString() : null,
                ao_arguments.XmlGet());
        // The manager needs the link and the link needs the manager, so the link is built first
        // and receives the manager afterwards through setManager.
        io_transaction_manager = new DalbeTorClientTransactionManager(this, lo_client_to_server);
        lo_client_to_server.setManager(io_transaction_manager);

    }

    protected DalbeTorClient(VBIApplication ao_application, final VSPagueClientArguments ao_arguments, final Class<? extends DalbeTorClientToServer> ac_client_to_server) throws Throwable {
        // Uses fixed window bounds of 100, 100, 540, 346. In driver mode the three flags derived
        // from isDriver are false and no icon is set.
        super(100, 100, 540, 346, ao_application, ao_arguments.CommandLineGet().ArgumentsGet(), !ao_arguments.isDriver(), false, !ao_arguments.isDriver(), !ao_arguments.isDriver(), !ao_arguments.isDriver() ? VBIImage.v$pague_red_16x16 : null, null);
    }

    public boolean isClientIdentificado() {
        return clientIdentificado;
    }

    /**
     * One-way flag; nothing in this class clears it.
     */
    public void clientIdentificado() {
        this.clientIdentificado = true;
    }

    private String is_estabelecimento;

    @Override
    public String getEstabelecimento() {
        return is_estabelecimento;
    }

    public void setEstabelecimento(String is_estabelecimento) {
        this.is_estabelecimento = is_estabelecimento;
    }

    private String is_loja;

    @Override
    public String getLoja() {
        return is_loja;
    }

    public void setLoja(String is_loja) {
        this.is_loja = is_loja;
    }

    private String is_terminal;

    @Override
    public String getTerminal() {
        return is_terminal;
    }

    public void setTerminal(String is_terminal) {
        this.is_terminal = is_terminal;
    }

    private String documento;

    @Override
    public String getDocumento() {
        return documento;
    }

    public void setDocumento(String documento) {
        this.documento = documento;
    }

    private String pdvToken;

    @Override
    public String getToken() {
        // Prefers the token held by the license validator. setToken takes effect only while no
        // validator exists, as in driver mode.
        return Objects.nonNull(terminalTokenValidator) ? terminalTokenValidator.getToken() : pdvToken;
    }

    public void setToken(String pdvToken) {
        this.pdvToken = pdvToken;
    }

    /**
     * Chooses the activation backend by environment and runs it either in the background, waiting
     * for completion, or in a dialog. The result may be null when activation is cancelled, or
     * present but unsuccessful, and it is saved only on success.
     */
    private ActiveDataIntegration processaAtivacaoIntegrada(VSPagueClientArguments ao_arguments) {
        // An unknown environment string falls back to PROD with a warning, so activation always
        // has an environment.
        ActivationEnvironment environment = ActivationEnvironment.stringToEnum(ao_arguments.getAmbiente());
        if (Objects.isNull(environment)) {
            environment = ActivationEnvironment.PROD;
            LOGGER.warn("configuracao {} de ambiente invalida. utilizando configuracao default {}.", ao_arguments.getAmbiente(), environment.name());
        }
        var activeClientIntegration = new ActiveClientIntegration(environment);
        if (ao_arguments.isAtivacaoSilenciosa()) {
            ClientBackgroundActivePdv clientBackgroundActivePdv = new ClientBackgroundActivePdv(activeClientIntegration);
            try {
                // Blocks the constructor until background activation finishes; an interruption is
                // rethrown unchecked.
                activeDataIntegration = clientBackgroundActivePdv.awaitActive();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } else {
            ClientWindowActivePdv clientWindowActivePdv = new ClientWindowActivePdv(VBIWindowMainGet(), activeClientIntegration);
            activeDataIntegration = clientWindowActivePdv.getActiveData();
        }

        if (Objects.nonNull(activeDataIntegration)) {
            if (activeDataIntegration.isSucess()) {
                ActiveDataIntegrationUtil.save(activeDataIntegration);
            }

        } else {
            LOGGER.info("processo de ativacao cancelado");
        }
        return activeDataIntegration;
    }

    /**
     * When the garbage collector finalizes this window, logs the client id and application name,
     * then defers to the superclass.
     */
    @Override
    protected final void finalize() {
        LOGGER.info(this.getClientId() + "-" + VBIMain.ApplicationGet() + " finalizado");
        super.finalize();
    }

    private String clientId;

    @Override
    public String getClientId() {
        return this.clientId;
    }

    /**
     * Builds the base name shared by the configuration, log and error files. With application name
     * Cli, codes 10, 2 and 7 and port 5000 it yields Cli_10_2_7_5000, or Cli_10_2_7 without a
     * port. If any of the three codes is null it yields only Cli and ignores the port.
     */
    public final String NomeArquivoCriar() {
        return new StringBuilder().append(ApplicationNameGet()).append((is_estabelecimento != null && is_loja != null && is_terminal != null ? new StringBuilder().append("_").append(is_estabelecimento).append("_").append(is_loja).append("_").append(is_terminal).append(io_client_arguments.ApplicationPortGet() == null ? "" : new StringBuilder().append("_").append(io_client_arguments.ApplicationPortGet()).toString()).toString() : "")).toString();
    }

    public final String NomeArquivoConfiguracaoCriar() {
        // Locates the base name plus .conf through ArchivesClientUtil using the terminal codes, so
        // the codes must be set before this path is requested.
        return ArchivesClientUtil.getArchive(is_estabelecimento, is_loja, is_terminal, new StringBuilder().append(NomeArquivoCriar()).append(".conf").toString());
    }

    public final String NomeArquivoLogCriar() {
        return ArchivesClientUtil.getArchive(is_estabelecimento, is_loja, is_terminal, new StringBuilder().append(NomeArquivoCriar()).append(".log").toString());
    }

    public final String NomeArquivoErroCriar() {
        // Forms the name as base name, an underscore, a yyyyMMddHHmmss timestamp and .error, so
        // two calls within the same second produce the same name.
        return ArchivesClientUtil.getArchive(is_estabelecimento, is_loja, is_terminal, new StringBuilder().append(NomeArquivoCriar()).append("_").append(new VBIDatetime().toString("yyyyMMddHHmmss")).append(".error").toString());
    }

    /**
     * Compares the activation held by the manager's client link with the three configured codes.
     * Any difference is logged, shown to the operator as a type 3 message, and ends with
     * VBIMain.Exit(1). Without activation data, as in driver mode, nothing is checked.
     */
    public void validateActiveDataIntegration(String estabelecimentoConfiguracao, String lojaConfiguracao, String terminalConfiguracao) {
        var activeClienteIntegration = this.io_transaction_manager.io_client.getActiveDataIntegration();
        if (Objects.nonNull(activeClienteIntegration)) {
            // Calls equals on the activation values, so the activation codes are expected to be
            // non-null here.
            if (!activeClienteIntegration.getEstabelecimento().equals(estabelecimentoConfiguracao)
                    || !activeClienteIntegration.getLoja().equals(lojaConfiguracao)
                    || !activeClienteIntegration.getTerminal().equals(terminalConfiguracao)) {
                LOGGER.error("terminal da ativacao integrada diverge da configuracao");
                LOGGER.debug("terminal ativacao: {}-{}-{}", activeClienteIntegration.getEstabelecimento(),
                        activeClienteIntegration.getLoja(),
                        activeClienteIntegration.getTerminal());
                LOGGER.debug("terminal configuracao: {}-{}-{}", estabelecimentoConfiguracao, lojaConfiguracao, terminalConfiguracao);
                VBIMensagem vBIMensagem = new VBIMensagem(3, VBIWindowMessage.OK_OPTIONS);
                vBIMensagem.setMensagem("Configuração de terminal inválida.\r\nHá um problema de sincronismo de configurações, contate o suporte!");
                this.io_interaction_gui.mensagemOperador(vBIMensagem);
                VBIMain.Exit(1);
            }
        }
    }

    public DalbeTorTransactionInteractionGUI TransactionInteractionGet() {
        return io_interaction_gui;
    }

    public VSPagueClientShortCut ShortCutGet() {
        return io_client_shortcut;
    }

    public VSPagueClientToolBar ToolbarGet() {
        return io_client_toolbar;
    }

    public VSPagueClientLog LogGet() {
        return io_client_log;
    }

    public VSPagueClientArguments ArgumentsClientGet() {
        return io_client_arguments;
    }

    public ArrayList<MenuItem> MenuItemOptionalAdd() {
        return new ArrayList<MenuItem>();
    }

    public void PinpadSet(final DalbeTorPinpad ao_pinpad) {
        io_pinpad = ao_pinpad;
    }

    public DalbeTorPinpad PinpadGet() {
        return io_pinpad;
    }

    /**
     * Disconnects the pinpad only when it is connected; a missing or already disconnected pinpad
     * is left as it is.
     */
    final public void PinpadConfiguracaoLimpar() throws Exception {
        if (PinpadGet() != null && PinpadGet().Connected()) {
            PinpadGet().Disconnect();
        }
    }

    /**
     * With a pinpad present, deletes the log file, stores the pinpad's total statistics under key
     * 1, and rewrites the file from the transaction-resolve record.
     */
    final public void TransactionStatisticRecorder() {
        try {
            if (io_pinpad != null) {
                VBIFile.FileDelete(NomeArquivoLogCriar());
                LogGet().TransactionResolveGet().io_estatistica.put(1, io_pinpad.StatisticalDataTotalGet());
                VBIFile.ObjectToFile(NomeArquivoLogCriar(), LogGet().TransactionResolveGet(), true);
            }
        } catch (final Exception ex) {
            LogGet().TransactionResolveGet().io_estatistica.put(1, io_pinpad.StatisticalDataTotalGet());
        }
        final String ls_date = new VBIDatetime().toString("yyyyMMdd");
        if (!LogGet().TransactionResolveGet().io_estatistica_data.containsKey(ls_date)) {
            LogGet().TransactionResolveGet().io_estatistica_data.put(1, ls_date);
        }
    }

    /**
     * The receipt window gets a fresh printer configuration that carries only the printer name
     * from the manager's configuration. If creating that configuration raises VBIXmlException, the
     * window opens without one.
     */
    public final void ComprovanteMostrar(String ls_comprovante, boolean ab_impressao_permitir) {
        VSPagueConfiguracaoImpressora configuracaoImpressora = null;
        try {
            configuracaoImpressora = new VSPagueConfiguracaoImpressora("");
            configuracaoImpressora.is_impressora_nome = io_transaction_manager.ConfiguracaoImpressoraGet().is_impressora_nome;
            new DalbeTorWindowPrintTextShow(ls_comprovante, ab_impressao_permitir, false, configuracaoImpressora);
        } catch (VBIXmlException e) {
            new DalbeTorWindowPrintTextShow(ls_comprovante, ab_impressao_permitir, false, null);
        }
    }

    /*
     * configura o titulo da aplicacao externa a partir da configuracao do estabelecimento
     */
    public final void configureApplicationExternalName(String xmlConfiguracaoEstabelecimento) {
        // Parses the establishment XML. The external name is set only when the pinpad display flag
        // is present and true; otherwise it is cleared to null. A parse failure (VeSException) is
        // logged and keeps the previous name.
        try {
            DalbeTorConfiguracaoEstabelecimento lo_xml_estabelecimento = new DalbeTorConfiguracaoEstabelecimento(xmlConfiguracaoEstabelecimento);

            if (lo_xml_estabelecimento != null && lo_xml_estabelecimento.ib_pinpad_aplicacao_exibir != null
                    && lo_xml_estabelecimento.ib_pinpad_aplicacao_exibir) {
                this.applicationExternalName(lo_xml_estabelecimento.is_pinpad_aplicacao_exibir);
            } else {
                this.applicationExternalName(null);
            }
        } catch (VeSException ex) {
            LOGGER.error("erro ao configurar titulo da aplicacao externa", ex);
        }
    }

    public final void ConnectionMainSet(final VeSComm ao_comm) {
        io_comm = ao_comm;
    }

    public final VeSComm ConnectionMainGet() {
        return io_comm;
    }

    /**
     * Returns true when the .conf carries none of the three codes. Otherwise it returns true only
     * when all three equal this client's activation codes, so a .conf with only some codes gives
     * false. A mismatch is logged with both sets written as slash-joined codes, for example
     * 10/2/7.
     */
    public boolean isValidateEstabelecimentoLojaTerminal(DalbeTorConfiguracaoTerminal dalbeTorConfiguracaoTerminal) {
        // valida se todas faltam (nao existe arquivo conf)
        if (dalbeTorConfiguracaoTerminal.is_estabelecimento == null && dalbeTorConfiguracaoTerminal.is_loja == null
                && dalbeTorConfiguracaoTerminal.is_terminal == null) {
            return true;
        }

        // valida se a info do .conf e do AutoConfiguracao forem iguais
        boolean ibValidacao = this.getEstabelecimento().equals(dalbeTorConfiguracaoTerminal.is_estabelecimento)
                && this.getLoja().equals(dalbeTorConfiguracaoTerminal.is_loja)
                && this.getTerminal().equals(dalbeTorConfiguracaoTerminal.is_terminal);
        if (!ibValidacao) {
            LOGGER.error("Informacoes AC {}, informacoes .conf {}", String.format("%s/%s/%s", this.getEstabelecimento(),
                            this.getLoja(),
                            this.getTerminal()),
                    String.format("%s/%s/%s", dalbeTorConfiguracaoTerminal.is_estabelecimento,
                            dalbeTorConfiguracaoTerminal.is_loja,
                            dalbeTorConfiguracaoTerminal.is_terminal));

        }
        return ibValidacao;
    }

    public ActiveDataIntegration getActiveDataIntegration() {
        return activeDataIntegration;
    }

    /**
     * Links the menus to the transaction manager. Request and Send store a transaction in
     * io_transaction and call TransactionRequest(this), and Receive hands that stored transaction
     * out once.
     */
    final public class DalbeTorTransactionInteractionGUI implements DalbeTorTransactionInteraction {

        /**
         * One listener per transaction type; a click starts a transaction of that type unless one
         * is already in progress.
         */
        private class Action implements ActionListener {

            private final transient String is_transaction_type;

            private Action(final String as_transaction_type) {
                // Checked only when assertions are enabled.
                assert as_transaction_type != null : "'as_transaction_type' não pode ser null";
                is_transaction_type = as_transaction_type;
            }

            @Override
            public void actionPerformed(ActionEvent ao_ae) {
                // The manager's current transaction serves as the busy flag; Send clears it when a
                // flow ends.
                if (io_transaction_manager.TransactionGet() == null) {
                    // the terminal of the transaction, as the merchant interaction sets it
                    final DalbeTorTransacao lo_transaction = new DalbeTorTransacao(is_transaction_type, new VeSInteger(System.currentTimeMillis()));
                    lo_transaction.is_estabelecimento = getEstabelecimento();
                    lo_transaction.is_loja = getLoja();
                    lo_transaction.is_terminal = getTerminal();
                    Request(lo_transaction);
                } else {
                    // A click while busy only shows a message naming the type in progress; nothing
                    // is queued.
                    VBIWindowMessage.Show(null, new StringBuilder().append("Há uma transação em andamento (").append(io_transaction_manager.TransactionGet().is_tipo).append(")").toString(), 2, VBIWindowMessage.OK_OPTIONS);
                }
            }
        }

        /**
         * Single pending-transaction slot, written by Request, Send and the resubmission thread
         * and emptied by Receive.
         */
        private transient DalbeTorTransacao io_transaction;
        public final ActionListener io_al_administration_voucher_reprint = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR);
        public final ActionListener io_al_administration_extract_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO);
        public final ActionListener io_al_administration_extract_transaction_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL);
        public final ActionListener io_acl_digital_pagar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR);
        public final ActionListener io_al_card_sell_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER);
        public final ActionListener io_al_cartao_confirmar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONFIRMAR);
        public final ActionListener io_al_conta_pagar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_PAGAR);
        public final ActionListener io_al_conta_boleto_gerar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_BOLETO_GERAR);
        public final ActionListener io_al_conta_carne_pagar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_CARNE_PAGAR);
        public final ActionListener io_al_conta_cartao_pagar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PAGAR);
        public final ActionListener io_al_cartao_recarregar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_RECARREGAR);
        public final ActionListener io_al_conta_cartao_consultar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CONTA_CARTAO_CONSULTAR);
        public final ActionListener io_al_cheque_consultar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CHEQUE_CONSULTAR);
        public final ActionListener io_al_cheque_garantir = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CHEQUE_GARANTIR);
        public final ActionListener io_al_phone_consult_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_TELEFONE_CONSULTAR);
        public final ActionListener io_al_phone_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_TELEFONE_RECARREGAR);
        public final ActionListener io_al_card_pre_authorize_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_SOLICITAR);
        public final ActionListener io_al_card_capture_pre_authorize_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR);
        public final ActionListener io_al_card_change_pre_authorize_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_ADICIONAR);
        public final ActionListener io_al_card_search_pre_authorize_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_PESQUISAR);
        public final ActionListener io_al_card_balance_consult_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_SALDO);
        public final ActionListener io_al_card_financed_consult_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_FINANCIADO);
        public final ActionListener io_al_card_address_consult_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_ENDERECO);
        public final ActionListener io_al_card_password_change_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SENHA_TROCAR);
        public final ActionListener io_al_administration_cancel_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR);
        public final ActionListener io_al_administration_bill_cancel_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR);
        public final ActionListener io_al_administration_maintenance_net_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_REDE);
        public final ActionListener io_al_administration_maintenance_net_consult_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_REDE_CONSULTAR);
        public final ActionListener io_al_system_update_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_ATUALIZAR);
        public final ActionListener io_al_administration_pending_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE);
        public final ActionListener io_al_administration_alter_password = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_SENHA_ALTERAR);
        public final ActionListener io_al_administration_card_promotion = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CARTAO_CONSULTAR);
        public final ActionListener io_al_administration_card_maintenance = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_CARTAO);
        public final ActionListener io_al_card_cash_request = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SACAR);

        public final ActionListener io_al_lote_processar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_LOTE_PROCESSAR);

        public ActionListener io_al_fidelidade_cadastrar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_CADASTRAR);
        public ActionListener io_al_fidelidade_pontos_acumular = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_PONTOS_ACUMULAR);
        public ActionListener io_al_fidelidade_pontos_estornar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_PONTOS_ESTORNAR);
        public ActionListener io_al_fidelidade_pontos_resgatar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_FIDELIDADE_PONTOS_RESGATAR);

        public final ActionListener io_al_consulta_status_rede_processar = new Action(DalbeTorClientUtil.TRANSACAO_TIPO_REDE_STATUS_CONSULTAR);

        /**
         * Retorna a transação solicitada.
         */
        @Override
        final public DalbeTorTransacao Receive() {
            // Read-once: clearing the slot means a repeated call returns null until Request or
            // Send stores another transaction.
            final DalbeTorTransacao lo_transaction = io_transaction;
            io_transaction = null;
            return lo_transaction;
        }

        /**
         * Informa o resultado da transação solicitada.
         */
        @Override
        final public void Send(final DalbeTorTransacao ao_transaction) {
            // Only responses in TRANSACAO_RESPOSTA_OK_GRUPO reach receipt handling and
            // resubmission; a null response skips this block.
            if (ao_transaction.is_resposta != null && DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(ao_transaction.is_resposta)) {
                // Joins the first copy, the summary and the second copy in that order, treating
                // missing parts as empty, so an empty result means there is no receipt text at
                // all.
                final String ls_comprovantes = new StringBuilder().append(ao_transaction.is_comprovante_primeira_via != null ? ao_transaction.is_comprovante_primeira_via : "").append(ao_transaction.is_comprovante_resumido != null ? ao_transaction.is_comprovante_resumido : "").append(ao_transaction.is_comprovante_segunda_via != null ? ao_transaction.is_comprovante_segunda_via : "").toString();
                // Used to resubmit off the calling thread. It waits for the manager's pending
                // request, clears the current transaction so the manager is free, refills the slot
                // and submits again; errors are only logged.
                final Runnable runnable = new Runnable() {

                    @Override
                    public void run() {
                        try {
                            io_transaction_manager.ForRequestWait();
                            io_transaction_manager.TransactionSet(null);
                            io_transaction = ao_transaction;
                            io_transaction_manager.TransactionRequest(DalbeTorTransactionInteractionGUI.this);
                        } catch (Throwable ex) {
                            LOGGER.error("erro na execucao da confirmacao da transacao", ex);
                        }
                    }
                };
                if (ls_comprovantes.length() > 0) {
                    if (io_transaction_manager.TransactionGet() != null) {
                        // General-extract results are shown in a window with printing allowed,
                        // rather than printed directly.
                        if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL.equalsIgnoreCase(io_transaction_manager.TransactionGet().is_tipo)) {
                            ComprovanteMostrar(ls_comprovantes, true);
                        } else {

                            //imprime o comprovante do cliente no pinpad
                            if (io_pinpad != null && io_transaction_manager.io_datastore.ConfiguracaoDataGet().io_cfg_terminal.ib_pinpad_impressora != null && io_transaction_manager.io_datastore.ConfiguracaoDataGet().io_cfg_terminal.ib_pinpad_impressora) {
                                try {
                                    // Only the second copy goes to the pinpad printer, and only
                                    // when a pinpad exists and the terminal's pinpad-printer flag
                                    // is true. A pinpad print failure is logged and the response
                                    // is left unchanged.
                                    io_pinpad.PP_Print(ao_transaction.is_comprovante_segunda_via);
                                } catch (VeSPinpadCompartilhado.VeSPinpadCompartilhadoException ex) {
                                    LOGGER.error("Falhou a impressão do comprovante no pin-pad", ex);
                                }
                            }

                            // Lote transactions skip receipt printing here.
                            if (!DalbeTorClientUtil.TRANSACAO_TIPO_LOTE_PROCESSAR.equals(io_transaction_manager.TransactionGet().is_tipo)) {
                                if (!io_transaction_manager.ComprovantePrint(ls_comprovantes)) {
                                    // A printing failure rewrites the transaction's response to
                                    // "078" and its undo type to DCF before any resubmission
                                    // below.
                                    ao_transaction.is_resposta = "078";
                                    ao_transaction.setTipoDesfazimento(VSPagueTipoDesfazimentoClient.DCF.name());
                                }
                            }
                        }
                    } else {
                        // Without a current transaction, the receipt is only shown in a window.
                        ComprovanteMostrar(ls_comprovantes, true);
                    }
                } else if (ao_transaction.is_resposta_video != null) {
                    // When there is no receipt but there is screen text, it is shown as a type 1
                    // operator message with OK as the default.
                    VBIMensagem vBIMensagem = new VBIMensagem(1, VBIWindowMessage.OK_OPTIONS);
                    vBIMensagem.setMensagem(ao_transaction.is_resposta_video);
                    vBIMensagem.setOpcaoPadrao(VBIWindowMessage.OK_OPTION);
                    mensagemOperador(vBIMensagem);

                }
                // A lote transaction is resubmitted synchronously on the calling thread, and its
                // errors are logged. Every other type is resubmitted on a new thread.
                if (ao_transaction.ib_tem_resposta) {
                    io_transaction = ao_transaction;
                    // The choice depends on is_tipo_original, not on is_tipo.
                    if (DalbeTorClientUtil.TRANSACAO_TIPO_LOTE_PROCESSAR.equalsIgnoreCase(io_transaction.is_tipo_original)) {
                        try {
                            io_transaction_manager.TransactionRequest(this);
                        } catch (Throwable e) {
                            LOGGER.error("erro na execucao da confirmacao da transacao", e);
                        }
                    } else {
                        // The thread is not kept, and nothing waits for it to finish.
                        final Thread thread = new Thread(runnable);
                        thread.start();
                    }
                }
            }

            // Ends the flow when the response is not OK or no reply is expected: it waits for the
            // manager's pending request, then clears the current transaction so a new menu click
            // is accepted. A null response with a reply expected leaves the transaction set.
            if ((ao_transaction.is_resposta != null && !DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(ao_transaction.is_resposta)) || !ao_transaction.ib_tem_resposta) {
                io_transaction_manager.ForRequestWait();
                io_transaction_manager.TransactionSet(null);
            }
        }

        /**
         * Solicita o processamento da transação.
         */
        @Override
        final public void Request(final DalbeTorTransacao ao_transaction) {
            // Fills the slot that Receive hands out, then submits this interaction to the manager.
            io_transaction = ao_transaction;
            Request();
        }

        /**
         * Failures in submitting the request are logged, and the caller gets no signal.
         */
        private final void Request() {
            // Only Exception is caught, so an Error from TransactionRequest propagates to the
            // caller.
            try {
                io_transaction_manager.TransactionRequest(this);
            } catch (final Exception ex) {
                LOGGER.error("erro ao solicitar a transacao", ex);
                return;
            }
        }

        @Override
        public void Finalize() {
            // Runs Object.finalize for this inner object and logs anything it throws.
            try {
                super.finalize();
            } catch (Throwable ex) {
                LOGGER.error("Falha na execução do método Finalize(). Detalhes.", ex);
            }
        }

        @Override
        public String TransacaoRequisitadaGet() {
            // Reads the manager's current transaction directly, so a transaction must be in
            // progress.
            return io_transaction_manager.TransactionGet().is_tipo;
        }

        @Override
        public Object mensagemOperador(VBIMensagem mensagem) {
            // A MENSAGEM event shows a dialog and returns the user's choice. A PROCESSO event runs
            // its task in a progress window and returns null. Any other event type is only logged
            // and returns null.
            LOGGER.info(mensagem.getTipoMensagem() + " - " + mensagem.getMensagem());
            Object respostaMensagem = null;
            if (mensagem.getTipoEvento() == VBIMensagem.EVENTO.MENSAGEM) {
                // A message built from a throwable alone takes the throwable's text.
                if (mensagem.getThrowable() != null && mensagem.getMensagem() == null) {
                    mensagem.setMensagem(mensagem.getThrowable().getMessage());
                }
                respostaMensagem = VBIWindowMessage.Show(mensagem.getTitulo(), mensagem.getMensagem(), mensagem.getTipoMensagem(), mensagem.getOpcoes(), null, mensagem.getOpcaoPadrao(), mensagem.getTimerBotaoOk());
            } else if (mensagem.getTipoEvento() == VBIMensagem.EVENTO.PROCESSO) {
                VeSWindowProgress veSWindowProgress = new ClientWindowProgress(mensagem.getTitulo(), null, String.valueOf(mensagem.getMensagem()), false, true);

                try {
                    // Checked exceptions from the progress window are rethrown unchecked.
                    veSWindowProgress.ThreadExecute(mensagem.getEvento());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return respostaMensagem;
        }

        @Override
        public void sendRespostaVideo(DalbeTorClientToAutomation dalbeTorClientToAutomation, Integer timeout, Throwable throwable, DalbeTorTransacao dalbeTorTransacao, boolean transacaoStatus) {

        }
    }
    /**
     * Created together with the decorator thread, and only by the first graphical client; other
     * instances keep null.
     */
    ClientTrayIcon clientTrayIcon;

    /**
     * Daemon thread at minimum priority, named after the class and the client id, so it never
     * keeps the JVM alive on its own.
     */
    private Thread ThreadDecorate() {
        return new Thread(new StringBuilder().append(getClass().getSimpleName()).append(".ThreadDecorate-").append(getClientId()).toString()) {
            {
                setDaemon(true);
                setPriority(MIN_PRIORITY);
            }

            @Override
            public void run() {
                try {
                    // Loads the icon from the classpath, applies it to this window and to the tray
                    // icon, then sets the client theme. Any failure, including a missing resource,
                    // is swallowed and the window keeps its defaults.
                    URL url = this.getClass().getResource("/images/destaxa_icone.png");
                    ImageIcon icon = new ImageIcon(url);
                    VBIImage destaxa = new VBIImage(icon.getImage());

                    ImageSet(destaxa);
                    ClientTrayIcon.getTrayIcon().ImageSet(destaxa);
                    VeSGui.VeSGuiUtil.ThemeSet(ClientGui.DESTAXA_THEME);
                } catch (final Exception ex) {
                }
            }
        };
    }

    public ClientTrayIcon getTrayIcon() {
        return clientTrayIcon;
    }

    @Override
    public DalbeTorClientTransactionManager getTransactionManager() {
        return this.io_transaction_manager;
    }

    @Override
    public void clientException(String as_title, String as_message, Throwable ao_throwable) {
        // Each overload only constructs the exception window; the constructor itself either shows
        // the window or reports to automation.
        new V$PagueClientWindowException(as_title, as_message, DalbeTorClient.VISIBLE, ao_throwable);
    }

    @Override
    public void clientException(Throwable ao_throwable) {
        new V$PagueClientWindowException(ao_throwable);
    }

    @Override
    public void clientException(String as_message, Throwable ao_throwable) {
        // Uses the application name as the window title.
        new V$PagueClientWindowException(VBIMain.ApplicationNameGet(), as_message, DalbeTorClient.VISIBLE, ao_throwable);
    }

    @Override
    public void clientException(String message) {
        new V$PagueClientWindowException(null, message, DalbeTorClient.VISIBLE, null);
    }

    @Override
    public DalbeTorPinpad getPinpad() {
        return PinpadGet();
    }

    @Override
    public boolean isVisible() {
        return Visible();
    }

    @Override
    public boolean isActive() {
        // True exactly when activation data has been stored, so false in driver mode.
        if (activeDataIntegration != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoadFilesConfigurationOnStart() {
        // Same test as isActive.
        if (activeDataIntegration != null) {
            return true;
        }
        return false;
    }

    private ActiveDataIntegration activeDataIntegration;

    @Override
    public String getProcessingMode() {
        // Mode 5 and every unlisted value, including the default 0, map to NONE.
        switch (in_mode) {
            case 1:
                return "STANDALONE";
            case 2:
                return "FOREGROUND";
            case 3:
                return "BACKGROUND";
            case 4:
                return "FILE";
            case 6:
                return "DRIVER";
            default:
                return "NONE";
        }
    }

    @Override
    public String urlBaseServer() {
        // With a license validator, the token's environment text, upper-cased, selects the server
        // URL. Text that is not a ClientUrls constant makes valueOf throw
        // IllegalArgumentException.
        if (Objects.nonNull(terminalTokenValidator)) {
            ClientUrls environment = ClientUrls.valueOf(terminalTokenValidator.getEnvironment().toUpperCase());
            return switch (environment) {
                case PROD -> ClientUrls.PROD.url();
                case DEV -> ClientUrls.DEV.url();
                case QA -> ClientUrls.QA.url();
                case REGRESSIVO -> ClientUrls.REGRESSIVO.url();
                case PARTNER -> ClientUrls.PARTNER.url();
                case LOCALHOST -> ClientUrls.LOCALHOST.url();
            };
        }
        // Without a validator, only driver mode has a server, taken from the command line as
        // host:port; host srv and port 7000 give srv:7000.
        if (io_client_arguments.isDriver()) {
            return io_client_arguments.CommandLineGet().ValueGet(io_client_arguments.CommandLineGet().ServerHostArgumentGet())
                    + ":" + io_client_arguments.CommandLineGet().ValueGet(io_client_arguments.CommandLineGet().ServerDefaultPortArgumentGet());
        }

        // No other case identifies a server.
        throw new IllegalArgumentException("Não foi possível identificar o host do servidor");

    }

    @Override
    public String applicationExternalName() {
        return applicationExternalName;
    }

    /**
     * Updates the instance value and the shared static title together.
     */
    private void applicationExternalName(String applicationExternalName) {
        this.applicationExternalName = applicationExternalName;
        APPLICATION_EXTERNAL_NAME_TITLE = applicationExternalName;
    }

    public static String applicationExternalNameTitle() {
        return APPLICATION_EXTERNAL_NAME_TITLE;
    }

    /**
     * Error reporter bound to this client. Constructing it shows the window through the superclass
     * and, while the client is hidden, forwards the error to the automation link or to the lote
     * collector.
     */
    public class V$PagueClientWindowException extends VSPagueClientWindowException {

        public V$PagueClientWindowException(final Throwable ao_throwable) {
            // The shorter constructors fill in defaults and end in the five-argument constructor
            // with ab_atualizacao set to false.
            this(null, ao_throwable);
        }

        public V$PagueClientWindowException(final String as_message, final Throwable ao_throwable) {
            this(null, as_message, DalbeTorClient.VISIBLE, ao_throwable);
        }

        public V$PagueClientWindowException(String as_tipo_transacao, final Boolean ab_visivel, final Throwable ao_throwable) {
            this(null, as_tipo_transacao, ab_visivel, ao_throwable);
        }

        public V$PagueClientWindowException(final String as_title, final String as_message, final Boolean ab_visivel, final Throwable ao_throwable) {
            this(as_title, as_message, ab_visivel, false, ao_throwable);
        }

        public V$PagueClientWindowException(final String as_title, String as_message, final Boolean ab_visivel, final boolean ab_atualizacao, final Throwable ao_throwable) {
            // Window visibility comes from VISIBLE and the manager's hidden-TEF flag, so
            // ab_visivel does not affect it. The close timer comes from the terminal configuration
            // when a datastore exists, and is null otherwise.
            super(as_title, as_message, DalbeTorClient.VISIBLE && !io_transaction_manager.isTefOculto(), ao_throwable, io_transaction_manager.DatastoreGet() != null ? io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_terminal.timerException : null);

            final DalbeTorTransacao transacao = io_transaction_manager.TransactionGet();

            // In hidden-TEF mode the first error of the current transaction is kept as its
            // problem; later errors do not overwrite it.
            if (io_transaction_manager.isTefOculto() &&
                    transacao != null &&
                    transacao.io_problem == null) {
                transacao.io_problem = ao_throwable;

            }

            // The automation path runs only while the client is not visible and the manager, its
            // server link and the link's automation interaction all exist.
            if (!DalbeTorClient.VISIBLE && io_transaction_manager != null && io_transaction_manager.io_client_to_server != null && io_transaction_manager.io_client_to_server.io_client_automation_interaction != null) {
                // A blank message is replaced by null, with a warning, before getMessageOperator
                // derives the operator text from it and the throwable.
                if (as_message != null && as_message.trim().length() == 0) {
                    as_message = null;
                    LOGGER.warn("WARNING: mensagem vazia recebida");
                }
                as_message = getMessageOperator(as_message, ao_throwable);
                // The split lines are used only for lote collection, and only the first of them.
                final String ls_coleta_mensagem[] = as_message.split("\n");
                // A non-null static lote type means lote collection is in progress; the collector
                // then receives the message instead of automation.
                if (DalbeTorWindowLoteColetar.is_tipo_transacao_lote == null) {
                    // Update errors do not set the automation exception flag.
                    if (!ab_atualizacao) {
                        io_transaction_manager.io_client_to_server.io_client_automation_interaction.setException(true);
                    }
                    // Mode 3 (BACKGROUND) always sends the error to automation. Mode 2
                    // (FOREGROUND) does so only while hidden and handling a pending-administration
                    // transaction. Every other case only logs the error.
                    if (3 == in_mode || (2 == in_mode && !DalbeTorClient.VISIBLE && transacao != null && DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE.equals(transacao.is_tipo))) {
                        final DalbeTorClientToAutomation lo_automation_send = new DalbeTorClientToAutomation();
                        // Sends return code 9, the full message as the only message line, the
                        // keyword of a card-number field exception when that is the cause, and 10
                        // as the Send call's integer argument.
                        lo_automation_send.automacao_coleta_retorno = new VeSInteger(9L);
                        lo_automation_send.automacao_coleta_mensagem = new String[]{as_message};
                        lo_automation_send.automacao_coleta_palavra_chave = ao_throwable instanceof DalbeTorCampoCartaoNumero.VSPagueCampoCartaoNumeroException ? ((DalbeTorCampoCartaoNumero.VSPagueCampoCartaoNumeroException) ao_throwable).KeywordGet() : null;
                        io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(lo_automation_send, Integer.valueOf(10), true, io_transaction_manager.TransactionGet());
                        // Moves the processing window, if one exists, to state 4.
                        if (io_transaction_manager.io_wn_processar != null) {
                            io_transaction_manager.io_wn_processar.EstadoAtualSet(4);
                        }
                    } else {
                        // The logged text ends with a pointer to <title>.txt, or to Error.txt when
                        // there is no title.
                        LOGGER.error(new StringBuilder().append(as_message).append("\r\n").append("\r\n").append("Para maiores detalhes, visualizar o arquivo ").append(as_title == null ? "Error" : as_title).append(".txt").toString());
                    }
                } else {
                    // Passes only the first line of the message to the lote collector, for example
                    // "Card refused" from "Card refused\nDetails".
                    DalbeTorWindowLoteColetar.ExcecaoSet(ls_coleta_mensagem[0] != null ? ls_coleta_mensagem[0] : as_message);
                }
            }
        }
    }

}
