/*
 * Runs the driver service in-process against a stub TEF server and a stub pinpad, then drives it
 * over loopback sockets as a merchant application would. Iniciar sets up static state shared by
 * every test: it moves user.dir to a temporary directory, clears the command line VSPagueClient
 * remembers, starts the pinpad accept loop, starts the TEF server stub with the pinpad's port
 * written into its terminal settings, and starts the driver. Trocar frames each request/response
 * exchange with MESSAGE_END. Esperar polls a condition on captured output or on the instance map.
 * Encerrar closes the sockets and restores user.dir, while the driver keeps listening.
 */
package dalbetor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.graphic.VSPagueClient;
import dalbetor.client.lib.comm.VSPagueClientCommAplicacaoComercial;
import dalbetor.common.type.DalbeTorMessageOld;
import stub.merchant.MerchantExample;
import stub.pinpad.PinpadStub;
import stub.server.TefServerServicos;
import stub.server.TefServerStub;

/**
 * The driver service (VSPagueClientMain, -tls: plain socket) in-process on a free port, with the TEF server and
 * pinpad stand-ins. Its listen threads end the JVM once their socket closes, so it is started once and left listening.
 */
class DriverServiceTest {

    /**
     * JUnit temporary directory, static so it lasts for the whole class; it becomes user.dir and
     * holds pinpad.properties.
     */
    @TempDir
    static Path io_dir;
    /**
     * Previous user.dir, as returned by setProperty; stubs/server.properties is read relative to
     * it, and Encerrar restores it.
     */
    private static String is_user_dir;
    private static ServerSocket io_server, io_pinpad;
    private static Path io_pinpad_cfg;
    private static Thread io_pinpad_thread;
    /**
     * Port the driver listens on for merchant connections; the tests connect to it and pass it to
     * MerchantExample as porta=.
     */
    private static int in_driver;

    @BeforeAll
    static void Iniciar() throws Exception {
        // Set before any client class is created, so the client runs without a display.
        System.setProperty("java.awt.headless", "true");
        // setProperty returns the old value, which is kept both for reading the server settings
        // below and for the restore in Encerrar.
        is_user_dir = System.setProperty("user.dir", io_dir.toString());
        // Lets the driver started below take this class's arguments, not a command line left by an
        // earlier test class in the same JVM.
        LinhaComandoLimpar();
        // pinpad stand-in: each connection served as its main serves it
        io_pinpad_cfg = io_dir.resolve("pinpad.properties");
        // Written before the stub is built with arquivo= pointing at this file; the tests rewrite
        // it later to change the card.
        PinpadCartao("chip");
        final PinpadStub lo_pinpad = new PinpadStub(new String[] { "arquivo=" + io_pinpad_cfg });
        // Looked up by reflection and made accessible, then invoked once for each accepted socket.
        final Method lo_atender = PinpadStub.class.getDeclaredMethod("Atender", Socket.class);
        lo_atender.setAccessible(true);
        // Port 0 lets the OS choose a free loopback port with a backlog of 1; this port is later
        // written into the server's terminal settings.
        io_pinpad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        io_pinpad_thread = new Thread(() -> {
            // Connections are served one at a time until Encerrar closes the socket; accept then
            // throws, the catch swallows it, and isClosed ends the loop so join can return.
            while (!io_pinpad.isClosed()) {
                try (Socket lo_socket = io_pinpad.accept()) {
                    // Blocks for the whole pinpad session; try-with-resources closes the socket
                    // whether Atender returns or throws.
                    lo_atender.invoke(lo_pinpad, lo_socket);
                } catch (Exception ex) {
                    // connection ended
                }
            }
        });
        io_pinpad_thread.start();
        final Properties lo_settings = new Properties();
        try (Reader lo_reader = new InputStreamReader(Files.newInputStream(Path.of(is_user_dir, "stubs/server.properties")), StandardCharsets.UTF_8)) {
            lo_settings.load(lo_reader);
        }
        // Points terminal 1's pinpad at the loopback stub, so the configuration the server hands
        // out makes the client connect there.
        lo_settings.setProperty("terminal.1.pinpad", "<is_host>127.0.0.1</is_host><in_port>" + io_pinpad.getLocalPort() + "</in_port>");
        // Bound to a free loopback port; its port is passed to the driver with -p, and the socket
        // is closed in Encerrar.
        io_server = new TefServerStub(new TefServerServicos(lo_settings), "-").SocketIniciar(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // Finds a free port by binding port 0 and releasing it at once.
        try (ServerSocket lo_livre = new ServerSocket(0)) {
            in_driver = lo_livre.getLocalPort();
        }
        // Start is called only once for the class, and the driver is never stopped, so every test
        // reuses it and the instances it creates.
        new VSPagueClientMain(new VSPagueClientCommandLine(new String[] { "-h", "127.0.0.1", "-p", String.valueOf(io_server.getLocalPort()), "-tls" }),
                in_driver).Start();
    }

    @AfterAll
    static void Encerrar() throws Exception {
        // Closing io_pinpad makes the blocked accept throw, so the loop thread can finish within
        // the 5-second join.
        io_server.close();
        io_pinpad.close();
        io_pinpad_thread.join(5000);
        // Puts user.dir back and clears the remembered command line, so later test classes start
        // clean.
        System.setProperty("user.dir", is_user_dir);
        LinhaComandoLimpar();
    }

    /** VSPagueClient keeps the first command line of the JVM for every later instance */
    private static void LinhaComandoLimpar() throws ReflectiveOperationException {
        // The field is static, so set(null, null) clears the class's own value.
        final Field lo_field = VSPagueClient.class.getDeclaredField("io_command_line");
        lo_field.setAccessible(true);
        lo_field.set(null, null);
    }

    @Test
    void vendaCartaoAprovada() throws Exception {
        // The assertions read MerchantExample's printed output, so System.out is swapped for a
        // buffer and restored in finally even when the sale throws.
        final ByteArrayOutputStream lo_saida = new ByteArrayOutputStream();
        final PrintStream lo_out = System.out;
        System.setOut(new PrintStream(lo_saida, true, StandardCharsets.UTF_8));
        try {
            // A full 25.50 sale through the driver at in_driver for merchant 000001, store 0001,
            // terminal 001, with the pinpad file still set to chip.
            MerchantExample.main(new String[] { "porta=" + in_driver, "estabelecimento=000001", "loja=0001", "terminal=001", "valor=25.50", "espera=30" });
        } finally {
            System.setOut(lo_out);
        }
        final String ls_saida = lo_saida.toString(StandardCharsets.UTF_8);
        // Return code 0 together with a numeric nsu and autorizacao marks an approved sale; the
        // whole output serves as the failure message.
        assertTrue(ls_saida.contains("EXECUTE: retorno=0 ") && ls_saida.matches("(?s).*nsu=\\d+ autorizacao=\\d+ .*"), ls_saida);
        // The receipt must show the amount in Brazilian format (25.50 printed as 25,50), the
        // masked card ending in 1111, and both receipt copies.
        assertTrue(ls_saida.contains("VALOR: R$ 25,50") && ls_saida.contains("CARTAO: ************1111")
                && ls_saida.contains("VIA CLIENTE") && ls_saida.contains("VIA ESTABELECIMENTO"), ls_saida);
    }

    /** A drop while the pinpad waits for the card aborts the read before the pinpad closes; the next sale reads its card. */
    @Test
    void quedaComOPinpadAguardandoOCartao() throws Exception {
        final ByteArrayOutputStream lo_saida = new ByteArrayOutputStream();
        final PrintStream lo_out = System.out;
        System.setOut(new PrintStream(lo_saida, true, StandardCharsets.UTF_8));
        try {
            // With no card set, the pinpad stays in the card read.
            PinpadCartao("nenhum");
            try (Socket lo_caixa = new Socket("127.0.0.1", in_driver)) {
                // START and EXECUTE are sent on one raw connection, so the test decides exactly
                // when that connection drops.
                Trocar(lo_caixa, "servico=\"iniciar\"\nsequencial=\"1\"\ncomputador_nome=\"caixa01\"\ncomputador_endereco=\"00-1A-2B-3C-4D-5E\"\nestabelecimento=\"000001\"\nloja=\"0001\"\nterminal=\"001\"");
                // The driver answers EXECUTE with a collection request, whose sequence number is
                // needed to answer it.
                final DalbeTorClientToAutomation lo_tipo = Trocar(lo_caixa, "servico=\"executar\"\nsequencial=\"2\"\ntransacao=\"Cartao Vender\"\ntransacao_valor=\"10.00\"");
                // Answers the collection with Credito and return 0 without reading a reply, so the
                // sale goes on to the card read.
                lo_caixa.getOutputStream().write(("automacao_coleta_sequencial=\"" + lo_tipo.automacao_coleta_sequencial + "\"\nautomacao_coleta_retorno=\"0\"\nautomacao_coleta_informacao=\"Credito\""
                        + (char) VSPagueClientCommAplicacaoComercial.MESSAGE_END).getBytes(StandardCharsets.UTF_8));
                // Waits until the GCX command shows in the log; closing the socket at the end of
                // this try then drops the connection during the card wait.
                Esperar(() -> lo_saida.toString(StandardCharsets.UTF_8).contains(">> GCX"));
            }
            // Order matters: the abort must be logged after GCX and before the CLX000 reply, and
            // Esperar polls for it for up to 10 seconds.
            Esperar(() -> lo_saida.toString(StandardCharsets.UTF_8).matches("(?s).*>> GCX.*\\[ABORTADO].*<< CLX000.*"));
            // A chip card again for a second sale on the same driver, showing the pinpad still
            // works after the abort.
            PinpadCartao("chip");
            MerchantExample.main(new String[] { "porta=" + in_driver, "estabelecimento=000001", "loja=0001", "terminal=001", "valor=12.00", "espera=30" });
        } finally {
            System.setOut(lo_out);
            // Repeated in finally, so a failure above does not leave later tests with no card.
            PinpadCartao("chip");
        }
        final String ls_saida = lo_saida.toString(StandardCharsets.UTF_8);
        // One ordered match over both sales: the abort, the close, then an approved sale with the
        // card ending in 1111.
        assertTrue(ls_saida.matches("(?s).*\\[ABORTADO].*<< CLX000.*EXECUTE: retorno=0 .*CARTAO: \\*+1111.*"), ls_saida);
    }

    /** START without computer name, EXECUTE without START: each connection its own instance, which a drop ends. */
    @Test
    void servicosRecusadosEInstanciaPorConexao() throws Exception {
        // Snapshot of instance ids taken before connecting, since earlier tests on the shared
        // driver may have left entries.
        final Set<String> lo_antes = new HashSet<>(VSPagueClientMainInstance.INSTANCES.keySet());
        try (Socket lo_iniciar = new Socket("127.0.0.1", in_driver); Socket lo_executar = new Socket("127.0.0.1", in_driver)) {
            // the first read of the driver takes fewer than 4 bytes
            lo_iniciar.setTcpNoDelay(true);
            // Two bytes are sent alone and followed by a pause with Nagle off, so they arrive as
            // their own segment; Trocar then sends the rest of servico=.
            lo_iniciar.getOutputStream().write("se".getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(300);
            DalbeTorClientToAutomation lo_resposta = Trocar(lo_iniciar, "rvico=\"iniciar\"\nsequencial=\"1\"\nestabelecimento=\"000001\"\nloja=\"0001\"\nterminal=\"001\"");
            // This START carries no computador_nome and must be refused with message 117.
            assertEquals(List.of(DalbeTorMessageOld.MessageGet(117).toString()), List.of(lo_resposta.mensagem));
            // EXECUTE on a second connection that never sent START must be refused with message
            // 124, so START state is not shared between connections.
            lo_resposta = Trocar(lo_executar, "servico=\"executar\"\nsequencial=\"1\"\ntransacao=\"Cartao Vender\"\ntransacao_valor=\"10.00\"");
            assertEquals(List.of(DalbeTorMessageOld.MessageGet(124).toString()), List.of(lo_resposta.mensagem));

            final Set<String> lo_novas = new HashSet<>();
            // New ids are collected by polling until exactly two appear, one for each connection.
            Esperar(() -> {
                lo_novas.addAll(VSPagueClientMainInstance.INSTANCES.keySet());
                lo_novas.removeAll(lo_antes);
                return lo_novas.size() == 2;
            });
            final String[] la_ids = lo_novas.toArray(new String[0]);
            // The two connections must map to distinct objects, not to one shared instance.
            assertNotSame(VSPagueClientMainInstance.INSTANCES.get(la_ids[0]), VSPagueClientMainInstance.INSTANCES.get(la_ids[1]));
            lo_iniciar.close();
            lo_executar.close();
            // Closing both sockets must remove both new ids from the map.
            Esperar(() -> lo_novas.stream().noneMatch(VSPagueClientMainInstance.INSTANCES::containsKey));
        }
    }

    /** Card of the pinpad stand-in, which reads its file again when the file changes. */
    private static void PinpadCartao(String as_cartao) throws IOException {
        // Overwrites the whole file each time: card type plus a fixed PIN of 1234.
        Files.writeString(io_pinpad_cfg, "cartao=" + as_cartao + "\nsenha=1234\n");
    }

    private static DalbeTorClientToAutomation Trocar(Socket ao_socket, String as_mensagem) throws IOException {
        // A 15-second read timeout makes a silent driver fail the test with SocketTimeoutException
        // instead of hanging.
        ao_socket.setSoTimeout(15000);
        ao_socket.getOutputStream().write((as_mensagem + (char) VSPagueClientCommAplicacaoComercial.MESSAGE_END).getBytes(StandardCharsets.UTF_8));
        final ByteArrayOutputStream lo_resposta = new ByteArrayOutputStream();
        // Reads byte by byte up to the MESSAGE_END terminator, which is left out of the reply.
        for (int ln_byte; (ln_byte = ao_socket.getInputStream().read()) != VSPagueClientCommAplicacaoComercial.MESSAGE_END; lo_resposta.write(ln_byte)) {
            // A -1 means the driver closed first; the partial reply becomes the exception message.
            if (ln_byte < 0) {
                throw new EOFException(lo_resposta.toString(StandardCharsets.UTF_8));
            }
        }
        return new DalbeTorClientToAutomation(lo_resposta.toString(StandardCharsets.UTF_8));
    }

    private static void Esperar(BooleanSupplier ao_condicao) throws InterruptedException {
        // Polls every 50 ms for up to 10 seconds; on timeout the failure message lists the current
        // instance ids.
        for (long ln_fim = System.currentTimeMillis() + 10000; !ao_condicao.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < ln_fim, "instancias: " + VSPagueClientMainInstance.INSTANCES.keySet());
        }
    }
}
