// Stand-in for the pinpad device, which can't be had, written for this project: it listens on a loopback
// TCP port and answers the ABECS commands of the client's pinpad (framing, secure channel of OPN, card
// read, chip steps with PIN, display, printer) with the card of its configuration.
package stub.pinpad;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import dalbetor.client.device.pinpad.PinpadSecurity;
import lib.VeSUtil;
import lib.device.pinpad.VBIPinpadAbecs;
import lib.device.pinpad.VeSPinpadCompartilhado;

/**
 * Arguments are "name=value" pairs, also read from the properties file named by "arquivo" (re-read when
 * it changes, arguments win):
 * porta (60907); cartao = chip, tarja or nenhum (no card: reads wait until the time runs out or the
 * client aborts); numero, validade (yyMM), nome, codigo_servico, trilha1, trilha2 (an empty field is left out
 * of the answer, as a card without that track); senha (PIN, empty =
 * no PIN); rede, aid_indice, aplicacao (8051); aid, rotulo; cancelar = leitura, senha or tecla: the
 * next card read, PIN entry or key wait answers with the cancel return code (013), once; tecla = ok, limpa or
 * f1 to f4: the key that a key wait gets (without it, a key wait lasts until cancelled or aborted);
 * chave (3DES key of the PIN block, hex) and ksn (hex, counter in the low bits).
 */
public class PinpadStub {

    private static final byte ACK = 0x06, NAK = 0x15, SYN = 0x16, ETB = 0x17, CAN = 0x18, EOT = 0x04, DC3 = 0x13, CRIPTOGRAFADO = 0x12;
    private static final int RC_OK = 0, RC_CHAMADA_INVALIDA = 10, RC_TEMPO_ESGOTADO = 12, RC_CANCELADO = 13, RC_NAO_ABERTO = 16;
    /** Answers the client takes in clear even on the secure channel. */
    private static final List<String> RESPOSTA_ABERTA = List.of("OPN", "CLO", "CLX", "ERR");
    private static final List<String> COMANDO_CAMPOS = List.of("GIX", "GCX", "GED", "GOX", "FCX", "CEX", "CLX", "PRT");
    private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("yyMMdd");

    private final String[] ia_argumentos;
    private final File io_arquivo;
    private long in_arquivo_data = -1;
    private final Properties io_cfg = new Properties();
    private String is_cancelar;
    private final SecureRandom io_random = new SecureRandom();
    private BigInteger in_ksn;

    // Session of one connection; the table version (TLI..TLE) is kept across connections
    private InputStream io_entrada;
    private OutputStream io_saida;
    private boolean ib_aberto;
    private PinpadSecurity io_seguranca;
    private byte[] ih_ultima_resposta;
    private String is_tabela_versao, is_tabela_pendente;

    public PinpadStub(String[] aa_argumentos) throws IOException {
        ia_argumentos = aa_argumentos;
        String ls_arquivo = null;
        for (String ls_argumento : aa_argumentos) {
            if (ls_argumento.startsWith("arquivo=")) ls_arquivo = ls_argumento.substring(8);
        }
        io_arquivo = ls_arquivo == null ? null : new File(ls_arquivo);
        CfgAtualizar();
        in_ksn = new BigInteger(Cfg("ksn", "FFFF9876543210E00000"), 16);
    }

    public static void main(String[] args) throws Exception {
        final PinpadStub lo_pinpad = new PinpadStub(args);
        final int ln_porta = Integer.parseInt(lo_pinpad.Cfg("porta", "60907"));
        try (ServerSocket lo_servidor = new ServerSocket(ln_porta, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Pinpad (stand-in) em 127.0.0.1:" + ln_porta + ", cartao " + lo_pinpad.Cfg("cartao", "chip"));
            while (true) {
                try (Socket lo_socket = lo_servidor.accept()) {
                    System.out.println("conectado " + lo_socket.getRemoteSocketAddress());
                    lo_pinpad.Atender(lo_socket);
                } catch (IOException ex) {
                    System.out.println("conexao encerrada: " + ex.getMessage());
                }
            }
        }
    }

    //==================================================================================================================
    // Configuration
    //==================================================================================================================
    private String Cfg(String as_nome, String as_padrao) {
        return io_cfg.getProperty(as_nome, as_padrao).trim();
    }

    /** Loads file and arguments at the start and whenever the file changes; this also arms the cancel key again. */
    private void CfgAtualizar() throws IOException {
        final long ln_data = io_arquivo == null ? 0 : io_arquivo.lastModified();
        if (ln_data == in_arquivo_data) return;
        in_arquivo_data = ln_data;
        io_cfg.clear();
        if (io_arquivo != null) {
            try (InputStream lo_entrada = new FileInputStream(io_arquivo)) {
                io_cfg.load(lo_entrada);
            }
        }
        for (String ls_argumento : ia_argumentos) {
            final int ln_igual = ls_argumento.indexOf('=');
            if (ln_igual > 0) io_cfg.setProperty(ls_argumento.substring(0, ln_igual), ls_argumento.substring(ln_igual + 1));
        }
        is_cancelar = Cfg("cancelar", "");
    }

    /** True (once) when the cancel key is armed for as_momento. */
    private boolean CancelarVerificar(String as_momento) {
        if (!as_momento.equalsIgnoreCase(is_cancelar)) return false;
        is_cancelar = "";
        System.out.println("[TECLA] CANCELA");
        return true;
    }

    //==================================================================================================================
    // Link: SYN, command (DC3-escaped), ETB, CRC-16 of command + ETB; ACK/NAK; CAN aborts a waiting command (EOT)
    //==================================================================================================================
    public void Atender(Socket ao_socket) throws IOException {
        ao_socket.setSoTimeout(200);
        io_entrada = ao_socket.getInputStream();
        io_saida = ao_socket.getOutputStream();
        ib_aberto = false;
        io_seguranca = null;
        ih_ultima_resposta = null;
        while (true) {
            final int ln_byte = ByteLer(0);
            if (ln_byte == SYN) {
                final byte[] lh_comando = QuadroLer();
                Escrever(new byte[]{lh_comando == null ? NAK : ACK});
                if (lh_comando != null) Processar(lh_comando);
            } else if (ln_byte == NAK && ih_ultima_resposta != null) {
                Escrever(ih_ultima_resposta);
            }
        }
    }

    /** Next byte; -1 when none arrives within an_espera ms (0 = wait for ever). */
    private int ByteLer(long an_espera) throws IOException {
        final long ln_limite = System.currentTimeMillis() + an_espera;
        while (true) {
            try {
                final int ln_byte = io_entrada.read();
                if (ln_byte < 0) throw new EOFException("cliente desconectou");
                return ln_byte;
            } catch (SocketTimeoutException ex) {
                if (an_espera > 0 && System.currentTimeMillis() >= ln_limite) return -1;
            }
        }
    }

    /** Command of the frame after SYN (decrypted when it came encrypted); null when incomplete or the CRC fails. */
    private byte[] QuadroLer() throws IOException {
        final ByteArrayOutputStream lo_bruto = new ByteArrayOutputStream(), lo_dados = new ByteArrayOutputStream();
        lo_bruto.write(SYN);
        int ln_byte;
        while ((ln_byte = ByteLer(2000)) != ETB) {
            if (ln_byte < 0) return null;
            lo_bruto.write(ln_byte);
            if (ln_byte == DC3) {
                lo_bruto.write(ln_byte = ByteLer(2000));
                ln_byte &= ~0x20;
            }
            lo_dados.write(ln_byte);
        }
        lo_bruto.write(ETB);
        final byte[] lh_crc = {(byte) ByteLer(2000), (byte) ByteLer(2000)};
        lo_bruto.writeBytes(lh_crc);
        final byte[] lh_dados = lo_dados.toByteArray();
        if (!Arrays.equals(lh_crc, VeSPinpadCompartilhado.Crc(lh_dados))) return null;
        if (lh_dados.length > 0 && lh_dados[0] == CRIPTOGRAFADO && io_seguranca != null) {
            try {
                return io_seguranca.decryptPacket(lo_bruto.toByteArray());
            } catch (Exception ex) {
                System.out.println("comando criptografado invalido: " + ex.getMessage());
                return null;
            }
        }
        return lh_dados;
    }

    private void Escrever(byte[] ah_dados) throws IOException {
        io_saida.write(ah_dados);
        io_saida.flush();
    }

    /** Answer: name, 3-digit return code and block; encrypted on the secure channel except the RESPOSTA_ABERTA ones. */
    private void Responder(String as_nome, int an_rc, String as_bloco) throws IOException {
        System.out.println("<< " + as_nome + String.format("%03d", an_rc) + (as_bloco.length() > 80 ? as_bloco.substring(0, 80) + "..." : as_bloco));
        byte[] lh_dados = (as_nome + String.format("%03d", an_rc) + as_bloco).getBytes(StandardCharsets.ISO_8859_1);
        if (io_seguranca != null && !RESPOSTA_ABERTA.contains(as_nome)) {
            try {
                lh_dados = io_seguranca.encryptPacket(lh_dados);
            } catch (Exception ex) {
                throw new IOException("falha ao criptografar a resposta", ex);
            }
        }
        ih_ultima_resposta = VeSPinpadCompartilhado.QuadroMontar(lh_dados);
        Escrever(ih_ultima_resposta);
    }

    private static String Bloco(TreeMap<String, String> am_campos) {
        final String ls_campos = VBIPinpadAbecs.Montar(am_campos);
        return String.format("%03d", ls_campos.length()) + ls_campos;
    }

    /**
     * Waits until ao_pronto holds (1), the time runs out (0, never with an_espera 0) or the client sends CAN,
     * which is answered with EOT (-1). The configuration file is re-read meanwhile.
     */
    private int Esperar(long an_espera, BooleanSupplier ao_pronto) throws IOException {
        final long ln_limite = System.currentTimeMillis() + an_espera;
        while (!ao_pronto.getAsBoolean()) {
            if (an_espera > 0 && System.currentTimeMillis() >= ln_limite) return 0;
            if (ByteLer(200) == CAN) {
                System.out.println("[ABORTADO]");
                Escrever(new byte[]{EOT});
                return -1;
            }
            CfgAtualizar();
        }
        return 1;
    }

    //==================================================================================================================
    // Commands
    //==================================================================================================================
    private void Processar(byte[] ah_comando) throws IOException {
        final String ls_comando = new String(ah_comando, StandardCharsets.ISO_8859_1);
        System.out.println(">> " + (ls_comando.length() > 80 ? ls_comando.substring(0, 80) + "..." : ls_comando));
        CfgAtualizar();
        final String ls_nome = ls_comando.length() < 3 ? "ERR" : ls_comando.substring(0, 3);
        final String ls_dados = ls_comando.length() > 6 ? ls_comando.substring(6) : "";
        // Commands with fields; the others carry plain text (or nothing) after the length.
        final TreeMap<String, String> lm_campos = VBIPinpadAbecs.Desmontar(COMANDO_CAMPOS.contains(ls_nome) ? Arrays.copyOfRange(ah_comando, 3, ah_comando.length) : null);
        final TreeMap<String, String> lm_resposta = new TreeMap<>();
        if (!ib_aberto && !ls_nome.equals("OPN")) {
            Responder(ls_nome, RC_NAO_ABERTO, "000");
            return;
        }
        int ln_rc = RC_OK;
        switch (ls_nome) {
            case "OPN" -> {
                Responder("OPN", RC_OK, Abrir(ls_dados));
                return;
            }
            case "CLO", "CLX" -> {
                Visor(ls_nome.equals("CLO") ? ls_dados : lm_campos.getOrDefault("001B", ""));
                ib_aberto = false;
            }
            case "DSP" -> Visor(ls_dados);
            case "DEX" -> Visor(ls_dados.length() > 3 ? ls_dados.substring(3) : "");
            case "PRT" -> System.out.println("[IMPRESSORA]\n" + lm_campos.getOrDefault("001B", ""));
            case "CNG", "TLR" -> { }
            case "TLI" -> is_tabela_pendente = ls_dados.length() > 2 ? ls_dados.substring(2) : "";
            case "TLE" -> is_tabela_versao = is_tabela_pendente;
            case "GIX" -> {
                final String ls_tags = lm_campos.getOrDefault("0001", "");
                for (int i = 0; i + 4 <= ls_tags.length(); i += 4) {
                    final String ls_valor = Informacao(ls_tags.substring(i, i + 4));
                    if (ls_valor != null) lm_resposta.put(ls_tags.substring(i, i + 4), ls_valor);
                }
            }
            case "GKY" -> {
                final int ln_espera = Esperar(0, () -> "tecla".equalsIgnoreCase(is_cancelar) || !Cfg("tecla", "").isEmpty());
                if (ln_espera < 0) return;
                ln_rc = CancelarVerificar("tecla") ? RC_CANCELADO : switch (Cfg("tecla", "").toLowerCase()) {
                    case "limpa" -> 8;
                    case "f1" -> 4;
                    case "f2" -> 5;
                    case "f3" -> 6;
                    case "f4" -> 7;
                    default -> RC_OK;
                };
            }
            case "CEX" -> {
                final String ls_opcao = lm_campos.getOrDefault("0006", "000000");
                final boolean lb_tarja = ls_opcao.charAt(ls_opcao.length() - 5) == '1';
                final char lc_chip = ls_opcao.charAt(ls_opcao.length() - 4);
                final int ln_espera = lc_chip == '2' ? 1 : Esperar(Long.parseLong(lm_campos.getOrDefault("000C", "60")) * 1000,
                        () -> "leitura".equalsIgnoreCase(is_cancelar) || lb_tarja && Cfg("cartao", "chip").equals("tarja") || lc_chip == '1' && Cfg("cartao", "chip").equals("chip"));
                if (ln_espera < 0) return;
                if (ln_espera == 0) ln_rc = RC_TEMPO_ESGOTADO;
                else if (lc_chip == '2') lm_resposta.put("8040", "91");
                else if (CancelarVerificar("leitura")) ln_rc = RC_CANCELADO;
                else if (Cfg("cartao", "chip").equals("chip")) lm_resposta.put("8040", "92");
                else {
                    lm_resposta.put("8040", "90");
                    lm_resposta.put("8041", Trilha1());
                    lm_resposta.put("8042", Trilha2());
                }
            }
            case "GCX" -> {
                final int ln_espera = Esperar(Long.parseLong(lm_campos.getOrDefault("000C", "60")) * 1000,
                        () -> "leitura".equalsIgnoreCase(is_cancelar) || !Cfg("cartao", "chip").equals("nenhum"));
                if (ln_espera < 0) return;
                if (ln_espera == 0) ln_rc = RC_TEMPO_ESGOTADO;
                else if (CancelarVerificar("leitura")) ln_rc = RC_CANCELADO;
                else Leitura(lm_campos, lm_resposta);
            }
            case "GTK" -> {
                if (Cfg("cartao", "chip").equals("tarja")) lm_resposta.put("8044", Trilha1());
                lm_resposta.put("8045", Trilha2().replace('=', 'D'));
            }
            case "GED" -> lm_resposta.put("8054", Tlv(lm_campos.getOrDefault("0004", ""), Emv(null)));
            case "GOX" -> {
                if (CancelarVerificar("senha")) ln_rc = RC_CANCELADO;
                else Chip(lm_campos, lm_resposta);
            }
            case "FCX" -> {
                final boolean lb_aprovada = "0000".equals(lm_campos.get("0019"));
                final Map<String, String> lm_emv = Emv(lm_campos);
                lm_emv.put("9F27", lb_aprovada ? "40" : "00");
                lm_resposta.put("8058", lb_aprovada ? "0" : "1");
                lm_resposta.put("8054", Tlv(lm_campos.getOrDefault("0005", ""), lm_emv));
            }
            default -> {
                Responder("ERR", RC_CHAMADA_INVALIDA, "000");
                return;
            }
        }
        lm_resposta.values().removeIf(String::isEmpty);
        Responder(ls_nome, ln_rc, Bloco(lm_resposta));
    }

    /**
     * OPN: without data the session is in clear. With "0", the key length, the RSA modulus and the
     * exponent (length in bytes, then hex) a fresh AES session key goes back RSA-encrypted, as hex, and
     * every later answer but RESPOSTA_ABERTA is encrypted with it.
     */
    private String Abrir(String as_dados) throws IOException {
        ib_aberto = true;
        io_seguranca = null;
        if (as_dados.isEmpty()) return "000";
        try {
            final int ln_modulo = Integer.parseInt(as_dados.substring(1, 4)) * 2;
            final String ls_expoente = as_dados.substring(4 + ln_modulo);
            final String ls_expoente_hexa = ls_expoente.substring(ls_expoente.length() - Integer.parseInt(ls_expoente.substring(0, 1)) * 2);
            final Cipher lo_rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            lo_rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(as_dados.substring(4, 4 + ln_modulo), 16), new BigInteger(ls_expoente_hexa, 16))));
            final byte[] lh_chave = new byte[32];
            io_random.nextBytes(lh_chave);
            final String ls_resposta = VeSUtil.ByteToHexa(lo_rsa.doFinal(lh_chave));
            io_seguranca = new PinpadSecurity();
            io_seguranca.setkSec(lh_chave);
            System.out.println("[CANAL SEGURO] chave de sessao AES-256 enviada");
            return String.format("%03d", ls_resposta.length()) + ls_resposta;
        } catch (Exception ex) {
            throw new IOException("OPN com chave publica invalida", ex);
        }
    }

    private static void Visor(String as_mensagem) {
        System.out.println("[VISOR] " + as_mensagem.replace("\r", " | ").replace("\n", " | "));
    }

    /** GIX values: identity (8001-8020), table version (9100 + acquirer), DUKPT key serial (9200 + index). */
    private String Informacao(String as_tag) {
        return switch (as_tag) {
            case "8001" -> Cfg("serie", "STUB0000000001");
            case "8003" -> Cfg("modelo", "PINPAD-STUB");
            case "8005" -> "000";
            case "8006" -> Cfg("firmware", "1.00");
            case "8007" -> Cfg("especificacao", "2.12");
            case "8009" -> Cfg("aplicacao_versao", "1.00");
            case "8020" -> "0216";
            default -> as_tag.startsWith("91") ? is_tabela_versao : as_tag.startsWith("92") ? String.format("%020X", in_ksn) : null;
        };
    }

    //==================================================================================================================
    // Card
    //==================================================================================================================
    private String Numero() {
        return Cfg("numero", "4111111111111111");
    }

    private String CodigoServico() {
        return Cfg("codigo_servico", Cfg("cartao", "chip").equals("chip") ? "201" : "101");
    }

    private String Trilha1() {
        return Cfg("trilha1", "B" + Numero() + "^" + Cfg("nome", "CLIENTE/TESTE") + "^" + Cfg("validade", "3012") + CodigoServico() + "0000000000");
    }

    private String Trilha2() {
        return Cfg("trilha2", Numero() + "=" + Cfg("validade", "3012") + CodigoServico() + "0000000000");
    }

    private String Expiracao() {
        final String ls_validade = Cfg("validade", "3012");
        return YearMonth.of(2000 + Integer.parseInt(ls_validade.substring(0, 2)), Integer.parseInt(ls_validade.substring(2, 4))).atEndOfMonth().format(FORMATO_DATA);
    }

    /** GCX answer: card type, network / AID record / application (8051), PAN, tracks and card data. */
    private void Leitura(TreeMap<String, String> am_campos, TreeMap<String, String> am_resposta) {
        final boolean lb_chip = Cfg("cartao", "chip").equals("chip");
        final String ls_rede = String.format("%02d", Integer.parseInt(am_campos.getOrDefault("0010", Cfg("rede", "01"))));
        String ls_aid_indice = Cfg("aid_indice", "01");
        final String ls_aids = am_campos.getOrDefault("0012", "");
        for (int i = 0; i + 4 <= ls_aids.length(); i += 4) {
            if (ls_aids.startsWith(ls_rede, i)) {
                ls_aid_indice = ls_aids.substring(i + 2, i + 4);
                break;
            }
        }
        am_resposta.put("804F", lb_chip ? "3" : "0");
        am_resposta.put("8050", "0");
        am_resposta.put("8051", ls_rede + ls_aid_indice + String.format("%02d", Integer.parseInt(am_campos.getOrDefault("0011", Cfg("aplicacao", "05")))));
        am_resposta.put("8052", Numero());
        if (!lb_chip) am_resposta.put("8041", Trilha1());
        am_resposta.put("8042", Trilha2());
        am_resposta.put("8055", Cfg("nome", "CLIENTE/TESTE"));
        am_resposta.put("805C", "076");
        am_resposta.put("805D", Expiracao());
        if (lb_chip) {
            am_resposta.put("8053", "01");
            am_resposta.put("805B", Cfg("rotulo", "CREDITO"));
        }
    }

    /** GOX: go online; with a PIN the online PIN block (8057) and, for DUKPT (mode 3), the key serial (804C). */
    private void Chip(TreeMap<String, String> am_campos, TreeMap<String, String> am_resposta) throws IOException {
        final String ls_senha = Cfg("senha", "");
        if (!ls_senha.isEmpty()) {
            Visor("SENHA:\r" + "*".repeat(ls_senha.length()));
            am_resposta.put("8057", SenhaBloco(ls_senha));
            if ("3".equals(am_campos.get("0002"))) {
                // The KSN goes up by plain addition of one. A DUKPT device instead steps a 21-bit
                // transaction counter that skips values with more than ten one-bits, and it
                // derives a new PIN key for each KSN, whereas this stub keeps the same configured
                // key.
                in_ksn = in_ksn.add(BigInteger.ONE);
                am_resposta.put("804C", String.format("%020X", in_ksn));
            }
        }
        am_resposta.put("8056", ls_senha.isEmpty() ? "2000" : "2020");
        am_resposta.put("8054", Tlv(am_campos.getOrDefault("0004", ""), Emv(am_campos)));
    }

    /** ISO 9564 format 0 PIN block (PIN xor PAN), encrypted with 3DES under the configured key (no DUKPT derivation). */
    private String SenhaBloco(String as_senha) throws IOException {
        final String ls_numero = Numero();
        final BigInteger ln_senha = new BigInteger(("0" + Integer.toHexString(as_senha.length()) + as_senha + "FFFFFFFFFFFFFF").substring(0, 16), 16);
        final BigInteger ln_numero = new BigInteger("0000" + ls_numero.substring(ls_numero.length() - 13, ls_numero.length() - 1), 16);
        final String ls_chave = Cfg("chave", "0123456789ABCDEFFEDCBA9876543210");
        try {
            final Cipher lo_3des = Cipher.getInstance("DESede/ECB/NoPadding");
            // A double-length key (K1 K2) is used as K1 K2 K1.
            lo_3des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(VeSUtil.HexaToByte(ls_chave.length() == 32 ? ls_chave + ls_chave.substring(0, 16) : ls_chave), "DESede"));
            return VeSUtil.ByteToHexa(lo_3des.doFinal(VeSUtil.HexaToByte(String.format("%016X", ln_senha.xor(ln_numero)))));
        } catch (Exception ex) {
            throw new IOException("falha ao cifrar o bloco de senha", ex);
        }
    }

    /** EMV data of the chip card (tag to hex value); am_campos gives amount, cashback and type of GOX/FCX. */
    private Map<String, String> Emv(TreeMap<String, String> am_campos) {
        final Map<String, String> lm_emv = new TreeMap<>();
        final String ls_aid = Cfg("aid", "A0000000031010");
        final String ls_numero = Numero();
        lm_emv.put("5A", ls_numero.length() % 2 == 0 ? ls_numero : ls_numero + "F");
        lm_emv.put("57", Trilha2().replace('=', 'D') + (Trilha2().length() % 2 == 0 ? "" : "F"));
        lm_emv.put("5F24", Expiracao());
        lm_emv.put("5F34", "01");
        lm_emv.put("5F30", "0" + CodigoServico());
        lm_emv.put("5F20", VeSUtil.ByteToHexa(Cfg("nome", "CLIENTE/TESTE").getBytes(StandardCharsets.ISO_8859_1)));
        lm_emv.put("50", VeSUtil.ByteToHexa(Cfg("rotulo", "CREDITO").getBytes(StandardCharsets.ISO_8859_1)));
        lm_emv.put("9F12", lm_emv.get("50"));
        lm_emv.put("4F", ls_aid);
        lm_emv.put("84", ls_aid);
        lm_emv.put("9F06", ls_aid);
        lm_emv.put("9F07", "FF00");
        lm_emv.put("9F11", "01");
        lm_emv.put("82", "5800");
        lm_emv.put("95", "0000000000");
        lm_emv.put("9A", LocalDate.now().format(FORMATO_DATA));
        lm_emv.put("5F2A", "0986");
        lm_emv.put("9F1A", "0076");
        lm_emv.put("9F33", "E0F0C8");
        lm_emv.put("9F34", Cfg("senha", "").isEmpty() ? "1F0302" : "420300");
        lm_emv.put("9F35", "22");
        // The application transaction counter is fixed at 0001 here. On a real EMV card it rises
        // with every transaction the card takes part in.
        lm_emv.put("9F36", "0001");
        lm_emv.put("9F10", "06010A03A00000");
        if (am_campos != null) {
            final byte[] lh_aleatorio = new byte[12];
            io_random.nextBytes(lh_aleatorio);
            lm_emv.put("9F02", am_campos.getOrDefault("0013", "000000000000"));
            lm_emv.put("9F03", am_campos.getOrDefault("0014", "000000000000"));
            lm_emv.put("9C", am_campos.getOrDefault("0021", "00"));
            // The application cryptogram is just eight random bytes in this stub. A real EMV card
            // computes it under its own key over the transaction data.
            lm_emv.put("9F26", VeSUtil.ByteToHexa(Arrays.copyOf(lh_aleatorio, 8)));
            lm_emv.put("9F37", VeSUtil.ByteToHexa(Arrays.copyOfRange(lh_aleatorio, 8, 12)));
            lm_emv.put("9F27", "80");
        }
        return lm_emv;
    }

    /** BER-TLV (hex) of the tags in the hex tag list that the card has. */
    private static String Tlv(String as_tags, Map<String, String> am_emv) {
        final StringBuilder lsb_tlv = new StringBuilder();
        for (int i = 0; i + 2 <= as_tags.length(); ) {
            int ln_fim = i + 2;
            if ((Integer.parseInt(as_tags.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                while (ln_fim + 2 <= as_tags.length() && (Integer.parseInt(as_tags.substring(ln_fim, ln_fim + 2), 16) & 0x80) != 0) ln_fim += 2;
                ln_fim += 2;
            }
            final String ls_tag = as_tags.substring(i, Math.min(ln_fim, as_tags.length())).toUpperCase();
            final String ls_valor = am_emv.get(ls_tag);
            if (ls_valor != null) lsb_tlv.append(ls_tag).append(String.format("%02X", ls_valor.length() / 2)).append(ls_valor);
            i = ln_fim;
        }
        return lsb_tlv.toString();
    }
}
