// Replacement of the maker's framework, written for this project.
package lib.device.pinpad;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lib.VBIMain;
import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.device.DeviceProgressCallback;
import lib.security.VBISecurity;
import lib.type.VBIDatetime;
import lib.type.VeSInteger;

/**
 * Pinpad of the ABECS protocol over a VeSComm link. A command goes out as SYN, the command bytes
 * (DC3-escaped), ETB and the CRC-16 of command + ETB; the pinpad answers ACK (NAK asks for the
 * frame again) and then an answer frame of the same shape, which is acknowledged with ACK. An
 * answer is the 3-letter command name, the 3-digit return code and the answer block. CAN aborts
 * the running command; the pinpad then sends EOT.
 */
public class VeSPinpadCompartilhado {

    //==================================================================================================================
    // Exceptions and return codes
    //==================================================================================================================
    public static class VeSPinpadCompartilhadoException extends Exception {
        private static final long serialVersionUID = 1L;

        public VeSPinpadCompartilhadoException(String as_message) {
            super(as_message);
        }

        public VeSPinpadCompartilhadoException(Exception ao_cause) {
            super(ao_cause);
        }

        public VeSPinpadCompartilhadoException(String as_message, Exception ao_cause) {
            super(as_message, ao_cause);
        }
    }

    public static class VeSPinpadCompartilhadoAlreadyOpenException extends VeSPinpadCompartilhadoException {
        private static final long serialVersionUID = 1L;

        public VeSPinpadCompartilhadoAlreadyOpenException(String as_message) {
            super(as_message);
        }
    }

    public static class VeSPinpadCompartilhadoNotOpenException extends VeSPinpadCompartilhadoException {
        private static final long serialVersionUID = 1L;

        public VeSPinpadCompartilhadoNotOpenException(String as_message) {
            super(as_message);
        }
    }

    public static class VeSPinpadCompartilhadoMagneticCardDataErrorException extends VeSPinpadCompartilhadoException {
        private static final long serialVersionUID = 1L;

        public VeSPinpadCompartilhadoMagneticCardDataErrorException(String as_message) {
            super(as_message);
        }
    }

    public static class VeSPinpadCompartilhadoTimeoutException extends VeSPinpadCompartilhadoException {
        private static final long serialVersionUID = 1L;

        public VeSPinpadCompartilhadoTimeoutException(String as_message) {
            super(as_message);
        }
    }

    public static class VeSPinpadCompartilhadoCommunicationErrorException extends VeSPinpadCompartilhadoException {
        private static final long serialVersionUID = 1L;

        public VeSPinpadCompartilhadoCommunicationErrorException(String as_message) {
            super(as_message);
        }

        public VeSPinpadCompartilhadoCommunicationErrorException(Exception ao_cause) {
            super(ao_cause);
        }
    }

    /** The buffer could not be encrypted/decrypted or was shorter than its layout. */
    public static class VeSPinpadCompartilhadoUnderflowErrorException extends VeSPinpadCompartilhadoCommunicationErrorException {
        private static final long serialVersionUID = 1L;

        public VeSPinpadCompartilhadoUnderflowErrorException(Exception ao_cause) {
            super(ao_cause);
        }
    }

    /** The running command was aborted from this side (CAN, answered with EOT). */
    public static class VeSPinpadCompartilhadoCanceledByOperatorException extends VeSPinpadCompartilhadoException {
        private static final long serialVersionUID = 1L;

        public VeSPinpadCompartilhadoCanceledByOperatorException(String as_message) {
            super(as_message);
        }
    }

    /** The cardholder pressed [CANCEL] on the pinpad. */
    public static class VeSPinpadCompartilhadoCanceledByClientException extends VeSPinpadCompartilhadoException {
        private static final long serialVersionUID = 1L;

        public VeSPinpadCompartilhadoCanceledByClientException(String as_message) {
            super(as_message);
        }
    }

    /** ABECS return code; io_exception is null for the codes that are not errors. */
    public static class VeSPinpadReturnCode {
        public final int in_codigo;
        public final String is_mensagem;
        public final VeSPinpadCompartilhadoException io_exception;

        public VeSPinpadReturnCode(int an_codigo, String as_mensagem, VeSPinpadCompartilhadoException ao_exception) {
            in_codigo = an_codigo;
            is_mensagem = as_mensagem;
            io_exception = ao_exception;
        }
    }

    /** Card reads counted by entry mode. */
    public static class VeSPinpadEstatistica implements Serializable {
        private static final long serialVersionUID = 1L;

        public int in_tarja_leitura, in_tarja_erro, in_chip_leitura, in_chip_erro, in_sem_contato_leitura, in_sem_contato_erro;

        void Registrar(VeSInteger an_cartao_tipo, boolean ab_erro) {
            if (an_cartao_tipo == CARTAO_TIPO_EMV) {
                if (ab_erro) in_chip_erro++; else in_chip_leitura++;
            } else if (an_cartao_tipo == CARTAO_TIPO_EMV_CONTACTLESS || an_cartao_tipo == CARTAO_TIPO_CHIP_CONTACTLESS_MAGNETIC_SIMULATOR) {
                if (ab_erro) in_sem_contato_erro++; else in_sem_contato_leitura++;
            } else {
                if (ab_erro) in_tarja_erro++; else in_tarja_leitura++;
            }
        }
    }

    //==================================================================================================================
    // Constants
    //==================================================================================================================
    protected static final byte ACK = 0x06, NAK = 0x15, SYN = 0x16, ETB = 0x17, CAN = 0x18, EOT = 0x04, DC3 = 0x13;
    protected static final long TIMEOUT_RESPOSTA = 180000L;

    // Card types as answered in 804F (index into CARTAO_TIPO_GRUPO).
    public static final VeSInteger CARTAO_TIPO_MAGNETIC = new VeSInteger(0);
    public static final VeSInteger CARTAO_TIPO_VISA_CASH = new VeSInteger(1);
    public static final VeSInteger CARTAO_TIPO_TIBC = new VeSInteger(2);
    public static final VeSInteger CARTAO_TIPO_EMV = new VeSInteger(3);
    public static final VeSInteger CARTAO_TIPO_EASY_ENTRY_TIBC = new VeSInteger(4);
    public static final VeSInteger CARTAO_TIPO_CHIP_CONTACTLESS_MAGNETIC_SIMULATOR = new VeSInteger(5);
    public static final VeSInteger CARTAO_TIPO_EMV_CONTACTLESS = new VeSInteger(6);
    public static final VeSInteger[] CARTAO_TIPO_GRUPO = {CARTAO_TIPO_MAGNETIC, CARTAO_TIPO_VISA_CASH, CARTAO_TIPO_TIBC, CARTAO_TIPO_EMV,
            CARTAO_TIPO_EASY_ENTRY_TIBC, CARTAO_TIPO_CHIP_CONTACTLESS_MAGNETIC_SIMULATOR, CARTAO_TIPO_EMV_CONTACTLESS};

    // Card origin, after the first digit of the service code.
    public static final VeSInteger CARTAO_NACIONALIDADE_INTERNACIONAL = new VeSInteger(1);
    public static final VeSInteger CARTAO_NACIONALIDADE_INTERNACIONAL_COM_CHIP_EMV = new VeSInteger(2);
    public static final VeSInteger CARTAO_NACIONALIDADE_NACIONAL = new VeSInteger(5);
    public static final VeSInteger CARTAO_NACIONALIDADE_NACIONAL_COM_CHIP_EMV = new VeSInteger(6);

    public static final int PIN_COLLECT_OPTIONAL = 0;
    public static final int PIN_COLLECT_MANDATORY = 1;

    protected static final Logger LOGGER = LoggerFactory.getLogger(VeSPinpadCompartilhado.class);

    //==================================================================================================================
    // State
    //==================================================================================================================
    protected final VeSComm io_comm;
    protected DeviceProgressCallback io_wnd_progress;
    protected final PinpadConfiguracaoComunicacao io_configuracao_comunicacao;
    private final ByteArrayOutputStream io_recepcao = new ByteArrayOutputStream();
    private byte[] ih_recepcao_pendente = new byte[0];
    private int in_recepcao_posicao;
    protected boolean ib_pinpad_aberto;

    protected final VeSPinpadReturnCode[] io_return_code = new VeSPinpadReturnCode[100];
    protected VeSPinpadReturnCode io_rc;

    // Pinpad identity (GIX)
    public String is_pinpad_numero_serie, is_pinpad_modelo, is_pinpad_firmware_versao, is_pinpad_aplicacao_versao;
    public String is_pinpad_especificacao_versao = "1.00";
    public boolean ib_pinpad_hardware_contactless;
    public VeSInteger Visor_Linhas = new VeSInteger(2);
    public VeSInteger Visor_Colunas = new VeSInteger(16);
    protected String is_mensagem_ociosa = Objects.toString(VBIMain.ApplicationNameGet(), "");

    // Keys: [master key / DUKPT index][mode - 2] = key serial number
    protected byte[][][] ih_transacao_chave_criptografica_identificacao = new byte[100][2][];

    // Card read
    public VeSInteger in_cartao_tipo, in_cartao_nacionalidade, in_cartao_rede_adquirente, in_cartao_registro_indice;
    public VeSInteger in_tipo_dispositivo, in_pan_sequence_number, in_cartao_country_issuer, in_cartao_service_code;
    public String is_cartao_numero, is_cartao_nome, is_cartao_trilha1, is_cartao_trilha2, is_cartao_trilha3, is_cartao_trilha_padrao, is_cartao_aplicacao_titulo;
    public VBIDatetime id_cartao_validade, id_cartao_aplicacao_expiracao_data;
    public int in_cartao_status_pedir_senha = PIN_COLLECT_OPTIONAL;
    public int in_cartao_tarja_leitura_situacao, in_cartao_aplicacao_tipo, in_cartao_contactless_situacao;
    protected VeSPinpadEstatistica io_estatistica = new VeSPinpadEstatistica();
    protected final VeSPinpadEstatistica io_estatistica_total = new VeSPinpadEstatistica();

    // Chip processing
    public byte in_transacao_resposta_goonchip, in_transacao_resposta_finishchip;
    public boolean ib_transacao_comprovante_assinar, ib_transacao_senha_online_verificar, ib_transacao_senha_offline_verificada, ib_transacao_senha_dispositivo_movel_verificada;
    public byte[] ih_transacao_informacao_criptografada, ih_transacao_tag_mandatory_optional, ih_transacao_issuer_script_results;
    public VeSInteger in_transacao_cryptograph_mode, in_transacao_masterkey_dukpt_indice;

    protected VeSPinpadCompartilhado(VeSComm ao_comm, DeviceProgressCallback ao_progress, PinpadConfiguracaoComunicacao ao_configuracao) {
        io_comm = ao_comm;
        io_wnd_progress = ao_progress != null ? ao_progress : as_mensagem -> LOGGER.debug(as_mensagem);
        io_configuracao_comunicacao = ao_configuracao != null ? ao_configuracao : PinpadConfiguracaoComunicacao.createDefault();
        for (int i = 0; i < io_return_code.length; i++) {
            io_return_code[i] = RetornoCriar(i);
        }
    }

    private static VeSPinpadReturnCode RetornoCriar(int an_codigo) {
        final String ls_mensagem = switch (an_codigo) {
            case 0 -> "OK";
            case 1 -> "PROCESSANDO";
            case 2 -> "NOTIFICACAO";
            case 4, 5, 6, 7 -> "TECLA F" + (an_codigo - 3);
            case 8 -> "TECLA LIMPA";
            case 10 -> "CHAMADA INVALIDA";
            case 11 -> "PARAMETRO INVALIDO";
            case 12 -> "TEMPO ESGOTADO";
            case 13 -> "OPERACAO CANCELADA";
            case 15 -> "PINPAD JA ABERTO";
            case 16 -> "PINPAD NAO ABERTO";
            case 20, 21, 22 -> "ERRO NAS TABELAS";
            case 23 -> "APLICACAO NAO SUPORTADA";
            case 30, 31, 32, 33, 34 -> "ERRO DE COMUNICACAO";
            case 41 -> "ERRO DE LEITURA DO CARTAO MAGNETICO";
            case 42 -> "ERRO NA SENHA";
            case 43 -> "CARTAO AUSENTE";
            case 60 -> "CARTAO SEM CHIP";
            case 63 -> "CARTAO BLOQUEADO";
            case 64, 65 -> "CARTAO INVALIDO";
            case 70, 71 -> "APLICACAO NAO AUTORIZADA";
            case 76 -> "ERRO NO CHIP, PASSE O CARTAO";
            default -> "ERRO DO PINPAD";
        };
        final String ls_texto = ls_mensagem + " (" + String.format("%03d", an_codigo) + ")";
        final VeSPinpadCompartilhadoException lo_exception = switch (an_codigo) {
            case 0, 1, 2, 4, 5, 6, 7, 8 -> null;
            case 12 -> new VeSPinpadCompartilhadoTimeoutException(ls_texto);
            case 13 -> new VeSPinpadCompartilhadoCanceledByClientException(ls_texto);
            case 15 -> new VeSPinpadCompartilhadoAlreadyOpenException(ls_texto);
            case 16 -> new VeSPinpadCompartilhadoNotOpenException(ls_texto);
            case 30, 31, 32, 33, 34 -> new VeSPinpadCompartilhadoCommunicationErrorException(ls_texto);
            case 41 -> new VeSPinpadCompartilhadoMagneticCardDataErrorException(ls_texto);
            default -> new VeSPinpadCompartilhadoException(ls_texto);
        };
        return new VeSPinpadReturnCode(an_codigo, ls_mensagem, lo_exception);
    }

    //==================================================================================================================
    // Link
    //==================================================================================================================
    public boolean Connected() {
        return io_comm != null && io_comm.Connected();
    }

    protected void Connect() throws VeSComm.VeSCommException {
        if (!io_comm.Connected()) io_comm.Connect();
    }

    /** Closes the pinpad session (when open) and the link. */
    public void Disconnect() throws Exception {
        try {
            PP_Close();
        } finally {
            io_comm.DisconnectAll();
        }
    }

    public byte[] Receive(long an_timeout) throws VeSComm.VBICommDisconnectedException, VeSComm.VeSCommNotConnectedException, InterruptedException {
        return io_comm.Receive(an_timeout);
    }

    private void Enviar(byte[] ah_dados) throws VeSPinpadCompartilhadoException {
        try {
            io_comm.Send(SendBufferFormat(ah_dados));
        } catch (VeSComm.VeSCommException ex) {
            throw new VeSPinpadCompartilhadoCommunicationErrorException(ex);
        }
    }

    /** Next received byte, or -1 when nothing arrives within an_timeout ms. */
    private int ByteReceber(long an_timeout) throws VeSPinpadCompartilhadoException {
        try {
            while (in_recepcao_posicao >= ih_recepcao_pendente.length) {
                final byte[] lh_dados = Receive(an_timeout);
                if (lh_dados == null) return -1;
                ih_recepcao_pendente = lh_dados;
                in_recepcao_posicao = 0;
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new VeSPinpadCompartilhadoCanceledByOperatorException("Operacao interrompida");
        } catch (VeSComm.VeSCommException ex) {
            throw new VeSPinpadCompartilhadoCommunicationErrorException(ex);
        }
        return ih_recepcao_pendente[in_recepcao_posicao++] & 0xFF;
    }

    /** Raw answer frame (SYN .. ETB CRC CRC), or the single EOT byte. */
    private byte[] QuadroReceber() throws VeSPinpadCompartilhadoException {
        int ln_byte;
        do {
            ln_byte = ByteReceber(TIMEOUT_RESPOSTA);
            if (ln_byte < 0) throw new VeSPinpadCompartilhadoTimeoutException("Pinpad nao respondeu");
            if (ln_byte == EOT) return new byte[]{EOT};
        } while (ln_byte != SYN);

        io_recepcao.reset();
        io_recepcao.write(SYN);
        int ln_crc = -1;
        while (ln_crc < 2) {
            ln_byte = ByteReceber(io_configuracao_comunicacao.TimeoutAckGet());
            if (ln_byte < 0) throw new VeSPinpadCompartilhadoCommunicationErrorException("Quadro incompleto do pinpad");
            io_recepcao.write(ln_byte);
            if (ln_crc >= 0 || ln_byte == ETB) ln_crc++;
        }
        return io_recepcao.toByteArray();
    }

    protected byte[] SendReceive(byte[] ah_dados) throws VeSPinpadCompartilhadoException {
        return SendReceive(ah_dados, false);
    }

    /**
     * Sends one command and returns its answer block (after name and return code). io_rc takes the
     * return code; its exception is thrown unless ab_status_cancel, where the caller checks io_rc.
     */
    protected synchronized byte[] SendReceive(byte[] ah_dados, boolean ab_status_cancel) throws VeSPinpadCompartilhadoException {
        final int ln_tentativas = io_configuracao_comunicacao.TentativasGet();
        int ln_controle = -1;
        for (int i = 0; i < ln_tentativas && ln_controle != ACK; i++) {
            Enviar(ah_dados);
            do {
                ln_controle = ByteReceber(io_configuracao_comunicacao.TimeoutAckGet());
            } while (ln_controle >= 0 && ln_controle != ACK && ln_controle != NAK && ln_controle != EOT);
            if (ln_controle == EOT) ReceiveBufferUnformat(new byte[]{EOT});
        }
        if (ln_controle != ACK) throw new VeSPinpadCompartilhadoCommunicationErrorException("Pinpad nao confirmou o comando");

        byte[] lh_resposta = null;
        for (int i = 1; lh_resposta == null; i++) {
            try {
                lh_resposta = ReceiveBufferUnformat(QuadroReceber());
            } catch (VeSPinpadCompartilhadoCanceledByOperatorException ex) {
                throw ex;
            } catch (VeSPinpadCompartilhadoCommunicationErrorException ex) {
                if (i >= ln_tentativas) throw ex;
                Enviar(new byte[]{NAK});
            }
        }
        Enviar(new byte[]{ACK});

        if (lh_resposta.length < 6) throw new VeSPinpadCompartilhadoCommunicationErrorException("Resposta invalida do pinpad");
        final String ls_comando = new String(lh_resposta, 0, 3, StandardCharsets.ISO_8859_1);
        final int ln_codigo = Integer.parseInt(new String(lh_resposta, 3, 3, StandardCharsets.ISO_8859_1));
        io_rc = io_return_code[ln_codigo % io_return_code.length];
        if (ln_codigo == 0 || ln_codigo == 15) {
            if (ls_comando.equals("OPN")) ib_pinpad_aberto = true;
            if (ls_comando.equals("CLO") || ls_comando.equals("CLX")) ib_pinpad_aberto = false;
        }
        LOGGER.debug("pinpad {} retorno {}", ls_comando, ln_codigo);
        if (!ab_status_cancel && io_rc.io_exception != null) throw io_rc.io_exception;
        return Arrays.copyOfRange(lh_resposta, 6, lh_resposta.length);
    }

    /** Frames a command; a single control byte goes as it is. */
    protected byte[] SendBufferFormat(byte[] ah_dados) throws VeSPinpadCompartilhadoCommunicationErrorException {
        return ah_dados.length <= 1 ? ah_dados : QuadroMontar(ah_dados);
    }

    /** ABECS frame of a command or answer: SYN, the bytes with DC3 escapes, ETB and the CRC of the bytes. */
    public static byte[] QuadroMontar(byte[] ah_dados) {
        final ByteArrayOutputStream lo_quadro = new ByteArrayOutputStream();
        lo_quadro.write(SYN);
        for (byte lb_byte : ah_dados) {
            if (lb_byte == DC3 || lb_byte == SYN || lb_byte == ETB) {
                lo_quadro.write(DC3);
                lo_quadro.write(lb_byte | 0x20);
            } else {
                lo_quadro.write(lb_byte);
            }
        }
        lo_quadro.write(ETB);
        lo_quadro.writeBytes(Crc(ah_dados));
        return lo_quadro.toByteArray();
    }

    /** Command bytes of an answer frame, after the CRC check; EOT means the command was aborted. */
    protected byte[] ReceiveBufferUnformat(byte[] ah_quadro) throws VeSPinpadCompartilhadoCommunicationErrorException, VeSPinpadCompartilhadoCanceledByOperatorException {
        if (ah_quadro.length == 1 && ah_quadro[0] == EOT) throw new VeSPinpadCompartilhadoCanceledByOperatorException("Operacao abortada");
        if (ah_quadro.length < 4 || ah_quadro[0] != SYN || ah_quadro[ah_quadro.length - 3] != ETB)
            throw new VeSPinpadCompartilhadoCommunicationErrorException("Quadro invalido do pinpad");

        final ByteArrayOutputStream lo_dados = new ByteArrayOutputStream();
        for (int i = 1; i < ah_quadro.length - 3; i++) {
            lo_dados.write(ah_quadro[i] == DC3 ? ah_quadro[++i] & ~0x20 : ah_quadro[i]);
        }
        final byte[] lh_dados = lo_dados.toByteArray();
        if (!Arrays.equals(Crc(lh_dados), Arrays.copyOfRange(ah_quadro, ah_quadro.length - 2, ah_quadro.length)))
            throw new VeSPinpadCompartilhadoCommunicationErrorException("CRC invalido na resposta do pinpad");
        return lh_dados;
    }

    /** CRC-16 of the command bytes followed by ETB. */
    public static byte[] Crc(byte[] ah_dados) {
        final byte[] lh_dados = Arrays.copyOf(ah_dados, ah_dados.length + 1);
        lh_dados[ah_dados.length] = ETB;
        return VBISecurity.CRC16Compute(lh_dados);
    }

    /** Command name, 3-digit length and block. */
    protected byte[] ComandoMontar(String as_comando, String as_dados) {
        return (as_comando + String.format("%03d", as_dados.length()) + as_dados).getBytes(StandardCharsets.ISO_8859_1);
    }

    protected byte[] ComandoMontar(String as_comando, TreeMap<String, String> am_dados) {
        return ComandoMontar(as_comando, VBIPinpadAbecs.Montar(am_dados));
    }

    //==================================================================================================================
    // Session and information
    //==================================================================================================================
    /** Opens the pinpad session (an already open one is kept) and reads its information. */
    protected void PP_Open(boolean ab_todas_redes) throws Exception {
        try {
            SendReceive(ComandoMontar("OPN", ""));
        } catch (VeSPinpadCompartilhadoAlreadyOpenException ex) {
            LOGGER.debug("pinpad ja aberto");
        }
        PP_GetInfo(ab_todas_redes);
    }

    public void PP_GetInfo() throws VeSPinpadCompartilhadoException {
        PP_GetInfoAbecs();
    }

    public void PP_GetInfo(boolean ab_todas_redes) throws VeSPinpadCompartilhadoException {
        PP_GetInfo();
    }

    /**
     * GIX of serial number (8001), model (8003), capabilities (8005, first digit '1' = contactless
     * reader), OS version (8006), specification version (8007), application version (8009) and
     * display size (8020, lines and columns in 2 digits each); then the key map.
     */
    protected void PP_GetInfoAbecs() throws VeSPinpadCompartilhadoException {
        final TreeMap<String, String> ltm_dados = new TreeMap<>();
        ltm_dados.put("0001", "8001800380058006800780098020");
        final TreeMap<String, String> ltm_resposta = VBIPinpadAbecs.Desmontar(SendReceive(ComandoMontar("GIX", ltm_dados)));

        is_pinpad_numero_serie = ltm_resposta.get("8001");
        is_pinpad_modelo = ltm_resposta.get("8003");
        ib_pinpad_hardware_contactless = ltm_resposta.containsKey("8005") && ltm_resposta.get("8005").startsWith("1");
        is_pinpad_firmware_versao = ltm_resposta.get("8006");
        if (ltm_resposta.containsKey("8007")) is_pinpad_especificacao_versao = ltm_resposta.get("8007");
        is_pinpad_aplicacao_versao = ltm_resposta.get("8009");
        if (ltm_resposta.containsKey("8020") && ltm_resposta.get("8020").length() >= 4) {
            Visor_Linhas = new VeSInteger(ltm_resposta.get("8020").substring(0, 2));
            Visor_Colunas = new VeSInteger(ltm_resposta.get("8020").substring(2, 4));
        }
        KeymapLoad();
    }

    protected void KeymapLoad() {
        KeymapLoadAbecs();
    }

    /** Key serial numbers of the DUKPT keys (GIX 9200 + index, indexes 0 to 9) into slot [index][1]. */
    protected void KeymapLoadAbecs() {
        try {
            final TreeMap<String, String> ltm_dados = new TreeMap<>();
            ltm_dados.put("0001", String.join("", VBIPinpadAbecs.IntervaloCriar(0x9200, new VeSInteger(10))));
            final TreeMap<String, String> ltm_resposta = VBIPinpadAbecs.Desmontar(SendReceive(ComandoMontar("GIX", ltm_dados)));
            for (int i = 0; i < 10; i++) {
                final String ls_ksn = ltm_resposta.get(String.format("%04X", 0x9200 + i));
                ih_transacao_chave_criptografica_identificacao[i][1] = ls_ksn == null || ls_ksn.isEmpty() ? null : VeSUtil.HexaToByte(ls_ksn);
            }
        } catch (VeSPinpadCompartilhadoException ex) {
            LOGGER.warn("nao foi possivel ler o mapa de chaves do pinpad", ex);
        }
    }

    /** Reads the serial number of DUKPT key an_masterkey into the key map. */
    public void PP_GetDukpt(VeSInteger an_masterkey, VeSInteger an_initial_key) throws VeSPinpadCompartilhadoException {
        final TreeMap<String, String> ltm_dados = new TreeMap<>();
        final String ls_tag = String.format("%04X", 0x9200 + an_masterkey.intValue());
        ltm_dados.put("0001", ls_tag);
        final String ls_ksn = VBIPinpadAbecs.Desmontar(SendReceive(ComandoMontar("GIX", ltm_dados))).get(ls_tag);
        if (ls_ksn == null) throw new VeSPinpadCompartilhadoException("Chave DUKPT " + an_masterkey.intValue() + " ausente no pinpad");
        ih_transacao_chave_criptografica_identificacao[an_masterkey.intValue()][1] = VeSUtil.HexaToByte(ls_ksn);
    }

    public void PP_Close() throws VeSPinpadCompartilhadoException {
        if (ib_pinpad_aberto) PP_Close_Internal();
    }

    /** CLO with the idle message (32 characters) shown after closing. */
    protected void PP_Close_Internal() throws VeSPinpadCompartilhadoNotOpenException, VeSPinpadCompartilhadoException {
        if (!ib_pinpad_aberto) throw new VeSPinpadCompartilhadoNotOpenException("Pinpad nao aberto");
        SendReceive(ComandoMontar("CLO", DisplayFormatar(IdleMessageGet())));
        ib_pinpad_aberto = false;
        io_estatistica = new VeSPinpadEstatistica();
    }

    protected String IdleMessageGet() {
        return is_mensagem_ociosa;
    }

    //==================================================================================================================
    // Display, keyboard, abort, printer
    //==================================================================================================================
    /** Two 16-column lines (32 characters): the first two lines of the text, each centred. */
    public String DisplayFormatar(String as_mensagem) {
        final String[] la_linha = (as_mensagem == null ? "" : as_mensagem).split("\n");
        final StringBuilder lsb_visor = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            String ls_linha = i < la_linha.length ? la_linha[i].trim() : "";
            ls_linha = ls_linha.length() > 16 ? ls_linha.substring(0, 16) : ls_linha;
            final int ln_inicio = (16 - ls_linha.length()) / 2;
            lsb_visor.append(" ".repeat(ln_inicio)).append(ls_linha).append(" ".repeat(16 - ln_inicio - ls_linha.length()));
        }
        return lsb_visor.toString();
    }

    /** Up to Visor_Linhas lines of at most Visor_Colunas characters, separated by CR. */
    public String DisplayFormatarEx(String as_mensagem) {
        final String[] la_linha = (as_mensagem == null ? "" : as_mensagem).split("\n");
        final StringBuilder lsb_visor = new StringBuilder();
        for (int i = 0; i < la_linha.length && i < Visor_Linhas.intValue(); i++) {
            if (i > 0) lsb_visor.append('\r');
            lsb_visor.append(la_linha[i].length() > Visor_Colunas.intValue() ? la_linha[i].substring(0, Visor_Colunas.intValue()) : la_linha[i]);
        }
        return lsb_visor.toString();
    }

    public void PP_Display(String as_mensagem) throws VeSPinpadCompartilhadoException {
        SendReceive(ComandoMontar("DSP", as_mensagem.length() > 32 ? as_mensagem.substring(0, 32) : as_mensagem));
    }

    public void PP_DisplayEx(String as_mensagem) throws VeSPinpadCompartilhadoException {
        SendReceive(ComandoMontar("DEX", String.format("%03d", as_mensagem.length()) + as_mensagem));
    }

    /** Waits for a key (GKY): OK 13, clear 8, cancel 27, F1 to F4 give 0x70 to 0x73. */
    public byte PP_GetKeyPress() throws VeSPinpadCompartilhadoException {
        SendReceive("GKY".getBytes(StandardCharsets.ISO_8859_1), true);
        switch (io_rc.in_codigo) {
            case 0: return 13;
            case 8: return 8;
            case 13: return 27;
            case 4: case 5: case 6: case 7: return (byte) (0x70 + io_rc.in_codigo - 4);
            default: throw io_rc.io_exception;
        }
    }

    /** Sends CAN, so the command the pinpad is running ends (its SendReceive gets EOT). */
    public void PP_Abort() throws VeSPinpadCompartilhadoException {
        Enviar(new byte[]{CAN});
    }

    /** Prints the text on the pinpad printer, in blocks of at most 900 characters. */
    public void PP_Print(String as_texto) throws VeSPinpadCompartilhadoException {
        for (int i = 0; i < as_texto.length(); i += 900) {
            final TreeMap<String, String> ltm_dados = new TreeMap<>();
            ltm_dados.put("001B", as_texto.substring(i, Math.min(i + 900, as_texto.length())));
            SendReceive(ComandoMontar("PRT", ltm_dados));
        }
    }

    /** Changes a pinpad parameter (CNG); a failure is only logged. */
    public void PP_ChangeParameter(String as_parameter) {
        try {
            SendReceive(ComandoMontar("CNG", as_parameter));
        } catch (VeSPinpadCompartilhadoException ex) {
            LOGGER.warn("PP_ChangeParameter", ex);
        }
    }

    /** Runs command as_cmd_id with the given block. */
    public void PP_GenericCmd(VeSInteger an_acquirer_index, String as_cmd_id, byte[] ab_command_data) throws Exception {
        SendReceive(ComandoMontar(as_cmd_id, new String(ab_command_data, StandardCharsets.ISO_8859_1)));
    }

    public void PP_GenericCmd_Execute(int an_acquirer_index, String as_cmd_id, byte[] ab_command_data) throws Exception {
        PP_GenericCmd(new VeSInteger(an_acquirer_index), as_cmd_id, ab_command_data);
    }

    //==================================================================================================================
    // Card events
    //==================================================================================================================
    /** Waits (CEX) for a key (first flag), a swipe, a chip inserted (1) / removed (2) or a contactless card. */
    public void PP_GetChekEvent(String as_visor, String as_pinpad, VeSInteger an_tecla, VeSInteger an_tarja, VeSInteger an_chip, VeSInteger an_sem_contato) throws VeSPinpadCompartilhadoException {
        PP_GetChekEvent_Internal(as_visor, as_pinpad, an_tecla, an_tarja, an_chip, an_sem_contato);
    }

    protected void PP_GetChekEvent_Internal(String as_visor, String as_pinpad, VeSInteger an_tecla, VeSInteger an_tarja, VeSInteger an_chip, VeSInteger an_sem_contato) throws VeSPinpadCompartilhadoException {
        final TreeMap<String, String> ltm_dados = new TreeMap<>();
        ltm_dados.put("0006", "" + an_tecla + an_tarja + an_chip + an_sem_contato + "00");
        if (as_visor != null) io_wnd_progress.onProgressMessage(as_visor);
        if (as_pinpad != null) PP_DisplayEx(DisplayFormatarEx(as_pinpad));
        final byte[] lh_resposta = SendReceive(ComandoMontar("CEX", ltm_dados), true);
        if (io_rc.io_exception != null) throw io_rc.io_exception;
        PP_ChekEvent_BufferDesformatar(lh_resposta);
    }

    /** Event 8040: keys select io_rc, 90 swipe (tracks 8041/8042), 91 chip removed, 92 chip, 93 timeout, 94 contactless. */
    protected void PP_ChekEvent_BufferDesformatar(byte[] ab_buffer) throws VeSPinpadCompartilhadoException {
        final TreeMap<String, String> ltm_dados = VBIPinpadAbecs.Desmontar(ab_buffer);
        final int ln_evento = Integer.parseInt(ltm_dados.getOrDefault("8040", "-1"));
        switch (ln_evento) {
            case 0, 2, 3, 4, 5, 6, 7, 8, 13 -> io_rc = io_return_code[ln_evento];
            case 90 -> {
                in_cartao_tipo = CARTAO_TIPO_MAGNETIC;
                if (!ltm_dados.containsKey("8041") && !ltm_dados.containsKey("8042")) {
                    in_cartao_tarja_leitura_situacao = 1;
                    throw new VeSPinpadCompartilhadoMagneticCardDataErrorException("Erro de leitura do cartão magnético");
                }
                in_cartao_tarja_leitura_situacao = 0;
                is_cartao_trilha1 = ltm_dados.get("8041");
                is_cartao_trilha2 = ltm_dados.get("8042");
            }
            case 91 -> LOGGER.debug("cartao com chip removido");
            case 92 -> in_cartao_tipo = CARTAO_TIPO_EMV;
            case 93 -> throw new VeSPinpadCompartilhadoTimeoutException("Esgotado o tempo máximo estipulado para a operação");
            case 94 -> in_cartao_tipo = CARTAO_TIPO_EMV_CONTACTLESS;
            default -> throw new VeSPinpadCompartilhadoException("PP_GetChekEvent: Evento não programado (" + ln_evento + ")");
        }
    }

    /** Waits until the chip card is taken out. */
    public void PP_RemoveCard(String as_mensagem) throws VeSPinpadCompartilhadoException {
        PP_GetChekEvent_Internal(null, as_mensagem, VeSInteger.ZERO, VeSInteger.ZERO, new VeSInteger(2), VeSInteger.ZERO);
    }

    //==================================================================================================================
    // Encryption
    //==================================================================================================================
    /**
     * ENB: encrypts ab_entrada with key an_mk_dukpt (DUKPT when an_dukpt_initial_key is given,
     * else 3DES master key), data in 001E (hex), PAN in 0007, IV (CBC) in 001D. The answer's
     * cryptogram (804D) lands in ih_transacao_informacao_criptografada and its key serial (804C) in the key map.
     */
    public void PP_EncryptBufferAbecs(VeSInteger an_mk_dukpt, VeSInteger an_dukpt_initial_key, byte[] ab_pan, byte[] ab_entrada, byte[] ab_iv) throws VeSPinpadCompartilhadoException {
        final TreeMap<String, String> ltm_dados = new TreeMap<>();
        final boolean lb_dukpt = an_dukpt_initial_key != null;
        ltm_dados.put("0009", an_mk_dukpt.format());
        ltm_dados.put("0003", (lb_dukpt ? "5" : "1") + (ab_iv == null ? "0" : "1"));
        if (ab_iv != null) ltm_dados.put("001D", VeSUtil.ByteToHexa(ab_iv));
        if (ab_pan != null) ltm_dados.put("0007", new String(ab_pan, StandardCharsets.ISO_8859_1));
        ltm_dados.put("001E", VeSUtil.ByteToHexa(ab_entrada));

        final TreeMap<String, String> ltm_resposta = VBIPinpadAbecs.Desmontar(SendReceive(ComandoMontar("ENB", ltm_dados)));
        ih_transacao_informacao_criptografada = ltm_resposta.containsKey("804D") ? VeSUtil.HexaToByte(ltm_resposta.get("804D")) : null;
        if (ltm_resposta.containsKey("804C"))
            ih_transacao_chave_criptografica_identificacao[an_mk_dukpt.intValue()][lb_dukpt ? 1 : 0] = VeSUtil.HexaToByte(ltm_resposta.get("804C"));
    }

    public void PP_EncryptBuffer(VeSInteger an_mk_dukpt, VeSInteger an_dukpt_initial_key, byte[] ab_pan, byte[] ab_entrada) throws VeSPinpadCompartilhadoException {
        PP_EncryptBufferAbecs(an_mk_dukpt, an_dukpt_initial_key, ab_pan, ab_entrada, null);
    }

    public void PP_EncryptBuffer_Extends(VeSInteger an_mk_dukpt, VeSInteger an_dukpt_initial_key, byte[] ab_pan, byte[] ab_entrada, byte[] ab_iv) throws VeSPinpadCompartilhadoException {
        PP_EncryptBufferAbecs(an_mk_dukpt, an_dukpt_initial_key, ab_pan, ab_entrada, ab_iv);
    }

    //==================================================================================================================
    // Card data
    //==================================================================================================================
    /** Clears everything kept from the last card. */
    public void InformationCardHolderErase() {
        in_cartao_tipo = in_cartao_nacionalidade = in_cartao_rede_adquirente = in_cartao_registro_indice = null;
        in_tipo_dispositivo = in_pan_sequence_number = in_cartao_country_issuer = in_cartao_service_code = null;
        is_cartao_numero = is_cartao_nome = is_cartao_trilha1 = is_cartao_trilha2 = is_cartao_trilha3 = is_cartao_trilha_padrao = is_cartao_aplicacao_titulo = null;
        id_cartao_validade = id_cartao_aplicacao_expiracao_data = null;
        in_cartao_status_pedir_senha = PIN_COLLECT_OPTIONAL;
        in_cartao_tarja_leitura_situacao = in_cartao_aplicacao_tipo = 0;
        ih_transacao_informacao_criptografada = ih_transacao_tag_mandatory_optional = ih_transacao_issuer_script_results = null;
        in_transacao_resposta_goonchip = in_transacao_resposta_finishchip = 0;
        ib_transacao_comprovante_assinar = ib_transacao_senha_online_verificar = ib_transacao_senha_offline_verificada = ib_transacao_senha_dispositivo_movel_verificada = false;
    }

    /** TIBC card (chip of the national TIBC pattern). */
    public boolean PadraoTIBCVerificar() {
        return in_cartao_tipo == CARTAO_TIPO_TIBC || in_cartao_tipo == CARTAO_TIPO_EASY_ENTRY_TIBC || "TIBC".equals(is_cartao_trilha_padrao);
    }

    /** Counts a card read (or a failed one) of the given type. */
    protected void EstatisticaRegistrar(VeSInteger an_cartao_tipo, boolean ab_erro) {
        io_estatistica.Registrar(an_cartao_tipo, ab_erro);
        io_estatistica_total.Registrar(an_cartao_tipo, ab_erro);
    }

    /** Reads counted since the pinpad session was last closed. */
    public VeSPinpadEstatistica StatisticalDataGet() {
        return io_estatistica;
    }

    /** Reads counted since this pinpad was created. */
    public VeSPinpadEstatistica StatisticalDataTotalGet() {
        return io_estatistica_total;
    }
}
