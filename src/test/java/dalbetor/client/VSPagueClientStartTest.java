/*
 * Tests two start-up paths of VSPagueClient: validating the -l port list in the constructor, and a
 * driver daemon in a separate JVM that closes an idle connection. The port-list cases leave static
 * state in VSPagueClient (io_hmp_instance and the private io_command_line), which
 * estadoEstaticoLimpar resets after each test. The daemon test launches java from java.home with
 * this test's class path in a temporary directory. It waits until the port accepts, then times how
 * long the driver takes to close a connection that sends nothing.
 */
package dalbetor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalbetor.client.graphic.VSPagueClient;
import dalbetor.client.interaction.DalbeTorClientToServer;

/** Start-up: the -l port list of VSPagueClient and the driver daemon (-elt x). */
class VSPagueClientStartTest {

    @AfterEach
    void estadoEstaticoLimpar() throws ReflectiveOperationException {
        // io_hmp_instance is keyed by listen port and filled by the constructor, so it must be
        // cleared between tests.
        VSPagueClient.io_hmp_instance = null;
        Field lo_field = VSPagueClient.class.getDeclaredField("io_command_line");
        lo_field.setAccessible(true);
        lo_field.set(null, null);
    }

    /**
     * Builds a client with only -l, so the constructor either accepts the port list or throws
     * RuntimeException.
     */
    private static VSPagueClient clienteCriar(String as_portas) throws Throwable {
        String[] la_arguments = { "-l", as_portas };
        return new VSPagueClient(null, "V$PagueClient", la_arguments, new VSPagueClientCommandLine(la_arguments), DalbeTorClientToServer.class);
    }

    @Test
    void listaDePortasConsistida() throws Throwable {
        // Each case pairs a port list with its exact error: a port above 65535, a descending
        // range, and a repeated port.
        String[][] la_casos = {
            { "9000,70000", "Reserved port: 70000" },
            { "9000-8000", "Initial port (9000) cannot be greater than the final port (8000)" },
            { "9000,9000", "Duplicate port: 9000" } };
        for (String[] la_caso : la_casos) {
            RuntimeException lo_erro = assertThrows(RuntimeException.class, () -> clienteCriar(la_caso[0]), la_caso[0]);
            assertEquals(la_caso[1], lo_erro.getMessage());
        }

        // The range 9002-9003 expands to both ports, and the map keeps the order 9000, 9002, 9003
        // as given.
        clienteCriar("9000,9002-9003");
        assertEquals(List.of("9000", "9002", "9003"), new ArrayList<>(VSPagueClient.io_hmp_instance.keySet()));
    }

    private static int portaLivre() throws IOException {
        try (ServerSocket lo_server = new ServerSocket(0)) {
            return lo_server.getLocalPort();
        }
    }

    /**
     * The driver's listen threads end the JVM (System.exit) once their socket closes, so the daemon
     * runs in its own process, started as the jar is: VSPagueClient -elt x, plain socket (-tls).
     */
    @Test
    void driverFechaConexaoSemDados(@TempDir File ao_dir) throws Exception {
        int ln_porta = portaLivre();
        // The port passed with -p comes from portaLivre and nothing in this test listens on it;
        // the daemon's combined output goes to driver.log in the temporary directory.
        Process lo_driver = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), VSPagueClient.class.getName(),
                "-h", "127.0.0.1", "-p", String.valueOf(portaLivre()), "-elt", "x", "-l", String.valueOf(ln_porta), "-tls")
                .directory(ao_dir).redirectErrorStream(true).redirectOutput(new File(ao_dir, "driver.log")).start();
        try {
            Socket lo_socket = null;
            // Retries every 100 ms for up to 15 seconds until the daemon accepts; the assert fails
            // early if the process has exited.
            for (long ln_fim = System.currentTimeMillis() + 15000; lo_socket == null; Thread.sleep(100)) {
                try {
                    lo_socket = new Socket("127.0.0.1", ln_porta);
                } catch (IOException ex) {
                    assertTrue(lo_driver.isAlive() && System.currentTimeMillis() < ln_fim, "driver nao escuta na porta " + ln_porta);
                }
            }
            try (Socket lo_conexao = lo_socket) {
                // A read that times out throws SocketTimeoutException, which is not a
                // SocketException, so it escapes the catch below and fails the test.
                lo_conexao.setSoTimeout(8000);
                long ln_inicio = System.nanoTime();
                int ln_lido;
                try {
                    // Nothing is sent; the read returns -1 once the driver closes in an orderly
                    // way.
                    ln_lido = lo_conexao.getInputStream().read();
                } catch (SocketException ex) {
                    ln_lido = -1; // fechada com reset
                }
                long ln_ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - ln_inicio);
                assertEquals(-1, ln_lido);
                // The close must come no sooner than 2.5 seconds, so the driver waits for data
                // before dropping the connection.
                assertTrue(ln_ms >= 2500, "fechada em " + ln_ms + " ms");
            }
        } finally {
            // destroy, then a bounded wait, so the daemon does not outlive the test.
            lo_driver.destroy();
            lo_driver.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
