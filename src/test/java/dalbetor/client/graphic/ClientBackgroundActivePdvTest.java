/*
 * Drives ClientBackgroundActivePdv's file-based activation from end to end. A pool thread blocks
 * in awaitActive while the test drops request files into .active and reads back the properties
 * written for each refused attempt. Setup starts the activation stub on an OS-chosen port and
 * points the JVM-wide ProxySelector at it, so requests from the LOCALHOST environment reach the
 * stub. Teardown restores the selector, stops the server and removes the three exchange files. It
 * deletes .active only when the test created it.
 */
package dalbetor.client.graphic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.io.FileReader;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import dalbetor.client.active.ActivationEnvironment;
import dalbetor.client.active.ActiveClientIntegration;
import dalbetor.client.active.ActiveDataIntegration;
import dalbetor.common.DalbeTorUtil;
import stub.activation.ActivationServiceStub;

/**
 * Silent activation through .active/request.atv and .active/response.atv, against the refusing
 * activation stand-in on a free loopback port (the LOCALHOST environment's requests reach it as
 * their proxy).
 */
class ClientBackgroundActivePdvTest {

    /**
     * Relative to the working directory, and the same path the background activation watches; the
     * helpers and teardown all resolve their files inside it.
     */
    private final File io_dir = new File(".active");
    private HttpServer io_server;
    private ProxySelector io_proxy;
    /**
     * Holds whether .active existed before the test, so teardown never removes a directory it did
     * not create.
     */
    private boolean ib_existia;

    @BeforeEach
    void Iniciar() throws Exception {
        ib_existia = io_dir.exists();
        // Port 0 lets the OS pick a free port, which is read back from the server address on the
        // next lines.
        io_server = ActivationServiceStub.Start(0);
        io_proxy = ProxySelector.getDefault();
        // From here on, every proxy lookup in the JVM returns this loopback address, so HTTP
        // requests reach the stub whatever host they name; the previous selector is kept so
        // teardown can put it back.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", io_server.getAddress().getPort())));
    }

    @AfterEach
    void Encerrar() {
        ProxySelector.setDefault(io_proxy);
        io_server.stop(0);
        // The .tmp name is included because Pedir writes there before renaming, and a failed run
        // can leave it behind.
        for (String ls_name : new String[] { "request.atv", "request.atv.tmp", "response.atv" }) {
            new File(io_dir, ls_name).delete();
        }
        if (!ib_existia) {
            io_dir.delete();
        }
    }

    /**
     * Sends one request and returns the parsed response; the old response is deleted first so a
     * file left by the previous call cannot end the wait early.
     */
    private Properties Pedir(String as_request) throws Exception {
        final File lo_response = new File(io_dir, "response.atv");
        lo_response.delete();
        // Writing under a temporary name and then renaming means request.atv only ever appears
        // complete, never half written.
        Files.writeString(new File(io_dir, "request.atv.tmp").toPath(), as_request, StandardCharsets.ISO_8859_1);
        new File(io_dir, "request.atv.tmp").renameTo(new File(io_dir, "request.atv"));
        // Polls every 100 ms for a non-empty response for up to 20 s; after a timeout the
        // properties are simply read from whatever is there.
        final long ln_fim = System.currentTimeMillis() + 20000;
        while (lo_response.length() == 0 && System.currentTimeMillis() < ln_fim) {
            Thread.sleep(100);
        }
        // The extra 200 ms gives the writer time to finish after the first bytes appear, before
        // the file is parsed and request.atv is checked.
        Thread.sleep(200);
        assertFalse(new File(io_dir, "request.atv").exists(), "request.atv is deleted on reading");
        final Properties lo_properties = new Properties();
        try (FileReader lo_reader = new FileReader(lo_response)) {
            lo_properties.load(lo_reader);
        }
        return lo_properties;
    }

    /** The response file is written in the platform charset. */
    private static String Texto(String as_text) {
        // Round-trips through the default charset, so a character it cannot encode becomes the
        // same replacement the response file holds; under UTF-8 the text comes back unchanged.
        return new String(as_text.getBytes(Charset.defaultCharset()), Charset.defaultCharset());
    }

    @Test
    void refusalGoesToResponseFile() throws Exception {
        // Without a physical MAC address the test is skipped instead of failed.
        assumeFalse(DalbeTorUtil.getPhysicalMacAddresses().isEmpty());
        final ClientBackgroundActivePdv lo_background = new ClientBackgroundActivePdv(new ActiveClientIntegration(ActivationEnvironment.LOCALHOST));
        // awaitActive blocks, so it runs on a common-pool thread; its InterruptedException is
        // wrapped because a Supplier cannot throw checked exceptions.
        final CompletableFuture<ActiveDataIntegration> lo_result = CompletableFuture.supplyAsync(() -> {
            try {
                return lo_background.awaitActive();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        // mkdirs does nothing when .active already exists.
        io_dir.mkdirs();

        // Each request is properties text; the three refusals are a full request the stub rejects
        // (09), an unknown processing mode (02), and a request with no subscription code (04).
        Properties lo_response = Pedir("documento=12.345.678/0001-99\ncodigo_assinatura=ABC123\nmodo_processamento=STANDALONE\n");
        assertEquals("09", lo_response.getProperty("status"));
        assertEquals(Texto("Assinatura não encontrada"), lo_response.getProperty("mensagem"));

        lo_response = Pedir("documento=1\ncodigo_assinatura=2\nmodo_processamento=OUTRO\n");
        assertEquals("02", lo_response.getProperty("status"));
        assertEquals(Texto("Modo de processamento inválido"), lo_response.getProperty("mensagem"));

        lo_response = Pedir("documento=1\nmodo_processamento=FILE\n");
        assertEquals("04", lo_response.getProperty("status"));
        assertEquals(Texto("Falha no processo de ativação"), lo_response.getProperty("mensagem"));

        // refused attempts never end the wait; an interrupt of the waiting thread does, without activation
        assertFalse(lo_result.isDone());
        // The waiting worker is found by the readFromFile frame in its stack, because the test
        // holds no reference to the pool thread that runs awaitActive.
        for (Thread lo_thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement lo_element : lo_thread.getStackTrace()) {
                if (lo_element.getMethodName().equals("readFromFile")) {
                    lo_thread.interrupt();
                }
            }
        }
        // A null result within 10 s shows the interrupt ended the wait without any activation
        // data.
        assertNull(lo_result.get(10, TimeUnit.SECONDS));
        assertTrue(lo_result.isDone());
    }
}
