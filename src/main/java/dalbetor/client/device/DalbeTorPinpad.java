/*
 * Drives an ABECS pinpad for a transaction manager. Network data comes from the configuration
 * parameters in the manager's datastore: each parameter with an EMV index and chip records feeds
 * the AID list of a read, the pinpad table load and the contactless checks. A read opens the
 * session, resizes the acquirer slots, sends GCX, parses the answer into the inherited card
 * fields, checks tracks or service code and copies the card into the transaction. PP_GoOnChip and
 * PP_FinishChip then send GOX and FCX around the host authorization, and display, key and print
 * calls open the session on demand.
 */
package dalbetor.client.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.device.DeviceProgressCallback;
import lib.device.pinpad.PinpadConfiguracaoComunicacao;
import lib.device.pinpad.VBIPinpadAbecs;
import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;
import lib.type.VeSNumber;

import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.lib.comm.VSPagueClientComm;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.common.type.DalbeTorMessageOld;
import dalbetor.structure.DalbeTorConfiguracaoParametro;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorValorLojaRedeConfiguracao;

/**
 * Pinpad of the client: the ABECS pinpad bound to a transaction manager. It knows the configured
 * networks (acquirer EMV indexes, AID records), loads them into the pinpad tables, reads the card
 * (GCX), runs the chip steps (GOX, FCX) and hands the card data to the transaction.
 * <p>
 * Template for subclasses: each *_Internal flow sends one command through SendReceive and passes
 * the answer to the matching *_BufferDesformatar hook; a subclass may prepare its own command
 * before calling the flow.
 */
public class DalbeTorPinpad
        extends VeSPinpadCompartilhado {

    /**
     * Message passed to RedeMensagemEspecificaGet whenever a track fails its layout checks.
     */
    protected static final DalbeTorMessageOld MESSAGE_INVALID_TRAIL = DalbeTorMessageOld.MessageGet(45);
    protected static final DalbeTorMessageOld MESSAGE_PP_GETCARD_ERROR = DalbeTorMessageOld.MessageGet(46);
    /**
     * Seconds sent in tag 000C of GCX, and of FCX when a timeout argument is given.
     */
    private static final int TIMEOUT_LEITURA = 60;

    protected DalbeTorClientTransactionManager io_transaction_manager;
    protected final boolean ib_visible;

    // Pinpad tables: one slot per acquirer index "00".."nn" of the configured networks.
    protected String[] REDES = {"00", "01"};
    /**
     * Kept the same length as REDES; RedesAtualizar resizes both together, and id_rede_versao too
     * once it exists.
     */
    protected VBIDatetime[] Map_Table_Version = new VBIDatetime[REDES.length];
    /**
     * Table version loaded per acquirer slot; null until tabelasCarregar has run once.
     */
    protected VBIDatetime[] id_rede_versao;
    /**
     * Cached table version and the parameter version it was made for; getTabelaVersaoAtual makes a
     * new one only when the latter changes.
     */
    private VBIDatetime id_tabela_versao;
    private String is_tabela_parametro_versao;

    /**
     * Amounts of the current read; in_transacao_valor later decides the offline flag of GOX.
     */
    public VeSDecimal in_transacao_valor, in_transacao_valor_saque;
    public Boolean ib_cartao_auc_informacao_domestic_cashback_allowed;
    /**
     * Informative messages chosen from DF70 flags; cleared at the start of every read.
     */
    public final List<String> io_arl_mensagem_informativa = new ArrayList<>();

    public DalbeTorPinpad(boolean ab_visible, VeSComm ao_comm, DeviceProgressCallback ao_progress) throws Exception {
        // Without a transaction manager every network lookup finds nothing, because ParametrosGet
        // then returns an empty array.
        this(null, ao_comm, ao_progress, null, ab_visible);
    }

    public DalbeTorPinpad(DalbeTorClientTransactionManager ao_transaction_manager, VSPagueClientComm ao_comm) throws Exception {
        // Visible pinpad bound to the manager, with no progress callback or explicit communication
        // settings.
        this(ao_transaction_manager, ao_comm, null, null, true);
    }

    public DalbeTorPinpad(DalbeTorClientTransactionManager ao_transaction_manager, VeSComm ao_comm, DeviceProgressCallback ao_progress) throws Exception {
        this(ao_transaction_manager, ao_comm, ao_progress, null, true);
    }

    public DalbeTorPinpad(DalbeTorClientTransactionManager ao_transaction_manager, VeSComm ao_comm, DeviceProgressCallback ao_progress, PinpadConfiguracaoComunicacao ao_configuracao) throws Exception {
        this(ao_transaction_manager, ao_comm, ao_progress, ao_configuracao, true);
    }

    /** Connects, opens the pinpad (reading its information) and closes it again, showing the idle message. */
    private DalbeTorPinpad(DalbeTorClientTransactionManager ao_transaction_manager, VeSComm ao_comm, DeviceProgressCallback ao_progress, PinpadConfiguracaoComunicacao ao_configuracao, boolean ab_visible) throws Exception {
        // Connect, then open and close: construction fails with an exception when the pinpad
        // cannot be reached, and the session is left closed until Abrir reopens it.
        super(ao_comm, ao_progress, ao_configuracao);
        io_transaction_manager = ao_transaction_manager;
        ib_visible = ab_visible;
        Connect();
        PP_Open(false);
        PP_Close();
    }

    /** Reconnects the link and clears the last card. */
    public void resetaComunicacao() throws Exception {
        // All links are dropped before reconnecting; the open flag is cleared because the old
        // session is gone, so the next Abrir sends the open again.
        io_comm.DisconnectAll();
        Connect();
        ib_pinpad_aberto = false;
        InformationCardHolderErase();
    }

    /** Opens the pinpad session when it is closed. */
    protected void Abrir() throws VeSPinpadCompartilhadoException {
        // The flag is kept by the inherited open and close calls; checking it avoids opening a
        // session that is already open.
        if (ib_pinpad_aberto) {
            return;
        }
        try {
            PP_Open(false);
        } catch (VeSPinpadCompartilhadoException ex) {
            // Pinpad exceptions pass unchanged and anything else is wrapped, so callers handle a
            // single exception type.
            throw ex;
        } catch (Exception ex) {
            throw new VeSPinpadCompartilhadoException("Não foi possível abrir o pinpad", ex);
        }
    }

    @Override
    public void PP_Display(String as_mensagem) throws VeSPinpadCompartilhadoException {
        // Going through Abrir lets display, key press and print work right after construction or a
        // reset, when the session is closed.
        Abrir();
        super.PP_Display(as_mensagem);
    }

    @Override
    public byte PP_GetKeyPress() throws VeSPinpadCompartilhadoException {
        Abrir();
        return super.PP_GetKeyPress();
    }

    @Override
    public void PP_Print(String as_texto) throws VeSPinpadCompartilhadoException {
        Abrir();
        super.PP_Print(as_texto);
    }

    //==================================================================================================================
    // Configured networks
    //==================================================================================================================
    private DalbeTorConfiguracaoParametro[] ParametrosGet() {
        // Any missing link in manager, datastore, configuration and parameters yields an empty
        // array, so every loop below simply finds nothing.
        if (io_transaction_manager == null || io_transaction_manager.DatastoreGet() == null || io_transaction_manager.DatastoreGet().ConfiguracaoDataGet() == null
                || io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_parametro == null) {
            return new DalbeTorConfiguracaoParametro[0];
        }
        return io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_parametro;
    }

    private static VeSInteger EmvIdentificacaoGet(DalbeTorConfiguracaoParametro ao_parametro) {
        // Null when the parameter has no store/network value or no configuration; callers skip
        // such parameters.
        return ao_parametro.io_valor_loja_rede == null || ao_parametro.io_valor_loja_rede.io_configuracao == null ? null : ao_parametro.io_valor_loja_rede.io_configuracao.in_emv_identificacao;
    }

    /** EMV (acquirer) index of the network named as_rede; zero when it has none. */
    protected VeSInteger AcquirerEMVIdentifyGet(String as_rede) {
        // First parameter with this network name and an EMV index wins. A network not configured
        // gives ZERO, which GCX treats as no network filter and AidListaGet as all networks.
        for (DalbeTorConfiguracaoParametro lo_parametro : ParametrosGet()) {
            if (EmvIdentificacaoGet(lo_parametro) != null && as_rede.equals(lo_parametro.io_valor_loja_rede.is_rede)) {
                return EmvIdentificacaoGet(lo_parametro);
            }
        }
        return VeSInteger.ZERO;
    }

    /** Name of the network with EMV index an_rede (and AID record an_indice when it has one); null when none. */
    public String AcquirerGet(VeSInteger an_rede, VeSInteger an_indice) {
        // Prefers the parameter that also has AID record an_indice, else the first with the EMV
        // index. Example: two parameters share index 3 and only the second has record 2; (3, 2)
        // returns the second's network, (3, 5) the first's.
        String ls_rede = null;
        for (DalbeTorConfiguracaoParametro lo_parametro : ParametrosGet()) {
            if (EmvIdentificacaoGet(lo_parametro) == null || EmvIdentificacaoGet(lo_parametro).compareTo(an_rede) != 0) {
                continue;
            }
            if (ChipGet(lo_parametro, an_indice, null) != null) {
                return lo_parametro.io_valor_loja_rede.is_rede;
            }
            if (ls_rede == null) {
                ls_rede = lo_parametro.io_valor_loja_rede.is_rede;
            }
        }
        return ls_rede;
    }

    private static DalbeTorValorLojaRedeConfiguracao.Chip ChipGet(DalbeTorConfiguracaoParametro ao_parametro, VeSInteger an_indice, String as_aid) {
        // A null record index never matches; a null AID matches any AID with that record index.
        if (ao_parametro.io_valor_loja_rede.io_chip == null || an_indice == null) {
            return null;
        }
        for (DalbeTorValorLojaRedeConfiguracao.Chip lo_chip : ao_parametro.io_valor_loja_rede.io_chip) {
            if (lo_chip.in_aid_index != null && lo_chip.in_aid_index.compareTo(an_indice) == 0 && (as_aid == null || as_aid.equals(lo_chip.is_application_identifier))) {
                return lo_chip;
            }
        }
        return null;
    }

    private DalbeTorValorLojaRedeConfiguracao.Chip ChipGet(VeSInteger an_rede, VeSInteger an_indice, String as_aid) {
        for (DalbeTorConfiguracaoParametro lo_parametro : ParametrosGet()) {
            // Looks across every parameter with the EMV index and returns the first matching
            // record.
            if (EmvIdentificacaoGet(lo_parametro) != null && an_rede != null && EmvIdentificacaoGet(lo_parametro).compareTo(an_rede) == 0) {
                final DalbeTorValorLojaRedeConfiguracao.Chip lo_chip = ChipGet(lo_parametro, an_indice, as_aid);
                if (lo_chip != null) {
                    return lo_chip;
                }
            }
        }
        return null;
    }

    /** "rede-versao" of the network of the card read; empty before a read. */
    public List<String> getRedes() {
        final List<String> lo_redes = new ArrayList<>();
        // Stops at the first match, so the list holds at most one "network-version" entry.
        for (DalbeTorConfiguracaoParametro lo_parametro : ParametrosGet()) {
            if (in_cartao_rede_adquirente != null && EmvIdentificacaoGet(lo_parametro) != null && EmvIdentificacaoGet(lo_parametro).compareTo(in_cartao_rede_adquirente) == 0) {
                lo_redes.add(lo_parametro.io_valor_loja_rede.is_rede + "-" + lo_parametro.io_valor_loja_rede.is_rede_versao);
                break;
            }
        }
        return lo_redes;
    }

    /** Contactless is allowed for the AID record unless it is configured off. */
    public boolean TransacaoSemContatoPermitir(VeSInteger an_cartao_rede_adquirente, VeSInteger an_cartao_registro_indice, String as_aid) {
        // No record for the network, index and AID means not allowed; a record whose flag is null
        // counts as allowed, only an explicit false blocks.
        final DalbeTorValorLojaRedeConfiguracao.Chip lo_chip = ChipGet(an_cartao_rede_adquirente, an_cartao_registro_indice, as_aid);
        return lo_chip != null && !Boolean.FALSE.equals(lo_chip.ib_contactless_permitir);
    }

    /**
     * True when the amount is within the contactless transaction limit of the AID record. A
     * mobile device (type other than 0) verifies the holder itself and has no limit.
     */
    public boolean LimiteSuperiorSemContatoConsistir(VeSDecimal an_valor, VeSInteger an_cartao_rede_adquirente, VeSInteger an_cartao_registro_indice, VeSInteger an_tipo_dispositivo) {
        if (an_tipo_dispositivo != null && an_tipo_dispositivo.intValue() != 0) {
            return true;
        }
        final DalbeTorValorLojaRedeConfiguracao.Chip lo_chip = ChipGet(an_cartao_rede_adquirente, an_cartao_registro_indice, null);
        // No record fails the check, while a record without a limit or an unknown amount passes.
        // Example: limit 200.00 gives true for 150.00 and false for 250.00.
        return lo_chip != null && (lo_chip.in_contactless_limite_transacao == null || an_valor == null || an_valor.compareTo(lo_chip.in_contactless_limite_transacao) <= 0);
    }

    /** AID records "RRII" (acquirer index, record index) of network an_rede, or of all when zero; null when none. */
    protected String[] AidListaGet(VeSInteger an_rede) {
        final List<String> lo_aid = new ArrayList<>();
        for (DalbeTorConfiguracaoParametro lo_parametro : ParametrosGet()) {
            final VeSInteger ln_emv = EmvIdentificacaoGet(lo_parametro);
            // Network 0 keeps every parameter; otherwise only those with that EMV index, and
            // parameters without chip records are skipped.
            if (ln_emv == null || lo_parametro.io_valor_loja_rede.io_chip == null || (an_rede.intValue() != 0 && ln_emv.compareTo(an_rede) != 0)) {
                continue;
            }
            for (DalbeTorValorLojaRedeConfiguracao.Chip lo_chip : lo_parametro.io_valor_loja_rede.io_chip) {
                // Two digits each: EMV index 3 and record 12 give "0312".
                final String ls_aid = String.format("%02d%02d", ln_emv.intValue(), lo_chip.in_aid_index.intValue());
                // Parameters sharing an EMV index can repeat records; duplicates are dropped,
                // keeping first-seen order.
                if (!lo_aid.contains(ls_aid)) {
                    lo_aid.add(ls_aid);
                }
            }
        }
        // Null instead of an empty array, so PP_GetCard_Internal leaves tag 0012 out.
        return lo_aid.isEmpty() ? null : lo_aid.toArray(new String[0]);
    }

    /** Application type of the card type chosen for the transaction: debit 4, otherwise 99 (any). */
    protected VeSInteger TipoAplicacaoPreSelecionar() {
        final DalbeTorTransacao.TransacaoCartao lo_cartao = io_transaction_manager.TransactionGet().TransacaoCartaoGet();
        // Value 99 makes PP_GetCard_Internal omit tag 0011, so the pinpad does not filter by
        // application type.
        return new VeSInteger(lo_cartao != null && DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_DEBITO.equals(lo_cartao.is_tipo) ? "04" : "99");
    }

    //==================================================================================================================
    // Pinpad tables
    //==================================================================================================================
    /**
     * Version the pinpad tables must have: it changes whenever the parameter version of the
     * configuration changes (and once per run), as "ddMMyyyy" plus a 2-digit sequence.
     */
    protected VBIDatetime getTabelaVersaoAtual() {
        // Compared as text, so any change of the datastore's parameter version, up or down, forces
        // a new table version.
        final String ls_versao = String.valueOf(io_transaction_manager.DatastoreGet().ParametroVersionGet());
        if (id_tabela_versao == null || !ls_versao.equals(is_tabela_parametro_versao)) {
            is_tabela_parametro_versao = ls_versao;
            // Today's date plus the current epoch seconds modulo 100 as a 2-digit sequence; at
            // epoch second 1234567 the sequence is "67".
            id_tabela_versao = new VBIDatetime(new VBIDatetime().toString("ddMMyyyy") + String.format("%02d", System.currentTimeMillis() / 1000 % 100), "ddMMyyyySS");
        }
        return id_tabela_versao;
    }

    /** Acquirer slots "00".."nn" up to the highest configured EMV index. */
    private void RedesAtualizar() {
        // Starts at 1, so slots 00 and 01 always exist. Example: highest EMV index 5 gives slots
        // 00 to 05, six in all.
        int ln_maior = 1;
        for (DalbeTorConfiguracaoParametro lo_parametro : ParametrosGet()) {
            if (EmvIdentificacaoGet(lo_parametro) != null) {
                ln_maior = Math.max(ln_maior, EmvIdentificacaoGet(lo_parametro).intValue());
            }
        }
        // Size already fits: nothing to rebuild.
        if (REDES.length == ln_maior + 1) {
            return;
        }
        REDES = new String[ln_maior + 1];
        for (int ln_1 = 0; ln_1 < REDES.length; ln_1++) {
            REDES[ln_1] = String.format("%02d", ln_1);
        }
        // copyOf keeps the versions of the slots that remain and fills new slots with null.
        Map_Table_Version = Arrays.copyOf(Map_Table_Version, REDES.length);
        if (id_rede_versao != null) {
            id_rede_versao = Arrays.copyOf(id_rede_versao, REDES.length);
        }
    }

    /**
     * Loads the AID records of every configured network (TLI with the table version, one TLR per
     * record, TLE). A record is "1", acquirer index (2), record index (2), AID length (2), AID (32,
     * padded with '0'), terminal capabilities (6), contactless allowed (1) and the contactless
     * limit in cents (12).
     */
    protected void tabelasCarregar() throws VeSPinpadCompartilhadoException {
        // Taken once, so TLI and the versions recorded after TLE carry the same value.
        final VBIDatetime ld_versao = getTabelaVersaoAtual();
        io_wnd_progress.onProgressMessage("Atualizando tabelas do pinpad");
        // TLI must come before the TLR records and TLE closes the load; the progress message is
        // shown first.
        SendReceive(ComandoMontar("TLI", "00" + ld_versao.toString("ddMMyyyySS")));
        for (DalbeTorConfiguracaoParametro lo_parametro : ParametrosGet()) {
            final VeSInteger ln_emv = EmvIdentificacaoGet(lo_parametro);
            if (ln_emv == null || lo_parametro.io_valor_loja_rede.io_chip == null) {
                continue;
            }
            for (DalbeTorValorLojaRedeConfiguracao.Chip lo_chip : lo_parametro.io_valor_loja_rede.io_chip) {
                // A null AID becomes empty, giving length "00" and 32 zeros in the record.
                final String ls_aid = lo_chip.is_application_identifier == null ? "" : lo_chip.is_application_identifier;
                // An AID of 14 hex characters gives length "07" and is padded with 18 zeros;
                // longer than 32 is cut. With 6 capability characters the record is 58 characters
                // long, and a limit of 150.00 is written as "000000015000", no limit as
                // "999999999999".
                final String ls_registro = "1" + String.format("%02d%02d%02d", ln_emv.intValue(), lo_chip.in_aid_index.intValue(), ls_aid.length() / 2)
                        + (ls_aid + "0".repeat(32)).substring(0, 32)
                        + (lo_chip.is_terminal_capabilities == null ? "000000" : lo_chip.is_terminal_capabilities)
                        + (Boolean.FALSE.equals(lo_chip.ib_contactless_permitir) ? "0" : "1")
                        + (lo_chip.in_contactless_limite_transacao == null ? "999999999999" : VeSNumber.format(lo_chip.in_contactless_limite_transacao, "000000000000", -2));
                // "01" plus the record length in three digits: a 58-character record goes as
                // "01058" followed by the record.
                SendReceive(ComandoMontar("TLR", "01" + String.format("%03d", ls_registro.length()) + ls_registro));
            }
        }
        SendReceive(ComandoMontar("TLE", ""));
        // One load covers every network, so each slot gets the same version; a failing SendReceive
        // above throws first and leaves the previous versions.
        id_rede_versao = new VBIDatetime[REDES.length];
        Arrays.fill(id_rede_versao, ld_versao);
    }

    //==================================================================================================================
    // Card read
    //==================================================================================================================
    /**
     * Reads a card for the transaction of the manager (amount and cashback as given) and passes its
     * data to the transaction. Reads and failures are counted in the statistics.
     */
    public void PP_GetCard(String as_mensagem, VeSDecimal an_valor, VeSDecimal an_valor_saque) throws Exception {
        // Opening and clearing come first, so no card data from an earlier read survives a failure
        // of this one.
        Abrir();
        InformationCardHolderErase();
        io_arl_mensagem_informativa.clear();
        ib_cartao_auc_informacao_domestic_cashback_allowed = null;
        in_transacao_valor = an_valor;
        in_transacao_valor_saque = an_valor_saque;
        // Creates the card object because TransacaoCartaoPreencher writes into it without checking
        // for null.
        if (io_transaction_manager.TransactionGet().TransacaoCartaoGet() == null) {
            io_transaction_manager.TransactionGet().TransacaoCartaoSet(new DalbeTorTransacao.TransacaoCartao());
        }
        // Slot count follows the current configuration before each read.
        RedesAtualizar();
        try {
            PP_GetCardInternal(as_mensagem);
            // Success and failure are both recorded with the card type known at that point; the
            // exception is then rethrown unchanged.
            EstatisticaRegistrar(in_cartao_tipo, false);
        } catch (Exception ex) {
            EstatisticaRegistrar(in_cartao_tipo, true);
            throw ex;
        }
    }

    /** Read for the network of the transaction (its EMV index), or for every network when it has none. */
    public void PP_GetCardInternal(String as_mensagem) throws Exception {
        final String ls_rede = io_transaction_manager.TransactionGet().is_rede;
        // A transaction without a network gives ZERO: every network and all AID records are
        // offered to the card.
        final VeSInteger ln_rede = ls_rede == null ? VeSInteger.ZERO : AcquirerEMVIdentifyGet(ls_rede);
        PP_GetCardProcessar(as_mensagem, ln_rede, AidListaGet(ln_rede));
    }

    public void PP_GetCardProcessar(String as_mensagem, VeSInteger an_rede, String[] aa_aid) throws Exception {
        // Here the application type comes from the transaction card type;
        // PP_GetCardProcessarInternal passes null, so no 0011 is sent.
        PP_GetCard_Internal(as_mensagem, in_transacao_valor, TipoAplicacaoPreSelecionar(), an_rede, aa_aid);
    }

    /** Read with network routing: the pinpad offers every network and application type the card has. */
    protected void PP_GetCardProcessarInternal(String as_mensagem, VeSInteger an_rede, String[] aa_aid) throws Exception {
        // Null application type: tag 0011 is left out of GCX.
        PP_GetCard_Internal(as_mensagem, in_transacao_valor, null, an_rede, aa_aid);
    }

    /** GCX: date, time, network (0010), application type (0011), AID records (0012), amount (0013), timeout (000C). */
    protected void PP_GetCard_Internal(String as_mensagem, VeSDecimal an_valor, VeSInteger an_aplicacao_tipo, VeSInteger an_rede, String[] aa_aid) throws VeSPinpadCompartilhadoException {
        if (as_mensagem != null) {
            io_wnd_progress.onProgressMessage(as_mensagem);
        }
        // TreeMap keeps the tags ordered by key.
        final TreeMap<String, String> ltm_dados = new TreeMap<>();
        final VBIDatetime ld_agora = new VBIDatetime();
        ltm_dados.put("0015", ld_agora.toString("yyMMdd"));
        ltm_dados.put("0016", ld_agora.toString("HHmmss"));
        // Null or 0 means no network filter, so 0010 is left out.
        if (an_rede != null && an_rede.intValue() != 0) {
            ltm_dados.put("0010", String.format("%02d", an_rede.intValue()));
        }
        // Null or 99 leaves 0011 out; debit 4 is sent as "04".
        if (an_aplicacao_tipo != null && an_aplicacao_tipo.intValue() != 99) {
            ltm_dados.put("0011", String.format("%02d", an_aplicacao_tipo.intValue()));
        }
        if (aa_aid != null) {
            // Records joined without a separator: "0301" and "0302" become "03010302".
            ltm_dados.put("0012", String.join("", aa_aid));
        }
        // A zero or null amount omits 0013; 25.90 is sent as "000000002590".
        if (an_valor != null && an_valor.compareTo(0) != 0) {
            ltm_dados.put("0013", VeSNumber.format(an_valor, "000000000000", -2));
        }
        ltm_dados.put("000C", String.valueOf(TIMEOUT_LEITURA));

        // The answer is parsed before CartaoConsistir, so the checks and the copy into the
        // transaction see this read's fields.
        PP_GetCard_BufferDesformatar(SendReceive(ComandoMontar("GCX", ltm_dados), false));
        CartaoConsistir();
    }

    /** Fields of the GCX answer: type 804F, network/AID/type 8051, PAN 8052, tracks 8041-8043 and the rest. */
    protected void PP_GetCard_BufferDesformatar(byte[] ab_buffer) throws VeSPinpadCompartilhadoException {
        final TreeMap<String, String> ltm_dados = VBIPinpadAbecs.Desmontar(ab_buffer);
        try {
            if (ltm_dados.containsKey("804F")) {
                // 804F is an index into CARTAO_TIPO_GRUPO; an index outside it throws and is
                // reported as an invalid read answer.
                in_cartao_tipo = CARTAO_TIPO_GRUPO[Integer.parseInt(ltm_dados.get("804F"))];
            }
            if (ltm_dados.containsKey("8051")) {
                // 8051 holds three 2-digit fields: network, AID record (converted by
                // AidAbecsStrToIntGet) and application type; "030104" gives network 3 and type 4.
                final String ls_leitura = ltm_dados.get("8051");
                in_cartao_rede_adquirente = new VeSInteger(ls_leitura.substring(0, 2));
                in_cartao_registro_indice = DalbeTorClientUtil.AidAbecsStrToIntGet(ls_leitura.substring(2, 4));
                in_cartao_aplicacao_tipo = Integer.parseInt(ls_leitura.substring(4, 6));
            }
            // Missing 8060 counts as type 0, which LimiteSuperiorSemContatoConsistir treats as not
            // a mobile device.
            in_tipo_dispositivo = new VeSInteger(ltm_dados.getOrDefault("8060", "0"));
            in_pan_sequence_number = ltm_dados.containsKey("8053") ? new VeSInteger(ltm_dados.get("8053")) : null;
            // Missing 805C gives ZERO, which is not 76, so a chip card without it counts as
            // international.
            in_cartao_country_issuer = ltm_dados.containsKey("805C") ? new VeSInteger(ltm_dados.get("805C")) : VeSInteger.ZERO;
            if (ltm_dados.containsKey("805D")) {
                // Both expiry fields get the 805D date; the track parsers may later replace
                // id_cartao_validade from the track itself.
                id_cartao_validade = id_cartao_aplicacao_expiracao_data = new VBIDatetime(ltm_dados.get("805D"), "yyMMdd");
            }
        } catch (RuntimeException ex) {
            // Bad numbers, a short 8051 or a bad type index all become one pinpad exception with
            // the same message.
            throw new VeSPinpadCompartilhadoException("Resposta de leitura de cartão inválida", ex);
        }
        // PAN, tracks, name and label are taken as given; absent tags leave them null.
        is_cartao_numero = ltm_dados.get("8052");
        is_cartao_trilha1 = ltm_dados.get("8041");
        is_cartao_trilha2 = ltm_dados.get("8042");
        is_cartao_trilha3 = ltm_dados.get("8043");
        is_cartao_nome = ltm_dados.get("8055");
        is_cartao_aplicacao_titulo = ltm_dados.get("805B");
        // At least one track is required, chip reads included.
        if (is_cartao_trilha1 == null && is_cartao_trilha2 == null && is_cartao_trilha3 == null) {
            throw new VeSPinpadCompartilhadoException("ERRO DE LEITURA\n\nTente novamente.");
        }
        if (is_cartao_numero == null && is_cartao_trilha2 != null && is_cartao_trilha2.contains("=")) {
            // Without 8052 the PAN is the part of track 2 before '='; track "123456=2512101" gives
            // "123456".
            is_cartao_numero = is_cartao_trilha2.substring(0, is_cartao_trilha2.indexOf('='));
        }
    }

    /**
     * After a read: tracks of a swiped card are taken apart (track 1 when present, then track 2),
     * a chip card gets its origin from the service code; then the data goes to the transaction.
     */
    protected void CartaoConsistir() throws VeSPinpadCompartilhadoException {
        try {
            // An unknown card type is handled as magnetic; track 1 is parsed only when present.
            if (in_cartao_tipo == null || in_cartao_tipo == CARTAO_TIPO_MAGNETIC) {
                if (is_cartao_trilha1 != null) {
                    Trilha1Desmontar();
                }
                Trilha2Desmontar();
            } else if (in_cartao_service_code != null) {
                // A chip card whose service code is already known takes origin and PIN rule from
                // it instead of the issuer country.
                ServiceCodeDesmontar(in_cartao_service_code.format());
            } else if (in_cartao_tipo == CARTAO_TIPO_EMV || in_cartao_tipo == CARTAO_TIPO_EMV_CONTACTLESS) {
                // Issuer country 76 marks the card national, any other value international.
                in_cartao_nacionalidade = in_cartao_country_issuer != null && in_cartao_country_issuer.compareTo(76) == 0
                        ? CARTAO_NACIONALIDADE_NACIONAL_COM_CHIP_EMV : CARTAO_NACIONALIDADE_INTERNACIONAL_COM_CHIP_EMV;
            }
        } catch (DalbeTorCartaoException ex) {
            // The card exception is wrapped with its message kept, so callers of the read only see
            // pinpad exceptions.
            throw new VeSPinpadCompartilhadoException(ex.getMessage(), ex);
        }
        CardQualifiersSet();
        TransacaoCartaoPreencher();
    }

    /** The card type of the read decides the entry mode; a chip read without a service code counts by its issuer country. */
    protected void CardQualifiersSet() {
        // Fills the origin only when nothing above set it and the card is not magnetic; a service
        // code starting with 3 leaves it null, so the country decides here.
        if (in_cartao_nacionalidade == null && in_cartao_tipo != null && in_cartao_tipo != CARTAO_TIPO_MAGNETIC) {
            in_cartao_nacionalidade = in_cartao_country_issuer != null && in_cartao_country_issuer.compareTo(76) == 0
                    ? CARTAO_NACIONALIDADE_NACIONAL_COM_CHIP_EMV : CARTAO_NACIONALIDADE_INTERNACIONAL_COM_CHIP_EMV;
        }
    }

    /** Card data of the read into the card of the transaction, and the pinpad identity into its terminal info. */
    protected void TransacaoCartaoPreencher() {
        final DalbeTorTransacao lo_transacao = io_transaction_manager.TransactionGet();
        final DalbeTorTransacao.TransacaoCartao lo_cartao = lo_transacao.TransacaoCartaoGet();
        lo_cartao.is_cartao_numero = is_cartao_numero;
        // Tracks become bytes in the platform's default charset.
        lo_cartao.ih_cartao_trilha1 = is_cartao_trilha1 == null ? null : is_cartao_trilha1.getBytes();
        lo_cartao.ih_cartao_trilha2 = is_cartao_trilha2 == null ? null : is_cartao_trilha2.getBytes();
        lo_cartao.id_validade = id_cartao_validade;
        lo_cartao.in_cartao_country_issuer = in_cartao_country_issuer;
        // Name and application label set earlier on the transaction are kept; the read fills them
        // only when empty.
        if (lo_cartao.is_nome == null) {
            lo_cartao.is_nome = is_cartao_nome;
        }
        if (lo_cartao.is_cartao_aplicacao_titulo == null) {
            lo_cartao.is_cartao_aplicacao_titulo = is_cartao_aplicacao_titulo;
        }
        // EMV chip gives "Chip", either contactless type gives "Contactless", everything else,
        // unknown types included, "Magnético".
        lo_cartao.is_entrada = in_cartao_tipo == CARTAO_TIPO_EMV ? "Chip"
                : in_cartao_tipo == CARTAO_TIPO_EMV_CONTACTLESS || in_cartao_tipo == CARTAO_TIPO_CHIP_CONTACTLESS_MAGNETIC_SIMULATOR ? "Contactless" : "Magnético";
        // The network comes from the card only when the transaction had none; index 0 or absent
        // leaves it unset.
        if (in_cartao_rede_adquirente != null && in_cartao_rede_adquirente.intValue() > 0 && lo_transacao.is_rede == null) {
            lo_transacao.is_rede = AcquirerGet(in_cartao_rede_adquirente, in_cartao_registro_indice);
        }

        // Pinpad identity is copied on every read, replacing earlier values.
        if (lo_transacao.io_terminal_info == null) {
            lo_transacao.io_terminal_info = new DalbeTorTransacao.TerminalInfo();
        }
        lo_transacao.io_terminal_info.is_pinpad_serial_number = is_pinpad_numero_serie;
        lo_transacao.io_terminal_info.is_pinpad_model = is_pinpad_modelo;
        lo_transacao.io_terminal_info.is_pinpad_specification_version = is_pinpad_especificacao_versao;
        lo_transacao.io_terminal_info.is_pinpad_firmware_version = is_pinpad_firmware_versao;
    }

    //==================================================================================================================
    // Tracks
    //==================================================================================================================
    /** Position right after the PAN in the track (track 1 starts with its format letter), or -1. */
    protected int PosicaoAposNumeroCartaoVerificar(String as_trilha, String as_cartao_numero) {
        if (as_trilha == null || as_cartao_numero == null || as_cartao_numero.isEmpty()) {
            return -1;
        }
        // Track 2 starts with the PAN, track 1 with its format letter, hence the check at offset
        // 1. Example: PAN "1234" and track "B1234^..." give 5.
        if (as_trilha.startsWith(as_cartao_numero)) {
            return as_cartao_numero.length();
        }
        if (as_trilha.startsWith(as_cartao_numero, 1)) {
            return 1 + as_cartao_numero.length();
        }
        return -1;
    }

    /** Track layout of the issuer, from the PAN: "Amex" for 34/37, "19 Digitos" for a 19-digit track 2 with no separator. */
    protected void BINProcessar() {
        // Falls back to track 2 when there is no PAN, so its leading digits still decide the Amex
        // layout.
        final String ls_numero = is_cartao_numero != null ? is_cartao_numero : is_cartao_trilha2;
        if (ls_numero == null) {
            return;
        }
        if (ls_numero.startsWith("34") || ls_numero.startsWith("37")) {
            is_cartao_trilha_padrao = "Amex";
        } else if (is_cartao_trilha2 != null && is_cartao_trilha2.length() == 19 && is_cartao_trilha2.indexOf('=') < 0) {
            is_cartao_trilha_padrao = "19 Digitos";
        }
    }

    /**
     * Service code of 3 digits (a 4th, leading one is dropped): the first digit gives the origin
     * (1/2 international, 5/6 national, 2/6 with chip), the third whether the PIN is mandatory (0, 3, 5).
     */
    protected void ServiceCodeDesmontar(String as_service_code) throws DalbeTorCartaoException {
        // Only 3 or 4 digits are accepted; "0201" keeps "201".
        if (as_service_code == null || !as_service_code.matches("\\d{3,4}")) {
            throw new DalbeTorCartaoException("Código de serviço (" + as_service_code + ") inválido");
        }
        final String ls_codigo = as_service_code.substring(as_service_code.length() - 3);
        in_cartao_service_code = new VeSInteger(ls_codigo);
        // A first digit other than 1, 2, 5 or 6, such as 3, leaves the origin null.
        in_cartao_nacionalidade = switch (ls_codigo.charAt(0)) {
            case '1' -> CARTAO_NACIONALIDADE_INTERNACIONAL;
            case '2' -> CARTAO_NACIONALIDADE_INTERNACIONAL_COM_CHIP_EMV;
            case '5' -> CARTAO_NACIONALIDADE_NACIONAL;
            case '6' -> CARTAO_NACIONALIDADE_NACIONAL_COM_CHIP_EMV;
            default -> null;
        };
        // Third digit 0, 3 or 5 makes the PIN mandatory; any other digit leaves the PIN status as
        // it was, so "220" sets it and "221" does not.
        if ("035".indexOf(ls_codigo.charAt(2)) >= 0) {
            in_cartao_status_pedir_senha = PIN_COLLECT_MANDATORY;
        }
    }

    /** Track 1: format letter, PAN, '^', name, '^', expiry YYMM, service code. */
    protected void Trilha1Desmontar() throws DalbeTorCartaoException {
        int ln_posicao = PosicaoAposNumeroCartaoVerificar(is_cartao_trilha1, is_cartao_numero);
        // Code 2 marks a track 1 failure; track 2 failures keep code 0.
        if (ln_posicao < 0 || is_cartao_trilha1.charAt(ln_posicao) != '^') {
            throw new DalbeTorCartaoException(io_transaction_manager.DatastoreGet().RedeMensagemEspecificaGet(MESSAGE_INVALID_TRAIL, false), 2);
        }
        final int ln_fim_nome = is_cartao_trilha1.indexOf('^', ln_posicao + 1);
        // The expiry (YYMM) and the 3-digit service code must follow the second '^', hence 8
        // characters from it.
        if (ln_fim_nome < 0 || is_cartao_trilha1.length() < ln_fim_nome + 8) {
            throw new DalbeTorCartaoException(io_transaction_manager.DatastoreGet().RedeMensagemEspecificaGet(MESSAGE_INVALID_TRAIL, false), 2);
        }
        // Name between the two '^', trimmed.
        is_cartao_nome = is_cartao_trilha1.substring(ln_posicao + 1, ln_fim_nome).trim();
        BINProcessar();
        final String ls_validade = is_cartao_trilha1.substring(ln_fim_nome + 1, ln_fim_nome + 5);
        // Replaced only when YYMM parses; "20" is prefixed to build the full year.
        if (VBIDatetime.Datetime(ls_validade, "yyMM")) {
            id_cartao_validade = new VBIDatetime("20" + ls_validade, "yyyyMM");
        }
        // Service code: the three characters right after YYMM.
        ServiceCodeDesmontar(is_cartao_trilha1.substring(ln_fim_nome + 5, ln_fim_nome + 8));
    }

    /** Track 2: PAN, '=', expiry YYMM, service code. */
    protected void Trilha2Desmontar() throws DalbeTorCartaoException {
        BINProcessar();
        // Without track 2 a track 1 suffices, since CartaoConsistir parsed it first; with neither
        // the read fails.
        if (is_cartao_trilha2 == null) {
            if (is_cartao_trilha1 == null) {
                throw new DalbeTorCartaoException(io_transaction_manager.DatastoreGet().RedeMensagemEspecificaGet(MESSAGE_INVALID_TRAIL, false));
            }
            return;
        }
        final int ln_posicao = PosicaoAposNumeroCartaoVerificar(is_cartao_trilha2, is_cartao_numero);
        // After the PAN come '=', 4 expiry digits and 3 service code digits, so at least 8
        // characters from that position.
        if (ln_posicao < 0 || is_cartao_trilha2.length() < ln_posicao + 8 || is_cartao_trilha2.charAt(ln_posicao) != '=') {
            throw new DalbeTorCartaoException(io_transaction_manager.DatastoreGet().RedeMensagemEspecificaGet(MESSAGE_INVALID_TRAIL, false));
        }
        final String ls_validade = is_cartao_trilha2.substring(ln_posicao + 1, ln_posicao + 5);
        if (VBIDatetime.Datetime(ls_validade, "yyMM")) {
            id_cartao_validade = new VBIDatetime("20" + ls_validade, "yyyyMM");
        }
        ServiceCodeDesmontar(is_cartao_trilha2.substring(ln_posicao + 5, ln_posicao + 8));
    }

    /**
     * Flags of group an_grupo (1 additional information, 2 informative messages, 3 sub-products)
     * in the DF70 value (hex text): each group is 4 bytes, flag i is bit i counted from the most
     * significant bit of the group's first byte.
     */
    protected boolean[] DF70TagDesmontar(VeSInteger an_grupo, byte[] ah_df70) {
        // The bytes are hex text: 16 hex characters give 8 bytes, enough for groups 1 and 2.
        final byte[] lh_df70 = VeSUtil.HexaToByte(new String(ah_df70));
        final boolean[] la_flag = new boolean[32];
        for (int ln_1 = 0; ln_1 < la_flag.length; ln_1++) {
            // Example: group 2, flag 10 reads byte (2-1)*4 + 10/8 = 5 with mask 0x80 >> 2 = 0x20;
            // bytes past the data read as unset.
            final int ln_byte = (an_grupo.intValue() - 1) * 4 + ln_1 / 8;
            la_flag[ln_1] = ln_byte < lh_df70.length && (lh_df70[ln_byte] & (0x80 >> (ln_1 % 8))) != 0;
        }
        return la_flag;
    }

    /** Products and informative messages flagged in DF70, for the configured networks. */
    protected void InformacoesProdutoAutoMontar() {
        // Expects the card's DF70 hex text in is_tag_chip; flags of group 2 select messages by
        // position.
        final String ls_df70 = io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_tag_chip;
        for (DalbeTorConfiguracaoParametro lo_parametro : ParametrosGet()) {
            final DalbeTorValorLojaRedeConfiguracao.Produto lo_produto = lo_parametro.io_valor_loja_rede.io_produto;
            if (lo_produto == null || lo_produto.io_mensagem_informativa == null) {
                continue;
            }
            // Decoded for every parameter, so the same flags pick from each network's message
            // list.
            final boolean[] la_flag = DF70TagDesmontar(new VeSInteger(2), ls_df70.getBytes());
            for (int ln_1 = 0; ln_1 < lo_produto.io_mensagem_informativa.length && ln_1 < la_flag.length; ln_1++) {
                // Flag i selects message i, added only when marked for terminal display; the same
                // message from two networks is added twice.
                if (la_flag[ln_1] && lo_produto.io_mensagem_informativa[ln_1].ib_display_terminal) {
                    io_arl_mensagem_informativa.add(lo_produto.io_mensagem_informativa[ln_1].is_mensagem);
                }
            }
        }
    }

    /** Tag list to send: the tags must be a whole number of EMV tag identifiers (1 or 2 bytes each). */
    protected byte[] TagConsistir(byte[] ah_tags, String as_descricao) throws VeSPinpadCompartilhadoException {
        for (int ln_1 = 0; ln_1 < ah_tags.length; ln_1++) {
            // A byte whose low five bits are all 1 starts a two-byte tag, so the next byte is
            // skipped; a list ending on such a byte is rejected. Example: 9F 26 95 passes as 9F26
            // and 95, while 9F 26 9F fails.
            if ((ah_tags[ln_1] & 0x1F) == 0x1F && ++ln_1 >= ah_tags.length) {
                throw new VeSPinpadCompartilhadoException("Lista de tags inválida (" + as_descricao + "): " + VeSUtil.ByteToHexa(ah_tags));
            }
        }
        return ah_tags;
    }

    //==================================================================================================================
    // Chip
    //==================================================================================================================
    /** Chip processing (GOX) with the PIN when asked; returns the decision (0 approved offline, 1 denied, 2 online). */
    public byte PP_GoOnChip(VeSDecimal an_valor, VeSDecimal an_valor_cashback, boolean ab_limite_consistir, boolean ab_permitir_offline, boolean ab_senha_verificar,
            VeSInteger an_cryptograph_mode, VeSInteger an_masterkey_dukpt_indice, byte[] ah_tabela_rid, boolean ab_risk_manager, VeSDecimal an_limite,
            VeSInteger an_offline_percent, VeSDecimal an_threshold, VeSInteger an_offline_percent_max, String as_mensagem, byte[] ah_mandatory_tags, byte[] ah_optional_tags) throws VeSPinpadCompartilhadoException {
        PP_GoOnChip_Internal(an_valor, an_valor_cashback, ab_limite_consistir, ab_permitir_offline, ab_senha_verificar, an_cryptograph_mode, an_masterkey_dukpt_indice, ah_tabela_rid,
                ab_risk_manager, an_limite, an_offline_percent, an_threshold, an_offline_percent_max, as_mensagem, ah_mandatory_tags, ah_optional_tags);
        // Decision read back from the field set while parsing the GOX answer.
        return in_transacao_resposta_goonchip;
    }

    /** GOX: network, amount, cashback, crypt mode and key index, message, tags and the flags of 0018. */
    protected void PP_GoOnChip_Internal(VeSDecimal an_valor, VeSDecimal an_valor_cashback, boolean ab_limite_consistir, boolean ab_permitir_offline, boolean ab_senha_verificar,
            VeSInteger an_cryptograph_mode, VeSInteger an_masterkey_dukpt_indice, byte[] ah_tabela_rid, boolean ab_risk_manager, VeSDecimal an_limite,
            VeSInteger an_offline_percent, VeSDecimal an_threshold, VeSInteger an_offline_percent_max, String as_mensagem, byte[] ah_mandatory_tags, byte[] ah_optional_tags) throws VeSPinpadCompartilhadoException {
        // Crypt mode and key index stay on the instance after the call.
        in_transacao_cryptograph_mode = an_cryptograph_mode;
        in_transacao_masterkey_dukpt_indice = an_masterkey_dukpt_indice;
        final TreeMap<String, String> ltm_dados = new TreeMap<>();
        if (in_cartao_rede_adquirente != null) {
            // Network of the card read, when the read reported one.
            ltm_dados.put("0010", String.format("%02d", in_cartao_rede_adquirente.intValue()));
        }
        // Amount in cents, 12 digits: 10.00 is sent as "000000001000".
        ltm_dados.put("0013", VeSNumber.format(an_valor, "000000000000", -2));
        if (an_valor_cashback != null && an_valor_cashback.compareTo(0) > 0) {
            ltm_dados.put("0014", VeSNumber.format(an_valor_cashback, "000000000000", -2));
        }
        ltm_dados.put("0002", an_cryptograph_mode.format());
        ltm_dados.put("0009", an_masterkey_dukpt_indice.format());
        if (ah_tabela_rid != null) {
            ltm_dados.put("000A", VeSUtil.ByteToHexa(ah_tabela_rid));
        }
        if (as_mensagem != null) {
            ltm_dados.put("001B", as_mensagem);
        }
        if (ah_mandatory_tags != null && ah_mandatory_tags.length > 0) {
            // Optional tags first, then mandatory, in one list; sent only when mandatory tags
            // exist.
            ltm_dados.put("0004", VeSUtil.ByteToHexa(ah_optional_tags == null ? ah_mandatory_tags : (byte[]) VeSUtil.ArrayConcatenate(ah_optional_tags, ah_mandatory_tags)));
        }
        // Five characters: limit check, then '0' only when offline is allowed and the read amount
        // is within an_limite (else '1'), PIN check, and "00". With limit 50.00 and offline
        // allowed, 30.00 gives '0' and 80.00 gives '1'.
        ltm_dados.put("0018", (ab_limite_consistir ? "1" : "0") + (ab_permitir_offline && in_transacao_valor != null && an_limite != null && in_transacao_valor.compareTo(an_limite) <= 0 ? "0" : "1")
                + (ab_senha_verificar ? "1" : "0") + "00");

        PP_GoOnChip_BufferDesformatar(SendReceive(ComandoMontar("GOX", ltm_dados)));
    }

    /** 8056: decision, signature, PIN online ('2') / offline ('1'), PIN on the mobile; 8057 PIN block, 804C serial, 8054 tags. */
    protected void PP_GoOnChip_BufferDesformatar(byte[] ab_buffer) {
        final TreeMap<String, String> ltm_dados = VBIPinpadAbecs.Desmontar(ab_buffer);
        // Missing 8056 defaults to "1000": denied, no signature, no PIN.
        final String ls_resultado = ltm_dados.getOrDefault("8056", "1000");
        // First digit is the decision, 0, 1 or 2.
        in_transacao_resposta_goonchip = Byte.parseByte(ls_resultado.substring(0, 1));
        ib_transacao_comprovante_assinar = ls_resultado.charAt(1) == '1';
        ib_transacao_senha_online_verificar = ls_resultado.charAt(2) == '2';
        ib_transacao_senha_offline_verificada = ls_resultado.charAt(2) == '1';
        ib_transacao_senha_dispositivo_movel_verificada = ls_resultado.length() > 3 && ls_resultado.charAt(3) == '1';
        // The PIN block is kept only for online PIN, and handed to the transaction only when the
        // 804C serial is present too.
        ih_transacao_informacao_criptografada = ib_transacao_senha_online_verificar && ltm_dados.containsKey("8057") ? VeSUtil.HexaToByte(ltm_dados.get("8057")) : null;
        if (ih_transacao_informacao_criptografada != null && ltm_dados.containsKey("804C")) {
            io_transaction_manager.TransactionGet().DataEncryptSenhaSet(4, ih_transacao_informacao_criptografada, VeSUtil.HexaToByte(ltm_dados.get("804C")));
        }
        ih_transacao_tag_mandatory_optional = ltm_dados.containsKey("8054") ? VeSUtil.HexaToByte(ltm_dados.get("8054")) : null;
    }

    /** End of chip processing (FCX) after the host answer; returns the card decision (0 approved, others not). */
    public byte PP_FinishChip(boolean ab_cartao_emissor_nota_parcial, boolean ab_processamento_internet, String as_transacao_resposta, byte[] ah_mandatory_tags,
            byte[] ah_optional_tags, String as_card_command_resp, VeSInteger an_sec_timeout) throws VeSPinpadCompartilhadoException {
        PP_FinishChip_Internal(ab_cartao_emissor_nota_parcial, ab_processamento_internet, as_transacao_resposta, ah_mandatory_tags, ah_optional_tags, as_card_command_resp, an_sec_timeout);
        return in_transacao_resposta_finishchip;
    }

    /** FCX: online status (0019), response code (001C), issuer data (as_card_command_resp, hex in 0006) and tags (0005). */
    protected void PP_FinishChip_Internal(boolean ab_cartao_emissor_nota_parcial, boolean ab_processamento_internet, String as_transacao_resposta, byte[] ah_mandatory_tags,
            byte[] ah_optional_tags, String as_card_command_resp, VeSInteger an_sec_timeout) throws VeSPinpadCompartilhadoException {
        final TreeMap<String, String> ltm_dados = new TreeMap<>();
        // Approved only when the response code is in TRANSACAO_RESPOSTA_OK_GRUPO.
        final boolean lb_aprovada = as_transacao_resposta != null && DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(as_transacao_resposta);
        // Offline processing sends "2000"; online sends "0000" when approved and "1000" otherwise.
        ltm_dados.put("0019", !ab_processamento_internet ? "2000" : lb_aprovada ? "0000" : "1000");
        if (ab_processamento_internet && as_transacao_resposta != null) {
            // The response code goes only with online processing.
            ltm_dados.put("001C", as_transacao_resposta);
        }
        if (as_card_command_resp != null) {
            ltm_dados.put("0006", as_card_command_resp);
        }
        if (ah_mandatory_tags != null) {
            // Mandatory tags are checked for whole tag identifiers before being sent as hex.
            ltm_dados.put("0005", VeSUtil.ByteToHexa(TagConsistir(ah_mandatory_tags, "Tags Mandatory")));
        }
        if (an_sec_timeout != null) {
            ltm_dados.put("000C", String.valueOf(TIMEOUT_LEITURA));
        }

        PP_FinishChip_BufferDesformatar(SendReceive(ComandoMontar("FCX", ltm_dados)));
    }

    /** 8058 decision, 8059 issuer script results, 8054 tags. */
    protected void PP_FinishChip_BufferDesformatar(byte[] ab_buffer) {
        final TreeMap<String, String> ltm_dados = VBIPinpadAbecs.Desmontar(ab_buffer);
        // Missing 8058 counts as "1", not approved.
        in_transacao_resposta_finishchip = Byte.parseByte(ltm_dados.getOrDefault("8058", "1").substring(0, 1));
        ih_transacao_issuer_script_results = ltm_dados.containsKey("8059") ? VeSUtil.HexaToByte(ltm_dados.get("8059")) : null;
        // Tags returned by FCX replace those kept from GOX, or clear them when absent.
        ih_transacao_tag_mandatory_optional = ltm_dados.containsKey("8054") ? VeSUtil.HexaToByte(ltm_dados.get("8054")) : null;
    }
}
