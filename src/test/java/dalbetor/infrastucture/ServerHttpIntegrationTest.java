/*
 * Calls ServerHttpIntegration.executingService against a TefServerStub HTTP server on a free
 * loopback port. The client is a dynamic proxy of IVSPagueClient that returns fixed identifiers
 * and the server's URL. executingService returns either the reply text, decoded by Resposta, or an
 * exception object, which the tests check with assertInstanceOf.
 */
package dalbetor.infrastucture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import lib.comm.VeSCommAbstract;
import lib.comm.structure.VeSCommServiceExecuting;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

import dalbetor.client.active.DeviceIdentityManager;
import dalbetor.client.graphic.IVSPagueClient;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorTransacaoKeyword;
import stub.server.TefServerServicos;
import stub.server.TefServerStub;

/**
 * HTTP integration against the TEF server stand-in on a loopback port, for a client state past the
 * licence check (a token and a base URL; the stand-in checks the device signature of the boot and
 * the session signature of each call, not the token). DalbeTorClientToServer.sendReceiveHttp maps
 * a returned TimeoutException to 30001 and a ConnectException to 30006.
 */
class ServerHttpIntegrationTest {

    private HttpServer io_server;
    private IVSPagueClient io_client;
    /**
     * The latch holds the slow PROCESS handler. Encerrar counts it down before stop(0) so that
     * blocked handler threads can finish.
     */
    private final CountDownLatch io_liberar = new CountDownLatch(1);

    @BeforeEach
    void Iniciar() throws Exception {
        Properties lo_settings = new Properties();
        try (FileReader lo_reader = new FileReader("stubs/server.properties")) {
            lo_settings.load(lo_reader);
        }
        // The server receives this machine's device hash, so the signature the client sends at
        // boot can match.
        io_server = new TefServerStub(new TefServerServicos(lo_settings), DeviceIdentityManager.getDeviceHashSync())
                .HttpIniciar(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        String ls_url = "http://127.0.0.1:" + io_server.getAddress().getPort();
        // Every other method returns null. A method that returns a primitive would throw a
        // NullPointerException on unboxing if it were called.
        io_client = (IVSPagueClient) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IVSPagueClient.class }, (lo_proxy, lo_method, lo_args) -> switch (lo_method.getName()) {
            case "getToken" -> "token-de-teste";
            case "urlBaseServer" -> ls_url;
            case "getDocumento" -> "12345678000195";
            case "getEstabelecimento" -> "000001";
            case "getLoja" -> "0001";
            case "getTerminal" -> "001";
            default -> null;
        });
    }

    @AfterEach
    void Encerrar() {
        io_liberar.countDown();
        io_server.stop(0);
    }

    private static byte[] Venda(long an_sequencial, String as_valor) throws Exception {
        DalbeTorTransacao lo_transacao = new DalbeTorTransacao(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER, new VeSInteger(an_sequencial));
        lo_transacao.in_valor = new VeSDecimal(as_valor);
        lo_transacao.is_estabelecimento = "000001";
        lo_transacao.is_loja = "0001";
        lo_transacao.is_terminal = "001";
        // The sale is wrapped as a command for the "caixa01" identity, as the HTTP client sends
        // it.
        return VeSCommAbstract.mountCommandExecuting(new VeSCommServiceExecuting(new String[] { "caixa01" }, "caixa01", null,
                DalbeTorClientUtil.SERVICE_DALBETOR_TRANSACAO, new DalbeTorTransacaoKeyword(lo_transacao).toString()));
    }

    private static DalbeTorTransacao Resposta(Object ao_resposta) {
        // The cast fails with a ClassCastException when executingService returned an exception
        // instead of a reply.
        return new DalbeTorTransacaoKeyword((String) ao_resposta).toTransaction();
    }

    @Test
    void bootETransacaoVoltamAutorizadaOuNegada() throws Exception {
        ServerHttpIntegration lo_http = new ServerHttpIntegration();
        DalbeTorTransacao lo_resposta = Resposta(lo_http.executingService(io_client, 30000, Venda(1, "10.00")));
        assertEquals("00", lo_resposta.is_resposta);
        // The reply must carry sequential 1 back.
        assertEquals(VeSInteger.ONE, lo_resposta.in_sequencial_client);
        assertNotNull(lo_resposta.in_nsu);
        assertNotNull(lo_resposta.is_comprovante_primeira_via);
        assertNotNull(lo_resposta.is_comprovante_resumido);

        // The test expects 66.66 to be refused with "05" and no NSU.
        lo_resposta = Resposta(lo_http.executingService(io_client, 30000, Venda(2, "66.66")));
        assertEquals("05", lo_resposta.is_resposta);
        assertNull(lo_resposta.in_nsu);
    }

    @Test
    void servidorLentoDaTempoExcedidoEParadoDaConexao() throws Exception {
        ServerHttpIntegration lo_http = new ServerHttpIntegration();
        // a process call whose answer does not begin within the read time (the boot is answered)
        io_server.removeContext(ClientUrls.ApiEndpoint.PROCESS.endpoint());
        io_server.createContext(ClientUrls.ApiEndpoint.PROCESS.endpoint(), lo_exchange -> {
            try {
                io_liberar.await();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            lo_exchange.close();
        });
        // Repeating the call shows that each later attempt still times out at 1000.
        for (int ln_vez = 0; ln_vez < 3; ln_vez++) {
            assertInstanceOf(TimeoutException.class, lo_http.executingService(io_client, 1000, Venda(3, "10.00")));
        }

        io_server.stop(0);
        // A new instance is used against the stopped server, and it is expected to get a
        // connection refusal.
        assertInstanceOf(ConnectException.class, new ServerHttpIntegration().executingService(io_client, 1000, Venda(4, "10.00")));
    }
}
