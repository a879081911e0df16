/*
 * Integration tests that run the client's server-facing services against an in-process server stub
 * listening on a loopback socket. One-time setup redirects the stub's update file and log
 * directory into a temp dir, then starts the stub. It then builds the client from command-line
 * arguments and identifies and activates its connection. Every test shares that static client,
 * connection and stub, so any server state a test changes, such as a password, carries into the
 * tests that follow. Files the run leaves in the working directory are deleted afterwards by
 * comparing against a snapshot taken first.
 */
package dalbetor.client.interaction;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.type.VeSDecimal;
import lib.type.VeSInteger;
import stub.server.TefServerServicos;
import stub.server.TefServerStub;

import dalbetor.client.VSPagueClientCommandLine;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.VSPagueClient;
import dalbetor.client.graphic.transacao.lote.DalbeTorWindowLoteColetar;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.structure.DalbeTorOSConsult;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorTransactionConsult;
import dalbetor.structure.DalbeTorUpdate;
import dalbetor.structure.VSPagueFileLogGet;

/**
 * Update, log upload, employee and query services of the client against the server stand-in, with the client built
 * in driver mode (socket) as the driver service builds it, identified and activated. The client works in the working
 * directory; what it writes there is removed at the end.
 */
class DalbeTorClientToServerServicesTest {

    /**
     * Static so the same directory serves every test; it holds update.jar, the optional
     * update.jar.md5 and the logs directory the stub writes to.
     */
    @TempDir
    static Path io_dir;
    private static ServerSocket io_server;
    /**
     * Names of the working-directory entries that existed before the run; cleanup deletes only
     * entries missing from this set.
     */
    private static final Set<String> io_existentes = new HashSet<>();
    private static DalbeTorClient io_client;
    private static DalbeTorClientToServer io_cts;
    /**
     * Seeded with 7, so the 40000 update bytes are the same on every run; downloads are checked
     * against them byte for byte.
     */
    private static byte[] ih_atualizacao;

    @BeforeAll
    static void iniciar() throws Throwable {
        // Taken before anything is written, so files the client or the tests create later are all
        // absent from the snapshot.
        io_existentes.addAll(Arrays.asList(new File(".").list()));
        ih_atualizacao = new byte[40000];
        new Random(7).nextBytes(ih_atualizacao);
        Files.write(io_dir.resolve("update.jar"), ih_atualizacao);
        Properties lo_settings = new Properties();
        // A relative path, resolved against the working directory, so the tests expect to run from
        // the project root.
        try (Reader lo_reader = new InputStreamReader(new FileInputStream("stubs/server.properties"), StandardCharsets.UTF_8)) {
            lo_settings.load(lo_reader);
        }
        // These overrides make the stub serve the random update and store uploaded logs inside the
        // temp dir instead of the configured places.
        lo_settings.setProperty("atualizacao.arquivo", io_dir.resolve("update.jar").toString());
        lo_settings.setProperty("log.diretorio", io_dir.resolve("logs").toString());
        // The credentials the authentication and password-change tests depend on.
        lo_settings.setProperty("usuario.nome", "operador");
        lo_settings.setProperty("usuario.senha", "1234");
        // Port 0 lets the system choose a free port; the real one is read back with getLocalPort
        // for the client's "-p" argument.
        io_server = new TefServerStub(new TefServerServicos(lo_settings), "-")
                .SocketIniciar(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));

        VSPagueClientCommandLine lo_command = new VSPagueClientCommandLine(
                new String[] { "-h", "127.0.0.1", "-p", String.valueOf(io_server.getLocalPort()), "-elt", "x" });
        io_client = new VSPagueClient(null, "V$PagueClient", lo_command.ArgumentsGet(), lo_command, VSPagueClientToServerMain.class).AplicacaoInstanciar();
        // Tests call the services on this object directly rather than through the client's user
        // interface.
        io_cts = io_client.io_transaction_manager.io_client_to_server;
        // Driver identity with a single MAC address; the remaining optional fields are passed as
        // null. Identification is sent before activation.
        io_cts.ConnectionIdentifierDriverSet("PDV 1.0", "caixa", new String[] { "00-11-22-33-44-55" }, null, null, null, null, null);
        io_cts.ServicoIdentificarEnviar(10000);
        io_cts.ServicoAtivarProcessar(io_cts.statusUpdateDriver(StatusUpdate.NONE, true));
    }

    @AfterAll
    static void encerrar() throws Exception {
        io_server.close();
        // Only top-level entries are compared, for example V$PagueClient.TMP and the
        // servicos-teste log files written by the tests.
        for (File lo_file : new File(".").listFiles()) {
            if (!io_existentes.contains(lo_file.getName())) {
                Files.delete(lo_file.toPath());
            }
        }
    }

    @Test
    void atualizacaoBaixadaEmPartesViraNewQuandoMd5ConfereEFalhaQuandoNaoConfere() throws Exception {
        // No update.jar.md5 exists yet, so the download is expected to end as V$PagueClient.NEW
        // holding exactly the served bytes.
        io_cts.Update();
        AtualizacaoEsperar();
        assertArrayEquals(ih_atualizacao, Files.readAllBytes(Paths.get("V$PagueClient.NEW")));

        // Removed so the assertFalse below reflects only the second download.
        Files.delete(Paths.get("V$PagueClient.NEW"));
        // A checksum the random content is not expected to match; the data should then stay in
        // V$PagueClient.TMP and no .NEW should appear. The finally block removes the checksum so
        // no other download sees it.
        Files.writeString(io_dir.resolve("update.jar.md5"), "00112233445566778899aabbccddeeff");
        try {
            io_cts.Update();
            AtualizacaoEsperar();
        } finally {
            Files.delete(io_dir.resolve("update.jar.md5"));
        }
        assertFalse(Files.exists(Paths.get("V$PagueClient.NEW")));
        assertArrayEquals(ih_atualizacao, Files.readAllBytes(Paths.get("V$PagueClient.TMP")));
    }

    @Test
    void logPedidoEnviado() throws Exception {
        Files.writeString(Paths.get("servicos-teste-a.log"), "linha do log pedido\n");
        Files.writeString(Paths.get("servicos-teste-b.log"), "outro log\n");
        // Only file "a" is requested; the assertion that the logs directory holds exactly one file
        // shows that "b" was not sent.
        io_cts.LogGet(new VSPagueFileLogGet(null, "servicos-teste-a.log", new String[] { "caixa" }), new DalbeTorUpdate());
        assertEquals(List.of("servicos-teste-a.log"), Arrays.asList(io_dir.resolve("logs").toFile().list()));
        assertEquals("linha do log pedido\n", Files.readString(io_dir.resolve("logs").resolve("servicos-teste-a.log")));
    }

    @Test
    void autenticacaoAceitaUsuarioESenhaDoServidorERecusaOutraSenha() throws Exception {
        assertTrue(io_cts.EmployeeAuthentication("operador", "1234"));
        assertFalse(io_cts.EmployeeAuthentication("operador", "4321"));
    }

    @Test
    void trocaDeSenhaValeNaAutenticacaoSeguinte() throws Exception {
        // The reply is the user, the result code "00" and the message.
        assertEquals(List.of("operador", "00", "SENHA ALTERADA"), io_cts.PasswordChange(new ArrayList<>(List.of("operador", "1234", "9999"))));
        try {
            assertTrue(io_cts.EmployeeAuthentication("operador", "9999"));
            // After the change the old password is refused, with code "55" at index 1 of the
            // reply.
            assertEquals("55", io_cts.PasswordChange(new ArrayList<>(List.of("operador", "1234", "5555"))).get(1));
        } finally {
            // Restores "1234" even if an assertion fails, because the other tests share this
            // server and still authenticate with it.
            io_cts.PasswordChange(new ArrayList<>(List.of("operador", "9999", "1234")));
        }
    }

    @Test
    void ordemDeManutencaoDaRedeConsultadaPorTerminalEPorNumero() throws Exception {
        DalbeTorTransacao lo_transacao = new DalbeTorTransacao(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_REDE_CONSULTAR);
        lo_transacao.is_rede = "Cielo";
        lo_transacao.is_rede_versao = "1";
        // The query takes no transaction argument; network and version are placed in the client's
        // datastore before it is called.
        io_client.io_transaction_manager.io_datastore.Reset(lo_transacao);
        DalbeTorOSConsult lo_ordem = io_cts.ManutencaoRedeConsultar(null);
        assertEquals(Arrays.asList("000001", "0001", "001", "Cielo", "ABERTA"),
                Arrays.asList(lo_ordem.is_estabelecimento, lo_ordem.is_loja, lo_ordem.is_terminal, lo_ordem.is_rede, lo_ordem.is_situacao));
        // Looking the order up by its sequence number must return the same description as the
        // lookup by terminal.
        assertEquals(lo_ordem.is_descricao, io_cts.ManutencaoRedeConsultar(lo_ordem.in_sequencial).is_descricao);
    }

    @Test
    void consultaDeTransacaoDizSeORamoTemOTipo() throws Exception {
        io_client.io_transaction_manager.io_datastore.Reset(new DalbeTorTransacao(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER));
        DalbeTorTransactionConsult lo_consulta = io_cts.TransacaoConsultar(null);
        assertEquals(Arrays.asList("000001", DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER), Arrays.asList(lo_consulta.is_estabelecimento, lo_consulta.is_tipo_transacao));
        io_client.io_transaction_manager.io_datastore.Reset(new DalbeTorTransacao(DalbeTorClientUtil.TRANSACAO_TIPO_CHEQUE_GARANTIR));
        // The cheque guarantee type is expected not to belong to the establishment's branch, so no
        // type comes back.
        assertNull(io_cts.TransacaoConsultar(null).is_tipo_transacao);
    }

    @Test
    void pendenciaResolvidaSoDepoisDaConfirmacao() throws Exception {
        DalbeTorTransacao lo_venda = io_cts.TransactionSendReceive(Transacao(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER, 11, "10.00"));
        Object[] lo_dados = { "000001", "0001", "001", lo_venda.in_nsu };
        // Before confirmation the sale, identified by establishment, store, terminal and NSU,
        // counts as unresolved.
        assertFalse(io_cts.TransacaoPendenteConsultar(lo_dados));
        DalbeTorTransacao lo_confirmar = Transacao(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONFIRMAR, 12, null);
        // Reusing the sale's NSU is what ties the confirmation to that sale.
        lo_confirmar.in_nsu = lo_venda.in_nsu;
        assertEquals("00", io_cts.TransactionSendReceive(lo_confirmar).is_resposta);
        assertTrue(io_cts.TransacaoPendenteConsultar(lo_dados));
    }

    @Test
    void loteRecusaItemComErroDeColetaEFechaComAContagem() throws Exception {
        DalbeTorTransacao lo_item = Transacao(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER, 21, "15.00");
        // Marking the original type as batch processing makes the sale an item of a batch rather
        // than a standalone sale.
        lo_item.is_tipo_original = DalbeTorClientUtil.TRANSACAO_TIPO_LOTE_PROCESSAR;
        // The collection window's static calls record a collection error for this item before it
        // is sent; the reply reports it as code "06".
        DalbeTorWindowLoteColetar.Iniciar(lo_item);
        DalbeTorWindowLoteColetar.ExcecaoSet("CARTAO NAO LIDO");
        DalbeTorWindowLoteColetar.Finalizar();
        DalbeTorTransacao lo_resposta = io_cts.TransactionSendReceive(lo_item);
        assertEquals(Arrays.asList("06", "ERRO NA COLETA: CARTAO NAO LIDO"), Arrays.asList(lo_resposta.is_resposta, lo_resposta.is_resposta_mensagem));

        DalbeTorTransacao lo_bom = Transacao(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER, 22, "15.00");
        lo_bom.is_tipo_original = DalbeTorClientUtil.TRANSACAO_TIPO_LOTE_PROCESSAR;
        assertEquals("00", io_cts.TransactionSendReceive(lo_bom).is_resposta);
        // Closing the batch counts both items sent with sequences 21 and 22, one of them failed;
        // each transaction uses its own sequence number.
        assertEquals("LOTE PROCESSADO: 2 TRANSACAO(OES), 1 COM ERRO",
                io_cts.TransactionSendReceive(Transacao(DalbeTorClientUtil.TRANSACAO_TIPO_LOTE_PROCESSAR, 23, null)).is_resposta_mensagem);
    }

    /**
     * Fills in the establishment, store and terminal the client was identified with; a null amount
     * leaves in_valor unset, as for confirmation and batch close.
     */
    private static DalbeTorTransacao Transacao(String as_tipo, long an_sequencial, String as_valor) {
        DalbeTorTransacao lo_transacao = new DalbeTorTransacao(as_tipo, new VeSInteger(an_sequencial));
        lo_transacao.is_estabelecimento = io_client.getEstabelecimento();
        lo_transacao.is_loja = io_client.getLoja();
        lo_transacao.is_terminal = io_client.getTerminal();
        lo_transacao.in_valor = as_valor == null ? null : new VeSDecimal(as_valor);
        return lo_transacao;
    }

    /** The download runs in the client's own thread. */
    private static void AtualizacaoEsperar() throws InterruptedException {
        // Finds the thread by name. If it has already ended, or has not started yet, nothing
        // matches and the method returns at once. Each join waits at most 10000 ms.
        for (Thread lo_thread : Thread.getAllStackTraces().keySet()) {
            if ("Update Process".equals(lo_thread.getName())) {
                lo_thread.join(10000);
            }
        }
    }
}
