package dalbetor.client.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.comm.structure.VeSCommServiceExecuting;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

import dalbetor.client.VSPagueClientCommandLine;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.VSPagueClient;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorTransacaoKeyword;
import stub.server.TefServerServicos;
import stub.server.TefServerStub;

/**
 * Driver mode (-h/-p, socket link) against the TEF server stand-in on a loopback port: the client
 * is built as a driver instance builds it (VSPagueClient with VSPagueClientToServerMain) and its
 * link is used as the driver interaction uses it. Files go to a temporary working directory.
 */
class DalbeTorClientToServerTest {

    /**
     * The field is static, so JUnit makes one directory for the whole class. A .conf written by
     * one test is therefore still there for the next tests.
     */
    @TempDir
    static Path io_dir;
    private static String is_dir_original;
    /**
     * The server built in Iniciar receives this same object on every test. Any test that changes a
     * property must put it back in a finally block.
     */
    private static Properties io_settings = new Properties();
    /**
     * The field is static because the static helper Cliente reads it.
     * servidorParadoOuLentoDaErroDeConexao binds to the same number again after closing the
     * server.
     */
    private static int in_porta;
    private ServerSocket io_server;
    /** The server stand-in answers each transaction as one of another client sequence */
    private static volatile boolean ib_outro_sequencial;

    @BeforeAll
    static void Preparar() throws Exception {
        // The relative path is read here, before user.dir is moved to the temporary directory.
        try (FileReader lo_reader = new FileReader("stubs/server.properties")) {
            io_settings.load(lo_reader);
        }
        // setProperty returns the previous value, which Restaurar puts back.
        is_dir_original = System.setProperty("user.dir", io_dir.toString());
    }

    @AfterAll
    static void Restaurar() throws Exception {
        System.setProperty("user.dir", is_dir_original);
        // This clears the command line this class left behind, so other test classes in the same
        // JVM do not inherit its port.
        LinhaComandoLimpar();
    }

    /** VSPagueClient keeps the first command line of the JVM for every later instance */
    private static void LinhaComandoLimpar() throws Exception {
        // The field is static, which is why the set call below passes null as the target. If the
        // field is renamed, getDeclaredField throws and every test fails during setup.
        Field lo_field = VSPagueClient.class.getDeclaredField("io_command_line");
        lo_field.setAccessible(true);
        lo_field.set(null, null);
    }

    @BeforeEach
    void Iniciar() throws Exception {
        // The switch is static and is read by the server's threads, hence volatile. It must be
        // reset here so that only respostaDeOutroSequencialDaTempoExcedido sees rewritten replies.
        ib_outro_sequencial = false;
        LinhaComandoLimpar();
        // Replies pass through unchanged unless the switch is on and the service is the
        // transaction one. In that case the reply is parsed, its in_sequencial_client is replaced
        // with 99 and the reply is serialized again. For example, sale 7 comes back as sequential
        // 99.
        io_server = new TefServerStub(new TefServerServicos(io_settings) {
            @Override
            public Object Executar(VeSCommServiceExecuting ao_executing) throws Exception {
                Object lo_resposta = super.Executar(ao_executing);
                if (!ib_outro_sequencial || !DalbeTorClientUtil.SERVICE_DALBETOR_TRANSACAO.equals(ao_executing.io_service)) return lo_resposta;
                DalbeTorTransacao lo_outra = new DalbeTorTransacaoKeyword((String) lo_resposta).toTransaction();
                lo_outra.in_sequencial_client = new VeSInteger(99L);
                return new DalbeTorTransacaoKeyword(lo_outra).toString();
            }
        }, "-").SocketIniciar(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        // Binding to port 0 lets the OS pick a free port, and this reads which one it chose.
        in_porta = io_server.getLocalPort();
    }

    @AfterEach
    void Encerrar() throws Exception {
        // servidorParadoOuLentoDaErroDeConexao replaces io_server with plain ServerSockets, so
        // this closes whichever socket is current.
        io_server.close();
    }

    /**
     * Client of one merchant connection, started as the driver interaction starts it: a terminal
     * given by the merchant loads its files, then the merchant's host and MAC identify the link.
     */
    private static DalbeTorClientToServer Cliente(String as_estabelecimento, String as_loja, String as_terminal) throws Throwable {
        VSPagueClientCommandLine lo_command_line = new VSPagueClientCommandLine(new String[] { "-h", "127.0.0.1", "-p", String.valueOf(in_porta), "-elt" });
        DalbeTorClient lo_client = new VSPagueClient(null, "V$PagueClient", lo_command_line.ArgumentsGet(), lo_command_line, VSPagueClientToServerMain.class)
                .AplicacaoInstanciar(null, null, null);
        DalbeTorClientToServer lo_server = lo_client.io_transaction_manager.io_client_to_server;
        // Start must receive the manager before any files are loaded or any identifier is set.
        lo_server.Start(lo_client.io_transaction_manager);
        // With no terminal the client starts blank, as Ativado needs. With one, the merchant,
        // store and terminal are set first and the files saved under them are loaded next.
        if (as_terminal != null) {
            lo_client.setEstabelecimento(as_estabelecimento);
            lo_client.setLoja(as_loja);
            lo_client.setTerminal(as_terminal);
            lo_server.arquivosConfiguracaoCarregar();
        }
        lo_server.ConnectionIdentifierDriverSet("PDV 1.0", "caixa01", new String[] { "00-1A-2B-3C-4D-5E" }, null, as_estabelecimento, as_loja, as_terminal, null);
        return lo_server;
    }

    /**
     * Identification is sent first, then the activation reply is processed. Afterwards the client
     * carries the 000001/0001/001 identifiers that the first test checks.
     */
    private static DalbeTorClientToServer Ativado() throws Throwable {
        DalbeTorClientToServer lo_server = Cliente(null, null, null);
        lo_server.ServicoIdentificarEnviar(15000);
        lo_server.ServicoAtivarProcessar(lo_server.statusUpdateDriver(StatusUpdate.NONE, true));
        return lo_server;
    }

    /**
     * The merchant fields match the identifiers that activation gives the client.
     */
    private static DalbeTorTransacao Venda(long an_sequencial, String as_valor) {
        DalbeTorTransacao lo_transacao = new DalbeTorTransacao(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER, new VeSInteger(an_sequencial));
        lo_transacao.in_valor = new VeSDecimal(as_valor);
        lo_transacao.is_estabelecimento = "000001";
        lo_transacao.is_loja = "0001";
        lo_transacao.is_terminal = "001";
        return lo_transacao;
    }

    @Test
    void identificaAtivaERecarregaATransacaoVoltaAutorizadaOuNegada() throws Throwable {
        DalbeTorClientToServer lo_server = Ativado();
        DalbeTorClient lo_client = lo_server.ManagerGet().io_client;
        assertEquals("000001/0001/001", lo_client.getEstabelecimento() + "/" + lo_client.getLoja() + "/" + lo_client.getTerminal());
        assertTrue(lo_server.isActive());
        assertTrue(new File(lo_client.NomeArquivoConfiguracaoCriar()).isFile());

        // next start of the same terminal: the .conf is read back and no activation is asked
        lo_server = Cliente("000001", "0001", "001");
        // Cliente got its three identifiers here, so the .conf written by Ativado earlier in this
        // test is loaded.
        DalbeTorClientTransactionManager lo_manager = lo_server.ManagerGet();
        assertEquals("001", lo_server.ConfiguracaoDataGet().io_cfg_terminal.is_terminal);
        assertFalse(lo_server.isAtivacaoProcessar());

        DalbeTorTransacao lo_venda = Venda(1, "10.00");
        lo_manager.TransactionSet(lo_venda);
        // configuraTransacao reads the transaction from the manager, so TransactionSet must come
        // first.
        lo_server.configuraTransacao();
        assertEquals(1, lo_server.ConfiguracaoDataGet().io_cfg_parametro.length);
        DalbeTorTransacao lo_resposta = lo_server.TransactionSendReceive(lo_venda);
        assertEquals("00", lo_resposta.is_resposta);
        assertNotNull(lo_resposta.in_nsu);
        assertTrue(lo_resposta.is_comprovante_primeira_via.contains("VALOR: R$ 10,00"));
        assertNotNull(lo_resposta.is_comprovante_segunda_via);
        assertNotNull(lo_resposta.is_comprovante_resumido);
        assertFalse(lo_server.ManagerGet().io_client.LogGet().TransactionResolveGet().getBaixarConf());
        // third leg, send-only: the stand-in must take it and close within the client's 3 s
        lo_resposta.in_perna = new VeSInteger(3L);
        lo_server.TransactionSend(lo_resposta);

        // The test expects 13.13 to be refused with "05", with no NSU and no receipt.
        lo_resposta = lo_server.TransactionSendReceive(Venda(2, "13.13"));
        assertEquals("05", lo_resposta.is_resposta);
        assertNull(lo_resposta.in_nsu);
        assertNull(lo_resposta.is_comprovante_primeira_via);
    }

    @Test
    void terminalDesconhecidoNaoEIdentificado() throws Throwable {
        // This makes terminal 1 no longer match. Because io_settings is shared, the finally block
        // restores "*" for the later tests.
        io_settings.setProperty("terminal.1.host", "outro");
        try {
            assertEquals(30002, assertThrows(DalbeTorClientException.class, () -> Cliente(null, null, null).ServicoIdentificarEnviar(15000)).in_code);
        } finally {
            io_settings.setProperty("terminal.1.host", "*");
        }
    }

    @Test
    void servidorParadoOuLentoDaErroDeConexao() throws Throwable {
        DalbeTorClientToServer lo_server = Ativado();
        io_server.close();
        DalbeTorTransacao lo_venda = Venda(3, "10.00");
        // Besides failing, the call marks the transaction itself with "TO".
        assertEquals(30006, assertThrows(DalbeTorClientException.class, () -> lo_server.TransactionSendReceive(lo_venda)).in_code);
        assertEquals("TO", lo_venda.is_resposta);

        // a server that takes the connection and never answers: the socket read times out
        io_server = new ServerSocket(in_porta, 1, InetAddress.getLoopbackAddress());
        DalbeTorTransacao lo_lenta = Venda(4, "10.00");
        lo_lenta.in_timeout = new VeSInteger(1L);
        long ln_inicio = System.currentTimeMillis();
        assertEquals(30006, assertThrows(DalbeTorClientException.class, () -> lo_server.TransactionSendReceive(lo_lenta)).in_code);
        assertTrue(System.currentTimeMillis() - ln_inicio < 3000);

        // a server that closes the connection inside the reply's header, then inside its body: fails at once
        io_server.close();
        // lo_curta is a final alias the thread can use. It is also assigned to io_server so that
        // Encerrar closes it.
        ServerSocket lo_curta = io_server = new ServerSocket(in_porta, 1, InetAddress.getLoopbackAddress());
        Thread lo_fechar = new Thread(() -> {
            for (String ls_parte : new String[] { "0001", "00000100abc" }) {
                // The first accepted connection gets the first fragment and the second gets the
                // second, matching sequentials 5 and 6 in order.
                try (Socket lo_socket = lo_curta.accept()) {
                    lo_socket.getOutputStream().write(ls_parte.getBytes());
                    lo_socket.shutdownOutput();
                    // Reading until the client closes keeps this side from closing before the
                    // client's request has arrived.
                    lo_socket.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (Exception ex) {
                    // A failure, including accept failing after the socket is closed, just ends
                    // the thread.
                    return;
                }
            }
        });
        lo_fechar.start();
        for (long ln_sequencial = 5; ln_sequencial <= 6; ln_sequencial++) {
            DalbeTorTransacao lo_cortada = Venda(ln_sequencial, "10.00");
            // The timeout of 10 is well above the 3 s bound asserted below, so a pass shows the
            // call failed because the connection was cut, not because a read timed out.
            lo_cortada.in_timeout = new VeSInteger(10L);
            long ln_envio = System.currentTimeMillis();
            assertEquals(30006, assertThrows(DalbeTorClientException.class, () -> lo_server.TransactionSendReceive(lo_cortada)).in_code);
            assertTrue(System.currentTimeMillis() - ln_envio < 3000);
        }
    }

    @Test
    void respostaDeOutroSequencialDaTempoExcedido() throws Throwable {
        DalbeTorClientToServer lo_server = Ativado();
        // The switch is turned on only after activation, so only this sale's reply is rewritten.
        ib_outro_sequencial = true;
        DalbeTorTransacao lo_venda = Venda(7, "10.00");
        // The preemptive 10 s limit bounds the client's wait for a reply whose sequential never
        // matches.
        assertEquals(30001, assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(DalbeTorClientException.class, () -> lo_server.TransactionSendReceive(lo_venda))).in_code);
    }
}
