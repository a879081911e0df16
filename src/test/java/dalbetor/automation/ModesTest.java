/*
 * Integration tests that start a client against an in-process server stub on loopback and drive
 * one merchant-link mode per test. The modes are background and foreground keyword text over a
 * socket, JSON over a WebSocket, request and response files, and standalone with no link. Iniciar
 * rewrites the shared server settings for terminal 1 (interface code, merchant port, extra keys)
 * and then builds and starts the client, so each test calls it first. Automacao.VendaAprovada then
 * runs start, a typed-card sale and finish through a transport's Enviar/Receber pair. Encerrar
 * waits for pending requests, finalizes the merchant link and restores user.dir.
 */
package dalbetor.automation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import lib.VBIMain;
import lib.type.VeSInteger;

import stub.server.TefServerServicos;
import stub.server.TefServerStub;

import dalbetor.automation.web.JsonParser;
import dalbetor.client.VSPagueClientCommandLine;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.VSPagueClient;
import dalbetor.client.interaction.DalbeTorClientToServer;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.lib.comm.VSPagueClientCommAplicacaoComercial;

/**
 * Each mode of the merchant link as the server configuration names it. The client starts as after the licence
 * check (identity set, identify and activation with the server stand-in, which sends the mode); a card typed at
 * the merchant's prompt is sold and confirmed.
 */
class ModesTest {

    /**
     * Answers given in order, one per collection prompt. The last one is the card number, whose
     * final four digits 1111 appear masked on the receipt.
     */
    private static final String[] RESPOSTAS = {"Credito", "Digitar", "4111111111111111"};

    /** One server stand-in for the class: the client keeps the first command line of the JVM (server port). */
    private static final Properties SETTINGS = new Properties();
    /**
     * Opened once in ServidorIniciar on a system-chosen loopback port and closed in
     * ServidorEncerrar. Every test's client connects to it.
     */
    private static ServerSocket io_server;

    /**
     * A fresh temporary directory for each test, which Iniciar installs as user.dir.
     */
    @TempDir
    Path io_dir;
    /**
     * The user.dir value in force before Iniciar changed it. It stays null when Iniciar never ran,
     * and Encerrar then leaves user.dir alone.
     */
    private String is_user_dir;
    private DalbeTorClientTransactionManager io_manager;

    @BeforeAll
    static void ServidorIniciar() throws IOException {
        // Port 0 lets the system pick a free port. The stub is given the shared SETTINGS object
        // itself, which Iniciar clears and refills for each test.
        io_server = new TefServerStub(new TefServerServicos(SETTINGS), "hash").SocketIniciar(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    }

    @AfterAll
    static void ServidorEncerrar() throws IOException {
        io_server.close();
    }

    /** The terminal's mode in the server settings, and a client configured by the server; returns the merchant port. */
    private int Iniciar(String as_interface, String... aa_settings) throws Throwable {
        // Read before user.dir is overwritten below. This lets the stub settings file be found
        // under the real project directory and lets Encerrar restore the value.
        is_user_dir = System.getProperty("user.dir");
        SETTINGS.clear();
        try (Reader lo_reader = new InputStreamReader(Files.newInputStream(Paths.get(is_user_dir, "stubs", "server.properties")), StandardCharsets.UTF_8)) {
            SETTINGS.load(lo_reader);
        }
        final int ln_porta;
        // Binding port 0 and closing at once yields a port that was free a moment ago. It is named
        // as terminal 1's merchant port, and the socket tests connect to it.
        try (ServerSocket lo_livre = new ServerSocket(0)) {
            ln_porta = lo_livre.getLocalPort();
        }
        SETTINGS.setProperty("terminal.1.interface", as_interface);
        SETTINGS.setProperty("terminal.1.porta", String.valueOf(ln_porta));
        // aa_settings holds key/value pairs, so the loop steps by two. It must have an even
        // length, or reading aa_settings[ln_1 + 1] throws ArrayIndexOutOfBoundsException.
        for (int ln_1 = 0; ln_1 < aa_settings.length; ln_1 += 2) {
            SETTINGS.setProperty(aa_settings[ln_1], aa_settings[ln_1 + 1]);
        }
        // Changed before the client is built, so the client starts with the temporary directory as
        // user.dir.
        System.setProperty("user.dir", io_dir.toString());
        // -h and -p point the client at the server stub's loopback port.
        final String[] ls_argumentos = {"-h", "127.0.0.1", "-p", String.valueOf(io_server.getLocalPort()), "-elt"};
        final DalbeTorClient lo_client = new VSPagueClient(null, "V$PagueClient", ls_argumentos, new VSPagueClientCommandLine(ls_argumentos), DalbeTorClientToServer.class).AplicacaoInstanciar();
        io_manager = lo_client.io_transaction_manager;
        // what the client holds after the licence check: its identity from the activation data
        io_manager.io_client_to_server.ConnectionIdentifierSet(io_manager.io_client_to_server.IdentifierGet(), VBIMain.HOST_NAME, new String[]{"00-1A-2B-3C-4D-5E"}, null, "000001", "0001", "001", null);
        // Start, identify, then status update, in this order, as after the licence check. Once
        // this is done, each test checks the processing mode that matches its terminal.1.interface
        // code.
        io_manager.io_client_to_server.Start(io_manager);
        io_manager.io_client_to_server.ServicoIdentificarEnviar();
        io_manager.io_client_to_server.StatusUpdate();
        return ln_porta;
    }

    @AfterEach
    void Encerrar() {
        // io_manager is null when a test failed before Iniciar assigned it. Otherwise pending
        // requests are waited for before the merchant link is finalized.
        if (io_manager != null) {
            io_manager.ForRequestWait();
            // Standalone mode has no merchant link, so the interaction is null there.
            if (io_manager.io_client_to_server.io_client_automation_interaction != null) {
                io_manager.io_client_to_server.io_client_automation_interaction.Finalize();
            }
        }
        if (is_user_dir != null) {
            System.setProperty("user.dir", is_user_dir);
        }
    }

    /** The merchant's side of one transport. */
    private abstract static class Automacao {
        /**
         * Each instance takes its own copy of RESPOSTAS. poll returns null once all three answers
         * are used.
         */
        final Deque<String> io_respostas = new ArrayDeque<>(Arrays.asList(RESPOSTAS));

        abstract void Enviar(DalbeTorClientToAutomation ao_mensagem) throws Exception;

        abstract DalbeTorClientToAutomation Receber() throws Exception;

        /** Sends the request, answers the prompts (typed card), returns the reply. */
        DalbeTorClientToAutomation Processar(String as_servico, long an_sequencial, String... aa_tags) throws Exception {
            final DalbeTorClientToAutomation lo_pedido = new DalbeTorClientToAutomation();
            lo_pedido.servico = as_servico;
            lo_pedido.sequencial = new VeSInteger(an_sequencial);
            // With tags, aa_tags[0] is the transaction name and aa_tags[1] the amount, so passing
            // only one tag throws ArrayIndexOutOfBoundsException. Without tags, neither field is
            // set.
            if (aa_tags.length > 0) {
                lo_pedido.transacao = new String[]{aa_tags[0]};
                lo_pedido.transacao_valor = new lib.type.VeSDecimal(aa_tags[1]);
            }
            Enviar(lo_pedido);
            // Reads until a message carrying retorno arrives. Messages with neither retorno nor
            // automacao_coleta_tipo are read and dropped.
            while (true) {
                final DalbeTorClientToAutomation lo_mensagem = Receber();
                if (lo_mensagem.retorno != null) {
                    return lo_mensagem;
                }
                if (lo_mensagem.automacao_coleta_tipo != null) {
                    // A prompt is answered by echoing its collection sequencial and retorno with
                    // the next queued answer.
                    final DalbeTorClientToAutomation lo_resposta = new DalbeTorClientToAutomation();
                    lo_resposta.automacao_coleta_sequencial = lo_mensagem.automacao_coleta_sequencial;
                    lo_resposta.automacao_coleta_retorno = lo_mensagem.automacao_coleta_retorno;
                    lo_resposta.automacao_coleta_informacao = io_respostas.poll();
                    Enviar(lo_resposta);
                }
            }
        }

        /** Start, card sale (approved with its receipts), finish (confirmed). */
        void VendaAprovada() throws Exception {
            // Start and finish must return 1 and the sale 0. If the sale assertion fails, the
            // sale's message lines are shown.
            assertEquals(VeSInteger.ONE, Processar("iniciar", 1).retorno);
            final DalbeTorClientToAutomation lo_venda = Processar("executar", 2, "Cartao Vender", "10.00");
            assertEquals(VeSInteger.ZERO, lo_venda.retorno, Arrays.toString(lo_venda.mensagem));
            assertEquals("00", lo_venda.transacao_resposta);
            // The typed 4111111111111111 must appear masked to ************1111 on the first copy.
            assertTrue(lo_venda.transacao_comprovante_1via.contains("************1111"));
            // The amount sent as 10.00 must be printed as R$ 10,00 on the second copy.
            assertTrue(lo_venda.transacao_comprovante_2via.contains("VALOR: R$ 10,00"));
            final DalbeTorClientToAutomation lo_fim = Processar("finalizar", 3);
            assertEquals(VeSInteger.ONE, lo_fim.retorno);
            // Finish must carry the same NSU as the sale, which ties the confirmation to that
            // transaction.
            assertEquals(lo_venda.transacao_nsu, lo_fim.transacao_nsu);
        }
    }

    /** Keyword text on a socket, each message ended by ETX. */
    private static class AutomacaoSocket
            extends Automacao {
        final Socket io_socket;
        final InputStream io_entrada;

        AutomacaoSocket(int an_porta) throws IOException {
            io_socket = new Socket(InetAddress.getLoopbackAddress(), an_porta);
            // A 20-second read timeout makes Receber throw instead of hanging if the client stops
            // answering.
            io_socket.setSoTimeout(20000);
            io_entrada = io_socket.getInputStream();
        }

        void EnviarTexto(String as_texto) throws IOException {
            final byte[] lh_texto = as_texto.getBytes(StandardCharsets.UTF_8);
            // copyOf adds one zero byte, which is then replaced by the MESSAGE_END terminator. For
            // example, 5 text bytes become a 6-byte message.
            final byte[] lh_mensagem = Arrays.copyOf(lh_texto, lh_texto.length + 1);
            lh_mensagem[lh_texto.length] = VSPagueClientCommAplicacaoComercial.MESSAGE_END;
            io_socket.getOutputStream().write(lh_mensagem);
        }

        @Override
        void Enviar(DalbeTorClientToAutomation ao_mensagem) throws IOException {
            EnviarTexto(ao_mensagem.toString());
        }

        @Override
        DalbeTorClientToAutomation Receber() throws IOException {
            final ByteArrayOutputStream lo_mensagem = new ByteArrayOutputStream();
            int ln_byte;
            // Reads one byte at a time up to MESSAGE_END, which is not kept. A value of -1 means
            // the client closed the socket before ending the message.
            while ((ln_byte = io_entrada.read()) != VSPagueClientCommAplicacaoComercial.MESSAGE_END) {
                if (ln_byte < 0) {
                    throw new IOException("conexao encerrada");
                }
                lo_mensagem.write(ln_byte);
            }
            return new DalbeTorClientToAutomation(lo_mensagem.toString(StandardCharsets.UTF_8));
        }
    }

    @Test
    void background() throws Throwable {
        // Interface code 3 must give BACKGROUND mode with the background interaction.
        final int ln_porta = Iniciar("3");
        assertEquals("BACKGROUND", io_manager.io_client.getProcessingMode());
        assertTrue(io_manager.io_client_to_server.io_client_automation_interaction instanceof VSPagueClientAutomationInteractionBackground);
        final AutomacaoSocket lo_automacao = new AutomacaoSocket(ln_porta);
        try {
            lo_automacao.VendaAprovada();
            // text that is not keyword/value is refused
            lo_automacao.EnviarTexto("servico=iniciar");
            assertEquals(new VeSInteger(9L), lo_automacao.Receber().retorno);
        } finally {
            lo_automacao.io_socket.close();
        }
    }

    /** A driver-mode client started by VSPagueClient without activation works from the .conf an activation saved. */
    @Test
    void offline() throws Throwable {
        final int ln_porta = Iniciar("3");
        // The first client's merchant link is finalized. A second client is then built from -elt 1
        // alone, without -h or -p, and must still come up in BACKGROUND mode and complete a sale.
        io_manager.io_client_to_server.io_client_automation_interaction.Finalize();
        final String[] ls_argumentos = {"-elt", "1"};
        io_manager = new VSPagueClient(null, "V$PagueClient", ls_argumentos, new VSPagueClientCommandLine(ls_argumentos), DalbeTorClientToServer.class).AplicacaoInstanciar().io_transaction_manager;
        assertEquals("BACKGROUND", io_manager.io_client.getProcessingMode());
        final AutomacaoSocket lo_automacao = new AutomacaoSocket(ln_porta);
        try {
            lo_automacao.VendaAprovada();
        } finally {
            lo_automacao.io_socket.close();
        }
    }

    @Test
    void foreground() throws Throwable {
        // Interface code 2 must give FOREGROUND mode with the window visible.
        final int ln_porta = Iniciar("2");
        assertEquals("FOREGROUND", io_manager.io_client.getProcessingMode());
        assertTrue(DalbeTorClient.VISIBLE);
        assertTrue(io_manager.io_client_to_server.io_client_automation_interaction instanceof VSPagueClientAutomationInteractionForeground);
        final AutomacaoSocket lo_automacao = new AutomacaoSocket(ln_porta);
        try {
            lo_automacao.VendaAprovada();
            // an execute without the transaction type is refused
            assertEquals(new VeSInteger(9L), lo_automacao.Processar("executar", 4).retorno);
            // an error while the window is hidden and no transaction is current is only logged
            DalbeTorClient.VISIBLE = false;
            // Constructing the inner exception class is what handles the error. With the window
            // hidden and no current transaction, the test only requires that this returns without
            // throwing.
            io_manager.io_client.new V$PagueClientWindowException(new Exception("erro sem transacao"));
        } finally {
            // VISIBLE is static, so it is restored here for later tests even when an assertion
            // fails.
            DalbeTorClient.VISIBLE = true;
            lo_automacao.io_socket.close();
        }
    }

    @Test
    void websocket() throws Throwable {
        // The extra key turns the merchant port into a WebSocket endpoint that talks JSON.
        final int ln_porta = Iniciar("3", "terminal.1.websocket", "true");
        final BlockingQueue<String> lo_recebidas = new LinkedBlockingQueue<>();
        final JsonParser lo_json = new JsonParser();
        final WebSocket lo_ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + ln_porta + "/"), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket ao_ws, CharSequence as_texto, boolean ab_ultimo) {
                lo_recebidas.add(as_texto.toString());
                // request(1) asks for the next message. Without it, the listener would receive no
                // further frames.
                ao_ws.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
        try {
            new Automacao() {
                @Override
                void Enviar(DalbeTorClientToAutomation ao_mensagem) throws Exception {
                    lo_ws.sendText(lo_json.toJson(ao_mensagem), true).get(10, TimeUnit.SECONDS);
                }

                @Override
                DalbeTorClientToAutomation Receber() throws Exception {
                    // Waits up to 20 seconds. A null result fails the test with "sem resposta".
                    final String ls_json = lo_recebidas.poll(20, TimeUnit.SECONDS);
                    assertNotNull(ls_json, "sem resposta");
                    // the receipts come as arrays of lines
                    final JsonObject lo_objeto = com.google.gson.JsonParser.parseString(ls_json).getAsJsonObject();
                    if (lo_objeto.has("transacao") && lo_objeto.get("transacao").isJsonObject()) {
                        final JsonObject lo_transacao = lo_objeto.getAsJsonObject("transacao");
                        for (String ls_via : new String[]{"comprovante_1via", "comprovante_2via"}) {
                            if (lo_transacao.has(ls_via) && lo_transacao.get(ls_via).isJsonArray()) {
                                // Each receipt array is replaced by its JSON text, so the parser
                                // reads the receipt as a single string field.
                                lo_transacao.addProperty(ls_via, lo_transacao.getAsJsonArray(ls_via).toString());
                            }
                        }
                    }
                    return lo_json.fromJson(lo_objeto.toString());
                }
            }.VendaAprovada();
            // No message may be left unread after the finish reply.
            assertTrue(lo_recebidas.isEmpty());
        } finally {
            lo_ws.abort();
        }
    }

    @Test
    void arquivo() throws Throwable {
        final Path lo_pedido = io_dir.resolve("pedido.txt"), lo_resposta = io_dir.resolve("resposta.txt");
        // Interface code 4 exchanges messages through the named request and response files, with
        // tag validation switched on.
        Iniciar("4", "terminal.1.arquivo.pedido", lo_pedido.toString(), "terminal.1.arquivo.resposta", lo_resposta.toString(), "terminal.1.arquivo.validar", "true");
        assertEquals("FILE", io_manager.io_client.getProcessingMode());
        final Automacao lo_automacao = new Automacao() {
            @Override
            void Enviar(DalbeTorClientToAutomation ao_mensagem) throws IOException {
                EnviarTexto(ao_mensagem.toString());
            }

            void EnviarTexto(String as_texto) throws IOException {
                final Path lo_temporario = io_dir.resolve("pedido.tmp");
                Files.write(lo_temporario, as_texto.getBytes(StandardCharsets.UTF_8));
                // The request is written to a temporary file and then moved atomically onto the
                // request path, so the client never reads a half-written request.
                Files.move(lo_temporario, lo_pedido, StandardCopyOption.ATOMIC_MOVE);
            }

            @Override
            DalbeTorClientToAutomation Receber() throws Exception {
                final long ln_limite = System.currentTimeMillis() + 20000;
                // Polls every 50 ms for up to 20 seconds. If the file never appears, readAllBytes
                // throws NoSuchFileException.
                while (!Files.exists(lo_resposta) && System.currentTimeMillis() < ln_limite) {
                    Thread.sleep(50);
                }
                final String ls_texto = new String(Files.readAllBytes(lo_resposta), StandardCharsets.UTF_8);
                // Deleted after reading, so the next Receber waits for a fresh response.
                Files.delete(lo_resposta);
                return new DalbeTorClientToAutomation(ls_texto);
            }
        };
        lo_automacao.VendaAprovada();
        // with tag validation, a request carrying an unknown tag is refused
        Files.write(lo_pedido, "servico=\"executar\"\r\nsequencial=\"4\"\r\ntransacao_xyz=\"1\"\r\n".getBytes(StandardCharsets.UTF_8));
        final DalbeTorClientToAutomation lo_recusa = lo_automacao.Receber();
        assertEquals(new VeSInteger(9L), lo_recusa.retorno);
        assertEquals("Tag desconhecida: transacao_xyz", lo_recusa.mensagem[0]);
    }

    @Test
    void standalone() throws Throwable {
        // Interface code 1 must give STANDALONE mode with the window visible.
        final int ln_porta = Iniciar("1");
        assertEquals("STANDALONE", io_manager.io_client.getProcessingMode());
        assertTrue(DalbeTorClient.VISIBLE);
        // no merchant link: the operator works on the window
        assertNull(io_manager.io_client_to_server.io_client_automation_interaction);
        // Nothing listens on the merchant port, so the connection attempt is refused.
        assertThrows(ConnectException.class, () -> new Socket(InetAddress.getLoopbackAddress(), ln_porta).close());
    }
}
