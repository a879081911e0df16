/*
 * Runs the whole client in standalone mode and walks a chip sale and its cancellation through the
 * real window. A one-connection pinpad socket and the TEF server stub on loopback ports supply the
 * card and the authorization. A mocked PrintService collects receipt bytes in a queue, and
 * System.out is copied into a buffer so the printer log can be checked. The client is built while
 * TerminalTokenValidator construction is mocked, so its licence check passes. The test then drives
 * menus, fields and buttons by polling the window tree, and it reads results from printed receipts
 * and message panes.
 */
package dalbetor.client.graphic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.when;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;

import com.sun.net.httpserver.HttpServer;

import dalbetor.client.VSPagueClientCommandLine;
import dalbetor.client.active.ActiveDataIntegration;
import dalbetor.client.active.ActiveDataIntegrationUtil;
import dalbetor.client.active.DeviceIdentityManager;
import dalbetor.client.active.TerminalTokenValidator;
import dalbetor.client.graphic.transacao.DalbeTorCampoTransacaoNsu;
import dalbetor.client.graphic.transacao.DalbeTorCampoTransacaoValor;
import dalbetor.client.interaction.DalbeTorClientToServer;
import stub.pinpad.PinpadStub;
import stub.server.TefServerServicos;
import stub.server.TefServerStub;

/**
 * The window with menus (mode 1, "standalone") that a client shows after a successful activation, driven as an
 * operator: a chip sale from the menu and its cancellation from the toolbar. The test begins behind the licence
 * check: the activation data are saved as a successful activation saves them, and the validator's verdict is
 * Mockito's (valid device, environment LOCALHOST, pointed at the TEF server stand-in). Needs a display (Xvfb).
 */
class StandaloneWindowTest {

    /**
     * Filled by the mocked print job on whatever thread prints, and drained by Impresso, so the
     * test can block until the next receipt arrives.
     */
    private final BlockingQueue<byte[]> io_impressos = new LinkedBlockingQueue<>();

    /** A showing component that passes the test, waited for. */
    private static <T extends Component> T Componente(Class<T> ao_class, Predicate<T> ao_teste) throws InterruptedException {
        // Checks every showing window every 50 ms for up to 20 s; the first component of the class
        // that is itself showing and passes the predicate is returned, and a timeout fails the
        // test.
        for (long ln_fim = System.currentTimeMillis() + 20000; System.currentTimeMillis() < ln_fim; Thread.sleep(50)) {
            for (Window lo_window : Window.getWindows()) {
                for (Component lo_component : lo_window.isShowing() ? ClientWindowActivePdvTest.Componentes(lo_window, new ArrayList<>()) : List.<Component>of()) {
                    if (ao_class.isInstance(lo_component) && lo_component.isShowing() && ao_teste.test(ao_class.cast(lo_component))) {
                        return ao_class.cast(lo_component);
                    }
                }
            }
        }
        throw new AssertionError("sem " + ao_class.getSimpleName());
    }

    private static AbstractButton Botao(String as_texto) throws InterruptedException {
        // Matches buttons and menu items alike, by exact text such as "Processar" or "Cancelar".
        return Componente(AbstractButton.class, lo -> as_texto.equals(lo.getText()));
    }

    /** Closes the message window that shows the text (OK). */
    private static void Mensagem(String as_texto) throws Exception {
        // Matches by prefix, so a message with further lines after the expected text still counts.
        final JOptionPane lo_pane = Componente(JOptionPane.class, lo -> String.valueOf(lo.getMessage()).startsWith(as_texto));
        SwingUtilities.invokeAndWait(() -> lo_pane.setValue(lo_pane.getOptions()[0]));
    }

    /** The operator types the text in the field of the class and presses Enter. */
    private static void Digitar(Class<? extends JTextField> ao_class, String as_texto) throws Exception {
        final JTextField lo_campo = Componente(ao_class, lo -> true);
        SwingUtilities.invokeAndWait(() -> {
            lo_campo.setText(as_texto);
            // postActionEvent fires the field's action listeners as Enter would; both steps run
            // together on the event thread so the text is set before the action.
            lo_campo.postActionEvent();
        });
    }

    /** The next text sent to the printer. */
    private String Impresso() throws InterruptedException {
        // Waits up to 20 s for the next receipt, then decodes its bytes as UTF-8.
        final byte[] lh_texto = io_impressos.poll(20, TimeUnit.SECONDS);
        assertNotNull(lh_texto, "nada impresso");
        return new String(lh_texto, StandardCharsets.UTF_8);
    }

    @Test
    void vendaDoMenuCanceladaNaBarra(@TempDir Path ao_dir) throws Throwable {
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // System.out is replaced by a tee: each byte goes to the real stream and to lo_log, so the
        // printer log can be searched later; the real stream is restored in finally.
        final PrintStream lo_out = System.out;
        final ByteArrayOutputStream lo_log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new java.io.OutputStream() {
            @Override
            public void write(int an_byte) {
                lo_out.write(an_byte);
                lo_log.write(an_byte);
            }
        }, true, StandardCharsets.UTF_8));
        // pinpad stand-in: chip card with PIN
        final ServerSocket lo_pinpad = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Scripted card: chip with PIN 1234 and this number, whose last four digits 8884 appear in
        // the masked receipt.
        final PinpadStub lo_stub = new PinpadStub(new String[] {"cartao=chip", "senha=1234", "numero=5555666677778884"});
        new Thread(() -> {
            try (Socket lo_socket = lo_pinpad.accept()) {
                lo_stub.Atender(lo_socket);
            } catch (Exception ex) {
                // client gone
            }
        }, "pinpad-stub").start();
        // TEF server stand-in: the terminal works in mode 1 with that pinpad, receipts on its printer
        final Properties lo_settings = new Properties();
        try (FileReader lo_reader = new FileReader("stubs/server.properties", StandardCharsets.UTF_8)) {
            lo_settings.load(lo_reader);
        }
        // Terminal 1 overrides on top of the shared stub settings: interface 1, the pinpad at this
        // loopback port, receipts through the pinpad, and a printer named Teste that the mock
        // below answers to.
        lo_settings.setProperty("terminal.1.interface", "1");
        lo_settings.setProperty("terminal.1.pinpad", "<is_host>127.0.0.1</is_host><in_port>" + lo_pinpad.getLocalPort() + "</in_port>");
        lo_settings.setProperty("terminal.1.pinpad.impressora", "true");
        lo_settings.setProperty("terminal.1.impressora", "Teste");
        // Built with this machine's device hash from DeviceIdentityManager and bound to a free
        // loopback port, which the next line publishes as vspague.localhost.porta.
        final HttpServer lo_server = new TefServerStub(new TefServerServicos(lo_settings), DeviceIdentityManager.getDeviceHashSync())
                .HttpIniciar(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        System.setProperty("vspague.localhost.porta", String.valueOf(lo_server.getAddress().getPort()));
        // the terminal's printer
        final PrintService lo_impressora = mock(PrintService.class);
        final DocPrintJob lo_job = mock(DocPrintJob.class);
        when(lo_impressora.getName()).thenReturn("Teste");
        when(lo_impressora.createPrintJob()).thenReturn(lo_job);
        // Each print call adds the SimpleDoc's print data to the queue; the cast requires that
        // data to be a byte array.
        doAnswer(lo -> io_impressos.add((byte[]) ((SimpleDoc) lo.getArgument(0)).getPrintData())).when(lo_job).print(any(), any());
        // Registering the mock lets print-service lookups find it under the name Teste.
        PrintServiceLookup.registerService(lo_impressora);

        // behind the licence check: the saved activation and the validator's verdict
        System.setProperty("user.dir", ao_dir.toString());
        ActiveDataIntegrationUtil.save(new ActiveDataIntegration("12345678000195", "000001", "0001", "001", "1", false, "Terminal ativado", true, "chave", "token"));
        final DalbeTorClient lo_client;
        // The construction mock is active only inside this try, so only validators created during
        // AplicacaoInstanciar answer with a valid device, LOCALHOST and the token.
        try (MockedConstruction<TerminalTokenValidator> lo_validator = mockConstruction(TerminalTokenValidator.class, (lo_mock, lo_context) -> {
            when(lo_mock.isDeviceValid(anyString())).thenReturn(true);
            when(lo_mock.getEnvironment()).thenReturn("LOCALHOST");
            when(lo_mock.getToken()).thenReturn("token");
        })) {
            lo_client = new VSPagueClient(null, "V$PagueClient", new String[0], new VSPagueClientCommandLine(new String[0]), DalbeTorClientToServer.class).AplicacaoInstanciar();
        }
        try {
            // The saved activation leads to STANDALONE mode, and its main window must already be
            // showing.
            assertEquals("STANDALONE", lo_client.getProcessingMode());
            assertTrue(lo_client.VBIWindowMainGet().isShowing());

            // Cartao > Vender: an empty amount is refused, then the amount, the card type and the chip card with PIN
            final JMenu lo_cartao = (JMenu) ClientWindowActivePdvTest.Componentes(lo_client.VBIWindowMainGet().getJMenuBar(), new ArrayList<>()).stream()
                    .filter(lo -> lo instanceof JMenu && "Cart\u00e3o".equals(((JMenu) lo).getText())).findFirst().get();
            final JMenuItem lo_vender = (JMenuItem) Arrays.stream(lo_cartao.getMenuComponents()).filter(lo -> "Vender".equals(((JMenuItem) lo).getText())).findFirst().get();
            SwingUtilities.invokeLater(lo_vender::doClick);
            // The empty amount is sent first: the field refuses it with a message, and the same
            // field then takes the valid amount.
            Digitar(DalbeTorCampoTransacaoValor.class, "");
            Mensagem("Valor inv\u00e1lido.");
            Digitar(DalbeTorCampoTransacaoValor.class, "12,50");
            final JList<?> lo_tipos = Componente(JList.class, lo -> lo.getModel().getSize() > 0);
            SwingUtilities.invokeAndWait(() -> {
                lo_tipos.setSelectedValue("Credito", false);
                // After Credito is selected, an Enter key event is dispatched to the list, as the
                // operator would press it.
                lo_tipos.dispatchEvent(new KeyEvent(lo_tipos, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            });
            SwingUtilities.invokeLater(Botao("Processar")::doClick);
            final String ls_venda = Impresso();
            // The receipt masks all but the last four card digits; the whole receipt is the
            // failure message.
            assertTrue(ls_venda.contains("VALOR: R$ 12,50") && ls_venda.contains("CARTAO: ************8884"), ls_venda);
            Mensagem("TRANSACAO AUTORIZADA");
            // the sale ends with its confirmation (third leg), on a thread of its own
            for (long ln_fim = System.currentTimeMillis() + 10000; lo_client.io_transaction_manager.TransactionGet() != null && System.currentTimeMillis() < ln_fim; ) {
                Thread.sleep(50);
            }
            // Takes the digits after "NSU:" with leading zeros dropped, e.g. "NSU: 000042" gives
            // 42; (?s) lets .* run across line breaks.
            final String ls_nsu = ls_venda.replaceAll("(?s).*NSU: 0*(\\d+).*", "$1");
            final String ls_log = lo_log.toString(StandardCharsets.UTF_8);
            // The amount must appear after the first [IMPRESSORA] mark in the captured output.
            assertTrue(ls_log.contains("[IMPRESSORA]") && ls_log.substring(ls_log.indexOf("[IMPRESSORA]")).contains("VALOR: R$ 12,50"), ls_log);

            // toolbar Cancelar by the NSU; a second action meanwhile is refused
            SwingUtilities.invokeLater(Botao("Cancelar")::doClick);
            // Waiting for the NSU field shows the cancellation is under way before Vender is
            // pressed.
            Componente(DalbeTorCampoTransacaoNsu.class, lo -> true);
            SwingUtilities.invokeLater(Botao("Vender")::doClick);
            Mensagem("H\u00e1 uma transa\u00e7\u00e3o em andamento (Administracao Cancelar)");
            Digitar(DalbeTorCampoTransacaoNsu.class, ls_nsu);
            SwingUtilities.invokeLater(Botao("Processar")::doClick);
            final String ls_cancelamento = Impresso();
            // The original NSU is printed zero-padded to six digits, e.g. 42 as 000042.
            assertTrue(ls_cancelamento.contains("NSU ORIGINAL: " + String.format("%06d", Long.parseLong(ls_nsu))), ls_cancelamento);
            Mensagem("TRANSACAO AUTORIZADA");
        } finally {
            // Restores stdout and closes both servers even when an assertion has failed.
            System.setOut(lo_out);
            lo_server.stop(0);
            lo_pinpad.close();
        }
    }
}
