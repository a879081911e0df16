/*
 * Tests the card read of a sale through the pinpad that the driver client builds from a terminal
 * configuration produced by TefServerServicos. Each test first starts a PinpadStub on a loopback
 * port with card settings as its arguments. ClientIniciar then builds the client, activates it
 * with settings that point terminal 1's pinpad at that port, sets a 10.00 card sale and asks the
 * transaction manager to start the pinpad. The tests call PP_GetCard or PP_GoOnChip directly and
 * check the card fields left on the pinpad and on the transaction. Encerrar releases the pinpad,
 * closes the listener and joins the serving thread.
 */
package dalbetor.client.device;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import lib.comm.structure.VeSCommServiceExecuting;
import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

import dalbetor.client.VSPagueClientCommandLine;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.VSPagueClient;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.interaction.VSPagueClientToServerMain;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.structure.DalbeTorActivate;
import dalbetor.structure.DalbeTorParametroInfo;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.VSPagueConfiguracaoClient;
import stub.pinpad.PinpadStub;
import stub.server.TefServerServicos;

/**
 * Card read of a sale through the pinpad the client creates from its terminal configuration (the server
 * stand-in's settings naming the link), against the pinpad stand-in served in-process on a free loopback port.
 */
class VSPaguePinpadAbecsTest {

    /**
     * Listener for the pinpad stub; closed in Encerrar, or early in semPinpad so the client finds
     * no pinpad.
     */
    private ServerSocket io_servidor;
    /**
     * Thread that serves the single pinpad connection.
     */
    private Thread io_pinpad;
    /**
     * Client under test, kept so Encerrar can release its pinpad.
     */
    private DalbeTorClient io_client;

    /** Pinpad stand-in with the given settings, serving the one connection the client opens. */
    private int PinpadIniciar(String... as_argumentos) throws Exception {
        // A free loopback port with a backlog of 1; its number is returned to the caller.
        io_servidor = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final PinpadStub lo_stub = new PinpadStub(as_argumentos);
        io_pinpad = new Thread(() -> {
            // Only one accept, so the thread ends once that session ends, and each test gets
            // exactly one pinpad connection.
            try (Socket lo_socket = io_servidor.accept()) {
                lo_stub.Atender(lo_socket);
            } catch (Exception ex) {
                // client gone: the session ends
            }
        }, "pinpad-stub");
        io_pinpad.start();
        return io_servidor.getLocalPort();
    }

    /** Driver client with the configuration of the server stand-in and a sale of 10.00 in progress; its pinpad, if any. */
    private DalbeTorPinpad ClientIniciar(int an_porta) throws Throwable {
        // Activation below comes from calling TefServerServicos directly, not through the -h/-p
        // server.
        final String[] ls_argumentos = {"-h", "127.0.0.1", "-p", "1", "-elt"};
        // AplicacaoInstanciar gives the DalbeTorClient whose transaction manager and pinpad the
        // tests use.
        io_client = new VSPagueClient(null, "V$PagueClient", ls_argumentos, new VSPagueClientCommandLine(ls_argumentos), VSPagueClientToServerMain.class).AplicacaoInstanciar();
        final Properties lo_settings = new Properties();
        // A relative path, so the tests must run from a directory that contains stubs/.
        try (InputStream lo_entrada = new FileInputStream("stubs/server.properties")) {
            lo_settings.load(lo_entrada);
        }
        lo_settings.setProperty("terminal.1.pinpad", "<is_host>127.0.0.1</is_host><in_port>" + an_porta + "</in_port>");
        // Runs the activation service in-process for computer caixa01 and terminal
        // 000001/0001/001; its io_cfg_data carries the terminal configuration, including the
        // pinpad link set above.
        final DalbeTorActivate lo_activate = (DalbeTorActivate) new TefServerServicos(lo_settings).Executar(new VeSCommServiceExecuting(null, "caixa01", "00-1A-2B-3C-4D-5E",
                DalbeTorClientUtil.SERVICE_ACTIVE, new DalbeTorParametroInfo(true, "caixa01", new String[]{"00-1A-2B-3C-4D-5E"}, null, "000001", "0001", "001", null, "1.0.0", null)));
        final DalbeTorClientTransactionManager lo_manager = io_client.io_transaction_manager;
        final DalbeTorTransacao lo_transacao = new DalbeTorTransacao(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER);
        lo_transacao.in_valor = new VeSDecimal("10.00");
        // The transaction and the configuration are both in place before PinpadIniciar, which
        // builds the pinpad from that configuration.
        lo_manager.TransactionSet(lo_transacao);
        lo_manager.configureTransactionDataStore(new VSPagueConfiguracaoClient(lo_activate.io_cfg_data));
        lo_manager.PinpadIniciar();
        // null when no pinpad could be created, as semPinpad expects.
        return io_client.PinpadGet();
    }

    @AfterEach
    void Encerrar() throws Exception {
        // Releases the pinpad only if one was created, so tests without a pinpad skip that step.
        if (io_client != null && io_client.PinpadGet() != null) io_client.PinpadConfiguracaoLimpar();
        if (io_servidor != null) io_servidor.close();
        // Bounded join: closing the listener ends a pending accept, and a closed client connection
        // ends an active session.
        if (io_pinpad != null) io_pinpad.join(5000);
    }

    @Test
    void chipComSenha() throws Throwable {
        final DalbeTorPinpad lo_pinpad = ClientIniciar(PinpadIniciar("cartao=chip", "senha=1234", "numero=5555666677778884"));
        assertInstanceOf(VSPaguePinpadAbecs.class, lo_pinpad);
        final DalbeTorTransacao lo_transacao = io_client.io_transaction_manager.TransactionGet();

        // Besides the 10.00 amount, the arguments are null; the chip read sets the card type on
        // the pinpad and the card number, entry mode, AID and network on the transaction.
        lo_pinpad.PP_GetCard(null, lo_transacao.in_valor, null);
        assertEquals(VeSPinpadCompartilhado.CARTAO_TIPO_EMV, lo_pinpad.in_cartao_tipo);
        assertEquals("5555666677778884", lo_transacao.TransacaoCartaoGet().is_cartao_numero);
        assertEquals("Chip", lo_transacao.TransacaoCartaoGet().is_entrada);
        assertEquals("A0000000031010", lo_transacao.TransacaoCartaoGet().is_aid);
        assertEquals("Cielo", lo_transacao.is_rede);

        // PIN on the pinpad as the processing button asks for it: online PIN block with its DUKPT serial
        lo_pinpad.PP_GoOnChip(lo_transacao.in_valor, null, false, false, true, new VeSInteger(3L), new VeSInteger(1L), null,
                false, VeSDecimal.ZERO, VeSInteger.ZERO, VeSDecimal.ZERO, VeSInteger.ZERO, null, null, null);
        // An online PIN must be flagged for verification, and the encrypted PIN block must be 8
        // bytes long.
        assertTrue(lo_pinpad.ib_transacao_senha_online_verificar);
        assertEquals(8, lo_pinpad.ih_transacao_informacao_criptografada.length);
    }

    @Test
    void tarja() throws Throwable {
        // A magnetic-stripe card with the given number and expiry 3012.
        final DalbeTorPinpad lo_pinpad = ClientIniciar(PinpadIniciar("cartao=tarja", "numero=4111111111111111", "validade=3012"));
        lo_pinpad.PP_GetCard(null, new VeSDecimal("10.00"), null);
        assertEquals(VeSPinpadCompartilhado.CARTAO_TIPO_MAGNETIC, lo_pinpad.in_cartao_tipo);
        assertEquals("Magnético", io_client.io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_entrada);
        assertEquals("4111111111111111", io_client.io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_cartao_numero);
        // Track 2 starts with the card number, then = and the expiry 3012, followed by further
        // digits from the stub.
        assertEquals("4111111111111111=30121010000000000", new String(io_client.io_transaction_manager.TransactionGet().TransacaoCartaoGet().ih_cartao_trilha2));
        // No name was passed to the stub, so this cardholder name comes from the stub itself.
        assertEquals("CLIENTE/TESTE", lo_pinpad.is_cartao_nome);
        assertEquals(VeSPinpadCompartilhado.CARTAO_NACIONALIDADE_INTERNACIONAL, lo_pinpad.in_cartao_nacionalidade);
    }

    @Test
    void tarjaSemTrilha2DaErroDeCartao() throws Throwable {
        // trilha2= with an empty value gives a stripe card without track 2, which PP_GetCard must
        // report as a card error.
        final DalbeTorPinpad lo_pinpad = ClientIniciar(PinpadIniciar("cartao=tarja", "trilha2="));
        assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoException.class, () -> lo_pinpad.PP_GetCard(null, new VeSDecimal("10.00"), null));
    }

    @Test
    void teclaCancelaNaLeitura() throws Throwable {
        // The stub is set to cancel during the read; PP_GetCard must throw the canceled-by-client
        // exception and leave no card number on the transaction.
        final DalbeTorPinpad lo_pinpad = ClientIniciar(PinpadIniciar("cartao=chip", "cancelar=leitura"));

        assertThrows(VeSPinpadCompartilhado.VeSPinpadCompartilhadoCanceledByClientException.class, () -> lo_pinpad.PP_GetCard(null, new VeSDecimal("10.00"), null));
        assertNull(io_client.io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_cartao_numero);
    }

    @Test
    void semPinpad() throws Throwable {
        // With no arguments, the stub only reserves a port and is then closed, so the client's
        // connection is refused.
        final int ln_porta = PinpadIniciar();
        io_servidor.close();
        // The client carries on without a pinpad: no exception is thrown, and PinpadGet returns
        // null.
        assertNull(ClientIniciar(ln_porta));
    }
}
