/*
 * Exercises the client's transaction flows as a merchant's automation would, over a plain socket
 * to the client driver, which talks to the TEF server stub; everything runs in one JVM on loopback
 * ports. Setup loads the shared stub settings, moves the update file and logs into a temporary
 * directory, starts the server, and builds the driver on a free port. Each driver connection is
 * then served on a daemon thread by a reflectively built per-connection instance. Each test opens
 * a Caixa, which sends START, runs requests while answering every prompt from a scripted list, and
 * sends FINISH on close. The settings are static and mutable, so tests that change them restore
 * them.
 */
package dalbetor.client.graphic.transacao;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.Random;

import javax.swing.JPanel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lib.type.VeSDecimal;
import lib.type.VeSInteger;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.VSPagueClientCommandLine;
import dalbetor.client.VSPagueClientMain;
import dalbetor.client.graphic.ClientComponentMovement;
import dalbetor.client.lib.comm.VSPagueClientCommAplicacaoComercial;
import dalbetor.common.ClientMensagem;
import dalbetor.common.DalbeTorClientUtil;
import stub.pinpad.PinpadStub;
import stub.server.TefServerServicos;
import stub.server.TefServerStub;

/**
 * Transactions of the processing window run through the driver service (plain socket) by a merchant-side client,
 * against the TEF server stand-in, all in-process on free loopback ports, headless.
 */
class TransactionJobsTest {

    /**
     * Card number whose last four digits, 1111, appear in masked receipts.
     */
    private static final String CARTAO = "4111111111111111";

    /**
     * Static, so one directory serves the whole class; it also becomes user.dir while the tests
     * run.
     */
    @TempDir
    static Path io_dir;
    private static String is_user_dir;
    /**
     * Holds whether Error.txt existed beforehand, so teardown deletes only a file these tests
     * produced.
     */
    private static boolean ib_erro_existia;
    private static ServerSocket io_server;
    private static ServerSocket io_driver;
    private static Thread io_accept;
    /**
     * The same Properties object the server stub was built from; tests change it to change the
     * server's behaviour between connections, and read it back to see what the server stored.
     */
    private static Properties io_settings;

    @BeforeAll
    static void Iniciar() throws Exception {
        // Headless AWT, so the processing window is built without a display.
        System.setProperty("java.awt.headless", "true");
        final Properties lo_settings = io_settings = new Properties();
        try (Reader lo_reader = new InputStreamReader(Files.newInputStream(Path.of("stubs/server.properties")), StandardCharsets.UTF_8)) {
            lo_settings.load(lo_reader);
        }
        // as the README's stand-in command: update file (written by the update test), logs, user and password
        lo_settings.setProperty("atualizacao.arquivo", io_dir.resolve("update.jar").toString());
        lo_settings.setProperty("log.diretorio", io_dir.resolve("logs").toString());
        lo_settings.setProperty("usuario.nome", "operador");
        lo_settings.setProperty("usuario.senha", "1234");
        // The original user.dir is kept to restore it, and it is also where Error.txt is looked
        // for.
        is_user_dir = System.getProperty("user.dir");
        ib_erro_existia = Files.exists(Path.of(is_user_dir, "Error.txt"));
        System.setProperty("user.dir", io_dir.toString());
        // Socket server stub on a free loopback port; its port goes to the driver after -p.
        io_server = new TefServerStub(new TefServerServicos(lo_settings), "-").SocketIniciar(new InetSocketAddress("127.0.0.1", 0));
        // the driver with the plain-socket argument; its connections are served here as its listen threads would
        final int ln_porta;
        // A free port is found by binding and releasing a socket; the driver then binds the same
        // number, which another process could take in between.
        try (ServerSocket lo_livre = new ServerSocket(0)) {
            ln_porta = lo_livre.getLocalPort();
        }
        final VSPagueClientMain lo_main = new VSPagueClientMain(new VSPagueClientCommandLine(new String[] { "-h", "127.0.0.1", "-p",
                String.valueOf(io_server.getLocalPort()), "-tls" }), ln_porta);
        // The driver's listening socket is read by reflection, so this class accepts its
        // connections instead of the driver's own threads.
        final Field lo_field = VSPagueClientMain.class.getDeclaredField("io_server");
        lo_field.setAccessible(true);
        io_driver = (ServerSocket) lo_field.get(lo_main);
        // The per-connection class is not accessible here, so its Socket constructor is opened by
        // reflection; each instance is run as a Runnable.
        final Constructor<?> lo_instancia = Class.forName("dalbetor.client.VSPagueClientMainInstance").getDeclaredConstructor(Socket.class);
        lo_instancia.setAccessible(true);
        io_accept = new Thread(() -> {
            // Loops until Encerrar closes the socket; accept then throws, the exception is
            // swallowed, and the loop condition ends it.
            while (!io_driver.isClosed()) {
                try {
                    final Thread lo_thread = new Thread((Runnable) lo_instancia.newInstance(io_driver.accept()));
                    // Daemon threads, so a connection still open at the end cannot keep the JVM
                    // alive.
                    lo_thread.setDaemon(true);
                    lo_thread.start();
                } catch (Exception ex) {
                    // closed at the end
                }
            }
        });
        io_accept.start();
    }

    @AfterAll
    static void Encerrar() throws Exception {
        // Closing the driver socket first unblocks accept, so the join, bounded at 5 s, can
        // return.
        io_driver.close();
        io_server.close();
        io_accept.join(5000);
        System.setProperty("user.dir", is_user_dir);
        if (!ib_erro_existia) {
            Files.deleteIfExists(Path.of(is_user_dir, "Error.txt")); // error windows write it in the process directory
        }
    }

    @Test
    void vendaCartaoDigitado() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            // Scripted answers in prompt order: card type, entry method, card number.
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(Venda("10.00"), "Credito", "Digitar", CARTAO);
            assertEquals(VeSInteger.ZERO, lo_resposta.retorno);
            assertEquals("00", lo_resposta.transacao_resposta);
            assertTrue(lo_resposta.transacao_comprovante_1via.contains("CIELO - CARTAO VENDER CREDITO\nCARTAO: ************1111\nVALOR: R$ 10,00"));
        }
    }

    @Test
    void vendaNegadaInformadaComoNegada() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            // With the amount 13.13 the sale is declined with response 05, and return code 9
            // carries the server's message.
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(Venda("13.13"), "Credito", "Digitar", CARTAO);
            assertEquals(new VeSInteger(9L), lo_resposta.retorno);
            assertEquals("05", lo_resposta.transacao_resposta);
            assertEquals("TRANSACAO NAO AUTORIZADA", lo_resposta.mensagem[0]);
        }
    }

    @Test
    void numeroDeCartaoErradoRecusadoPeloCampo() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            // A four-digit number is refused by the card field's own check, so no NSU is ever
            // assigned.
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(Venda("10.00"), "Credito", "Digitar", "1234");
            assertEquals(new VeSInteger(9L), lo_resposta.retorno);
            assertNull(lo_resposta.transacao_nsu);
            assertEquals("N\u00famero do cart\u00e3o inv\u00e1lido.", lo_resposta.mensagem[0]);
        }
    }

    @Test
    void numeroDeCartaoVazioRecusadoPeloCampo() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(Venda("10.00"), "Credito", "Digitar", "");
            assertEquals(new VeSInteger(9L), lo_resposta.retorno);
            assertEquals("N\u00famero do cart\u00e3o inv\u00e1lido.", lo_resposta.mensagem[0]);
        }
    }

    /** A type the terminal's configuration does not hold ends with the datastore's refusal, unsent. */
    @Test
    void tipoForaDaConfiguracaoRecusado() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_CHEQUE_CONSULTAR));
            assertEquals(new VeSInteger(9L), lo_resposta.retorno);
            assertNull(lo_resposta.transacao_nsu);
            assertEquals("Nenhuma configura\u00e7\u00e3o para a transa\u00e7\u00e3o \"Cheque Consultar\"", lo_resposta.mensagem[0]);
        }
    }

    @Test
    void cancelamentoEReimpressaoDaVenda() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_venda = lo_caixa.Executar(Venda("21.00"), "Credito", "Digitar", CARTAO);
            // Reprint and cancel point at the sale through its NSU via Original; the reprint must
            // return the very same receipt text.
            final DalbeTorClientToAutomation lo_reimpressao = lo_caixa.Executar(Original(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR, lo_venda, null));
            assertEquals(lo_venda.transacao_comprovante_1via, lo_reimpressao.transacao_comprovante_1via);
            final DalbeTorClientToAutomation lo_cancelamento = lo_caixa.Executar(Original(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR, lo_venda, "21.00"));
            assertEquals("00", lo_cancelamento.transacao_resposta);
            assertTrue(lo_cancelamento.transacao_comprovante_1via.contains(String.format("NSU ORIGINAL: %06d", lo_venda.transacao_nsu.longValue())));
            // Cancelling the same sale a second time is refused because the original is already
            // cancelled.
            final DalbeTorClientToAutomation lo_outra = lo_caixa.Executar(Original(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR, lo_venda, "21.00"));
            assertEquals("TRANSACAO ORIGINAL CANCELADA", lo_outra.mensagem[0]);
        }
    }

    @Test
    void pendenciaResolvidaEExtrato() throws Exception {
        final DalbeTorClientToAutomation lo_venda;
        try (Caixa lo_caixa = new Caixa()) {
            lo_venda = lo_caixa.Executar(Venda("31.00"), "Credito", "Digitar", CARTAO);
            // Set inside the try, so close skips FINISH and only closes the socket.
            lo_caixa.ib_finalizar = false; // connection drops before FINISH: the sale stays unconfirmed
        }
        try (Caixa lo_caixa = new Caixa()) {
            // A new connection reports the unconfirmed sale as undone, and the general extract
            // lists it as DESFEITA.
            final DalbeTorClientToAutomation lo_pendente = lo_caixa.Executar(Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE));
            assertTrue(lo_pendente.transacao_comprovante_1via.contains(String.format("DESFEITA NSU %06d", lo_venda.transacao_nsu.longValue())));
            final DalbeTorClientToAutomation lo_extrato = lo_caixa.Executar(Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL));
            assertTrue(lo_extrato.transacao_comprovante_1via.contains(String.format("%06d CARTAO VENDER R$ 31,00 DESFEITA", lo_venda.transacao_nsu.longValue())));
        }
    }

    @Test
    void saldoDoCartao() throws Exception {
        final String ls_cartao = "5555666677778884";
        try (Caixa lo_caixa = new Caixa()) {
            // A 100.00 sale on this card comes first; the balance query on the same card
            // afterwards must read R$ 4.900,00.
            lo_caixa.Executar(Venda("100.00"), "Credito", "Digitar", ls_cartao);
            final DalbeTorClientToAutomation lo_saldo = lo_caixa.Executar(Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_SALDO), "Debito", "Digitar", ls_cartao);
            assertEquals("SALDO DISPONIVEL R$ 4.900,00", lo_saldo.mensagem[0]);
        }
    }

    @Test
    void preAutorizacaoSolicitarAdicionarCapturarPesquisar() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_pre = Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_SOLICITAR);
            // A 100.00 pre-authorization plus 50.00 makes 150.00, so capturing 150.01 exceeds it
            // by one cent and is refused, while 150.00 is accepted and then shows as captured.
            lo_pre.transacao_valor = new VeSDecimal("100.00");
            final DalbeTorClientToAutomation lo_solicitada = lo_caixa.Executar(lo_pre, "Credito", "Digitar", CARTAO);
            assertEquals("00", lo_solicitada.transacao_resposta);
            lo_caixa.Executar(Original(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_ADICIONAR, lo_solicitada, "50.00"), "Credito", "Digitar", CARTAO);
            final DalbeTorClientToAutomation lo_acima = lo_caixa.Executar(Original(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR, lo_solicitada, "150.01"));
            assertEquals("VALOR SUPERIOR A PRE-AUTORIZACAO", lo_acima.mensagem[0]);
            final DalbeTorClientToAutomation lo_captura = lo_caixa.Executar(Original(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR, lo_solicitada, "150.00"));
            assertEquals("00", lo_captura.transacao_resposta);
            final DalbeTorClientToAutomation lo_pesquisa = lo_caixa.Executar(Original(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_PESQUISAR, lo_solicitada, null));
            assertEquals("PRE-AUTORIZACAO CAPTURADA R$ 150,00", lo_pesquisa.mensagem[0]);
        }
    }

    @Test
    void confirmacaoDoCartao() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_venda = lo_caixa.Executar(Venda("41.00"), "Credito", "Digitar", CARTAO);
            final DalbeTorClientToAutomation lo_confirmacao = lo_caixa.Executar(Original(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONFIRMAR, lo_venda, null));
            assertEquals("TRANSACAO CONFIRMADA", lo_confirmacao.mensagem[0]);
            // The confirmation refers to the sale by NSU and returns that same NSU.
            assertEquals(lo_venda.transacao_nsu, lo_confirmacao.transacao_nsu);
        }
    }

    /** The update goes to V$PagueClient.NEW in the working directory; refused while the stand-in has no update file. */
    @Test
    void atualizacaoRecebidaERecusadaSemArquivo() throws Exception {
        // 20000 bytes from a fixed seed, so the received copy can be compared byte for byte on
        // every run.
        final byte[] lh_atualizacao = new byte[20000];
        new Random(7).nextBytes(lh_atualizacao);
        Files.write(io_dir.resolve("update.jar"), lh_atualizacao);
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_recebida = lo_caixa.Executar(Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_ATUALIZAR));
            // Success here is return 1 with the message and neither NSU nor receipt.
            assertEquals(Arrays.asList(VeSInteger.ONE, "Atualiza\u00e7\u00e3o recebida", null, null),
                    Arrays.asList(lo_recebida.retorno, lo_recebida.mensagem[0], lo_recebida.transacao_nsu, lo_recebida.transacao_comprovante_1via));
            assertArrayEquals(lh_atualizacao, Files.readAllBytes(Path.of("V$PagueClient.NEW")));
            Files.delete(Path.of("V$PagueClient.NEW"));
            // Once update.jar is removed, the next request finds no update file on the server
            // side.
            Files.delete(io_dir.resolve("update.jar"));
            final DalbeTorClientToAutomation lo_recusada = lo_caixa.Executar(Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_ATUALIZAR));
            assertEquals(Arrays.asList(new VeSInteger(9L), "Atualiza\u00e7\u00e3o indispon\u00edvel. Habilite-a no servidor primeiro."),
                    Arrays.asList(lo_recusada.retorno, lo_recusada.mensagem[0]));
            assertFalse(Files.exists(Path.of("V$PagueClient.NEW")));
        } finally {
            // Cleans both the received file and its temporary name, even when an assertion failed
            // midway.
            Files.deleteIfExists(Path.of("V$PagueClient.NEW"));
            Files.deleteIfExists(Path.of("V$PagueClient.TMP"));
        }
    }

    @Test
    void trocaDeSenhaAceitaComASenhaAtualERecusadaComOutra() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            // Answers: user, current password, new password.
            final DalbeTorClientToAutomation lo_alterada = lo_caixa.Executar(Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_SENHA_ALTERAR), "operador", "1234", "9999");
            // The first recorded prompt must be the user prompt.
            assertEquals(Arrays.asList(VeSInteger.ONE, "SENHA ALTERADA", "transacao_administracao_usuario"),
                    Arrays.asList(lo_alterada.retorno, lo_alterada.mensagem[0], lo_caixa.io_coletas.get(0).automacao_coleta_palavra_chave));
            final DalbeTorClientToAutomation lo_recusada = lo_caixa.Executar(Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_SENHA_ALTERAR), "operador", "1234", "5555");
            // A second change with 1234 fails after the first one set 9999; the shared settings
            // show the server kept 9999.
            assertEquals(Arrays.asList(new VeSInteger(9L), "SENHA INVALIDA", "9999"), Arrays.asList(lo_recusada.retorno, lo_recusada.mensagem[0], io_settings.get("usuario.senha")));
        } finally {
            // Puts the password back for the other tests, since io_settings is shared.
            io_settings.setProperty("usuario.senha", "1234");
        }
    }

    @Test
    void ordemDeServicoDaRedeEscolhida() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            // The single answer Cielo picks the network from the offered options.
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_REDE_CONSULTAR), "Cielo");
            assertEquals(Arrays.asList("Cielo", "Pix"), Arrays.asList(lo_caixa.io_coletas.get(0).automacao_coleta_opcao));
            assertEquals(VeSInteger.ONE, lo_resposta.retorno);
            // The order number varies, so only its digits are matched.
            assertTrue(lo_resposta.mensagem[0].matches("Ordem de servi\u00e7o \\[\\d+\\] ABERTA: MANUTENCAO DA REDE Cielo VERSAO 1"), lo_resposta.mensagem[0]);
            assertNull(lo_resposta.transacao_comprovante_1via);
        }
    }

    /**
     * Card sale request with the amount given as decimal text, e.g. "10.00".
     */
    private static DalbeTorClientToAutomation Venda(String as_valor) {
        final DalbeTorClientToAutomation lo_venda = Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER);
        lo_venda.transacao_valor = new VeSDecimal(as_valor);
        return lo_venda;
    }

    /** Request on an earlier transaction (its NSU), with an amount or none. */
    private static DalbeTorClientToAutomation Original(String as_transacao, DalbeTorClientToAutomation ao_original, String as_valor) {
        final DalbeTorClientToAutomation lo_pedido = Pedido(as_transacao);
        lo_pedido.transacao_nsu = ao_original.transacao_nsu;
        // A null amount stays null, for requests that carry none.
        lo_pedido.transacao_valor = as_valor != null ? new VeSDecimal(as_valor) : null;
        return lo_pedido;
    }

    /**
     * Each request names its transaction as a one-element array.
     */
    private static DalbeTorClientToAutomation Pedido(String as_transacao) {
        final DalbeTorClientToAutomation lo_pedido = new DalbeTorClientToAutomation();
        lo_pedido.transacao = new String[] { as_transacao };
        return lo_pedido;
    }

    @Test
    void parcelasComOpcoesDoFinanciadoEscolhida() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_venda = Venda("300.00");
            lo_venda.transacao_financiado = DalbeTorClientUtil.TRANSACAO_FINANCIADO_CLIENTE;
            // After the card: 3 installments, then "#1" picks the second option of the list (2x),
            // then Ok confirms; the receipt therefore shows 2 installments.
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(lo_venda, "Credito", "Digitar", CARTAO, "3", "#1", "Ok");
            final DalbeTorClientToAutomation lo_lista = lo_caixa.Coleta("transacao_opcao_parcelamento");
            // The last option of the list restarts the simulation.
            assertEquals(Arrays.asList("1x R$ 300,00", "2x R$ 154,49", "3x R$ 104,01", "NOVA SIMULA\u00c7\u00c3O"), Arrays.asList(lo_lista.automacao_coleta_opcao));
            assertEquals(new VeSInteger(2L), lo_resposta.transacao_parcela);
            assertTrue(lo_resposta.transacao_comprovante_1via.contains("PARCELAS: 2\n"));
        }
    }

    @Test
    void crediarioComParcelaEscolhida() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_venda = Venda("300.00");
            lo_venda.transacao_pagamento = DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO;
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(lo_venda, "Credito", "Digitar", CARTAO, "4", "#3", "Ok");
            // The summary prompt is the third from last among the recorded prompts.
            assertEquals("4 PARCELA(S) DE R$ 78,77 TOTAL R$ 315,08", lo_caixa.io_coletas.get(lo_caixa.io_coletas.size() - 3).automacao_coleta_mensagem[0]);
            assertEquals(new VeSInteger(4L), lo_resposta.transacao_parcela);
        }
    }

    @Test
    void opcoesDoFinanciadoVoltarRefazParcelas() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_venda = Venda("300.00");
            lo_venda.transacao_financiado = DalbeTorClientUtil.TRANSACAO_FINANCIADO_CLIENTE;
            // Voltar returns to the installment prompt; 1 and "#0" then choose a single
            // installment.
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(lo_venda, "Credito", "Digitar", CARTAO, "3", "#1", "Voltar", "1", "#0", "Ok");
            assertEquals(VeSInteger.ONE, lo_resposta.transacao_parcela);
        }
    }

    /** The merchant refuses the confirmation of the chosen option (another return code): the sale ends with the refusal, unsent. */
    @Test
    void confirmacaoDaOpcaoRecusadaPelaAutomacao() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_venda = Venda("300.00");
            lo_venda.transacao_financiado = DalbeTorClientUtil.TRANSACAO_FINANCIADO_CLIENTE;
            // "!Ok" answers the confirmation with return 9, which ends the sale before it is sent.
            final DalbeTorClientToAutomation lo_parcelamento = lo_caixa.Executar(lo_venda, "Credito", "Digitar", CARTAO, "3", "#1", "!Ok");
            // The same request object is reused: clearing the financing type and setting crediário
            // switches it to the other flow.
            lo_venda.transacao_financiado = null;
            lo_venda.transacao_pagamento = DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO;
            final DalbeTorClientToAutomation lo_crediario = lo_caixa.Executar(lo_venda, "Credito", "Digitar", CARTAO, "4", "#3", "!Ok");
            for (DalbeTorClientToAutomation lo_resposta : Arrays.asList(lo_parcelamento, lo_crediario)) {
                assertEquals(Arrays.asList(new VeSInteger(9L), null), Arrays.asList(lo_resposta.retorno, lo_resposta.transacao_nsu));
                assertTrue(lo_resposta.mensagem[0].endsWith("recusada pela automa\u00e7\u00e3o (retorno 9)"), lo_resposta.mensagem[0]);
            }
        }
    }

    /** Removing a field whose first title is null and second is not takes the field and that title only. */
    @Test
    void campoComPrimeiroTituloNuloRemovido() {
        // Null layout, so components stay exactly where ComponentAdd puts them.
        final JPanel lo_painel = new JPanel(null);
        final ClientComponentMovement lo_movement = new ClientComponentMovement(false);
        lo_movement.ComponentAdd(lo_painel, new DalbeTorCampoTransacaoValor(), 305, -1, new String[] { "Valor" }, new int[] { 8 });
        final List<Component> lo_antes = Arrays.asList(lo_painel.getComponents());
        lo_movement.ComponentAdd(lo_painel, new DalbeTorCampoTransacaoNsu(), 305, -1, new String[] { null, "NSU" }, new int[] { 8, 11 });
        assertTrue(lo_movement.ComponentRemove(lo_painel));
        // After removing the second field, the panel must hold exactly the components it had
        // before that field was added.
        assertEquals(lo_antes, Arrays.asList(lo_painel.getComponents()));
    }

    @Test
    void crediarioCancelarENovaSimulacao() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_venda = Venda("300.00");
            lo_venda.transacao_pagamento = DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO;
            // Cancelar and then Sim start a new simulation, in which 2 and "#1" choose again.
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(lo_venda, "Credito", "Digitar", CARTAO, "4", "#3", "Cancelar", "Sim", "2", "#1", "Ok");
            assertEquals(new VeSInteger(2L), lo_resposta.transacao_parcela);
        }
    }

    @Test
    void pagamentoDigitalPagoNaTerceiraConsulta() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_pedido = Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR);
            lo_pedido.transacao_valor = new VeSDecimal("25.00");
            // No scripted answers: every prompt that asks for something gets the default, the
            // first option or empty text.
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(lo_pedido);
            final String ls_pix = lo_caixa.io_coletas.get(0).transacao_codigo_barras; // the PIX code for the merchant to show
            assertTrue(ls_pix.startsWith("000201") && ls_pix.contains("540525.00"), ls_pix);
            assertEquals("PAGAMENTO RECEBIDO NA CONSULTA 3", lo_resposta.mensagem[0]);
            assertEquals(DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR, lo_resposta.transacao[0]);
            assertEquals(VeSInteger.ZERO, lo_resposta.retorno);
            assertTrue(lo_resposta.transacao_comprovante_1via.contains("PIX - DIGITAL PAGAR\nVALOR: R$ 25,00"));
        }
    }

    @Test
    void consultaVinculadaDoCartaoDoBinConfigurado() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            final DalbeTorClientToAutomation lo_venda = Venda("300.00");
            // Product consulta-parcelas with 3 installments; on this card a linked query runs,
            // shown as the fourth recorded prompt, and its condition line goes into the receipt.
            lo_venda.transacao_produto = new String[] { DalbeTorClientUtil.TRANSACAO_PRODUTO_TIPO_CONSULTA_PARCELAS };
            lo_venda.transacao_parcela = new VeSInteger(3L);
            final DalbeTorClientToAutomation lo_financiado = lo_caixa.Executar(lo_venda, "Credito", "Digitar", "6011111111111117");
            assertEquals("CONSULTANDO CARTAO CONSULTAR FINANCIADO", lo_caixa.io_coletas.get(3).automacao_coleta_mensagem[0]);
            assertTrue(lo_financiado.transacao_comprovante_1via.contains("PARCELAS: 3\nCONDICAO: 3 PARCELA(S) DE R$ 104,01 TOTAL R$ 312,03\n"));
            assertEquals(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER, lo_financiado.transacao[0]);
            // another product and no payment form: address query
            lo_venda.transacao_produto = new String[] { "Endereco" };
            final DalbeTorClientToAutomation lo_endereco = lo_caixa.Executar(lo_venda, "Credito", "Digitar", "6011111111111117");
            assertTrue(lo_endereco.transacao_comprovante_1via.contains("ENDERECO: Rua das Flores, 100 Loja 1\n"), lo_endereco.toString());
        }
    }

    @Test
    void conversaoParaAMoedaDoPortadorAceita() throws Exception {
        try (Caixa lo_caixa = new Caixa()) {
            // "Sim" accepts paying in the cardholder's currency.
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(Venda("25.00"), "Debito", "Digitar", "4012888888881881", "Sim");
            assertEquals("PAGAR EM MOEDA 840\nVALOR 4.76?", lo_caixa.io_coletas.get(4).automacao_coleta_mensagem[0]);
            // The response amount is in the converted currency, while the receipt keeps the
            // original 25,00 and adds the converted value.
            assertEquals(new VeSDecimal("4.76"), lo_resposta.transacao_valor);
            assertTrue(lo_resposta.transacao_comprovante_1via.contains("VALOR: R$ 25,00\nVALOR NA MOEDA 840: 4,76\n"));
        }
    }

    /** The pinpad's cancel key while the stand-in holds the payment query: the merchant gets the failure, the payment is undone. */
    @Test
    void pagamentoDigitalCanceladoNaTeclaDoPinpad() throws Exception {
        // Atender is not accessible here, so it is invoked by reflection on a server that takes a
        // single connection.
        final Method lo_atender = PinpadStub.class.getDeclaredMethod("Atender", Socket.class);
        lo_atender.setAccessible(true);
        final PinpadStub lo_pinpad = new PinpadStub(new String[] { "cancelar=tecla" });
        try (ServerSocket lo_servidor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Thread lo_thread = new Thread(() -> {
                try (Socket lo_socket = lo_servidor.accept()) {
                    lo_atender.invoke(lo_pinpad, lo_socket);
                } catch (Exception ex) {
                    // connection ended
                }
            });
            lo_thread.start();
            // another terminal, whose configuration the client takes at its first activation, with the pinpad
            final DalbeTorClientToAutomation lo_resposta = DigitalNaoPago("002", "26.00", "terminal.2.estabelecimento", "000001", "terminal.2.loja", "0001",
                    "terminal.2.terminal", "002", "terminal.2.pinpad", "<is_host>127.0.0.1</is_host><in_port>" + lo_servidor.getLocalPort() + "</in_port>");
            // Waits at most 5 s for the pinpad thread to end.
            lo_thread.join(5000);
            assertEquals("078", lo_resposta.transacao_resposta); // interrupted query: undo (DAC), no message
            assertNull(lo_resposta.mensagem);
        }
    }

    /** No payment within the time the approval gives (digital.timeout): the negative third leg undoes it. */
    @Test
    void pagamentoDigitalSemPagamentoNoTempo() throws Exception {
        // digital.timeout 1 against queries held 2 s, so the time runs out before any payment.
        final DalbeTorClientToAutomation lo_resposta = DigitalNaoPago("001", "27.00", "digital.timeout", "1");
        assertEquals("TO", lo_resposta.transacao_resposta);
        assertEquals(ClientMensagem.tempoExcedidoRespostaTransacao.mensagem(), lo_resposta.mensagem[0]);
    }

    /** A digital payment whose queries the stand-in holds 2 s, with these settings (key, value...); failed (9) and undone in the extract. */
    private static DalbeTorClientToAutomation DigitalNaoPago(String as_terminal, String as_valor, String... aa_ajustes) throws IOException {
        // clone copies the entries into a new table, so finally can restore the settings exactly.
        final Properties lo_antes = (Properties) io_settings.clone();
        io_settings.setProperty("digital.espera", "2");
        // The adjustments come in pairs, key at an even index and value after it.
        for (int i = 0; i < aa_ajustes.length; i += 2) {
            io_settings.setProperty(aa_ajustes[i], aa_ajustes[i + 1]);
        }
        try (Caixa lo_caixa = new Caixa(as_terminal)) {
            final DalbeTorClientToAutomation lo_pedido = Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR);
            lo_pedido.transacao_valor = new VeSDecimal(as_valor);
            final DalbeTorClientToAutomation lo_resposta = lo_caixa.Executar(lo_pedido);
            assertEquals(new VeSInteger(9L), lo_resposta.retorno);
            final DalbeTorClientToAutomation lo_extrato = lo_caixa.Executar(Pedido(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL));
            // The amount is written with a decimal comma, e.g. 26.00 as 26,00, and the NSU
            // zero-padded to six digits.
            assertTrue(lo_extrato.transacao_comprovante_1via.contains(String.format("%06d DIGITAL PAGAR R$ %s DESFEITA", lo_resposta.transacao_nsu.longValue(),
                    as_valor.replace('.', ','))), lo_extrato.transacao_comprovante_1via);
            return lo_resposta;
        } finally {
            // clear and putAll keep the very Properties instance the server holds, instead of
            // swapping in a new one.
            io_settings.clear();
            io_settings.putAll(lo_antes);
        }
    }

    /**
     * Merchant side of one connection: START on opening, FINISH on closing; prompts answered in order, else the first option;
     * an answer that starts with "!" goes with return code 9 (the merchant refuses the prompt).
     */
    private static final class Caixa implements AutoCloseable {
        private final Socket io_socket;
        /**
         * Bytes of the message being read; reset after each one, so multibyte UTF-8 is decoded
         * whole.
         */
        private final ByteArrayOutputStream io_pendente = new ByteArrayOutputStream();
        /**
         * Every non-final message received, across all requests on this connection.
         */
        private final List<DalbeTorClientToAutomation> io_coletas = new ArrayList<>();
        /**
         * Incremented before each request, so START is 1.
         */
        private long in_sequencial;
        private boolean ib_finalizar = true;

        Caixa() throws IOException {
            this("001");
        }

        Caixa(String as_terminal) throws IOException {
            // A 20 s read timeout makes a stalled exchange fail instead of hanging the test.
            io_socket = new Socket("127.0.0.1", io_driver.getLocalPort());
            io_socket.setSoTimeout(20000);
            final DalbeTorClientToAutomation lo_iniciar = new DalbeTorClientToAutomation();
            lo_iniciar.aplicacao = "TransactionJobsTest";
            lo_iniciar.versao = "1.0";
            lo_iniciar.computador_nome = "caixa01";
            lo_iniciar.computador_endereco = "00-1A-2B-3C-4D-5E";
            lo_iniciar.estabelecimento = "000001";
            lo_iniciar.loja = "0001";
            lo_iniciar.terminal = as_terminal;
            // START must succeed with return 1, or construction fails and the socket is left open.
            assertEquals(VeSInteger.ONE, Processar("iniciar", lo_iniciar).retorno);
        }

        DalbeTorClientToAutomation Executar(DalbeTorClientToAutomation ao_pedido, String... aa_respostas) throws IOException {
            return Processar("executar", ao_pedido, aa_respostas);
        }

        /** The last prompt with this keyword. */
        DalbeTorClientToAutomation Coleta(String as_palavra_chave) {
            DalbeTorClientToAutomation lo_coleta = null;
            for (DalbeTorClientToAutomation lo_mensagem : io_coletas) {
                lo_coleta = as_palavra_chave.equals(lo_mensagem.automacao_coleta_palavra_chave) ? lo_mensagem : lo_coleta;
            }
            return lo_coleta;
        }

        /**
         * Sends the request, then reads messages until one carries retorno, which is the reply;
         * every earlier message is recorded, and one with a prompt type or options is answered
         * with the next scripted answer.
         */
        private DalbeTorClientToAutomation Processar(String as_servico, DalbeTorClientToAutomation ao_pedido, String... aa_respostas) throws IOException {
            final Deque<String> lo_respostas = new ArrayDeque<>(Arrays.asList(aa_respostas));
            ao_pedido.servico = as_servico;
            ao_pedido.sequencial = new VeSInteger(++in_sequencial);
            Enviar(ao_pedido);
            while (true) {
                final DalbeTorClientToAutomation lo_mensagem = Receber();
                if (lo_mensagem.retorno != null) {
                    return lo_mensagem;
                }
                io_coletas.add(lo_mensagem);
                if (lo_mensagem.automacao_coleta_tipo != null || lo_mensagem.automacao_coleta_opcao != null) {
                    final DalbeTorClientToAutomation lo_resposta = new DalbeTorClientToAutomation();
                    lo_resposta.automacao_coleta_sequencial = lo_mensagem.automacao_coleta_sequencial;
                    // When the script runs out, an option list gets "#0" and any other prompt gets
                    // empty text.
                    final String ls_resposta = !lo_respostas.isEmpty() ? lo_respostas.poll() : lo_mensagem.automacao_coleta_opcao != null ? "#0" : "";
                    // A "!" answer returns 9; any other answer echoes the prompt's own return
                    // field.
                    lo_resposta.automacao_coleta_retorno = ls_resposta.startsWith("!") ? new VeSInteger(9L) : lo_mensagem.automacao_coleta_retorno;
                    // "#n" sends option n by index; other answers, including "!Ok", are sent as
                    // their literal text.
                    lo_resposta.automacao_coleta_informacao = ls_resposta.startsWith("#") ? lo_mensagem.automacao_coleta_opcao[Integer.parseInt(ls_resposta.substring(1))]
                            : ls_resposta;
                    Enviar(lo_resposta);
                }
            }
        }

        private void Enviar(DalbeTorClientToAutomation ao_mensagem) throws IOException {
            final OutputStream lo_saida = io_socket.getOutputStream();
            lo_saida.write(ao_mensagem.toString().getBytes(StandardCharsets.UTF_8));
            // The end marker byte closes each message; the text before it is UTF-8.
            lo_saida.write(VSPagueClientCommAplicacaoComercial.MESSAGE_END);
            lo_saida.flush();
        }

        private DalbeTorClientToAutomation Receber() throws IOException {
            final InputStream lo_entrada = io_socket.getInputStream();
            int ln_byte;
            // Reads byte by byte up to the end marker; end of stream before it throws instead of
            // returning a partial message.
            while ((ln_byte = lo_entrada.read()) != VSPagueClientCommAplicacaoComercial.MESSAGE_END) {
                if (ln_byte < 0) {
                    throw new IOException("conexao encerrada pelo client");
                }
                io_pendente.write(ln_byte);
            }
            final String ls_texto = io_pendente.toString(StandardCharsets.UTF_8);
            io_pendente.reset();
            return new DalbeTorClientToAutomation(ls_texto);
        }

        @Override
        public void close() throws IOException {
            try {
                // The finally closes the socket even when FINISH fails.
                if (ib_finalizar) {
                    Processar("finalizar", new DalbeTorClientToAutomation());
                }
            } finally {
                io_socket.close();
            }
        }
    }
}
