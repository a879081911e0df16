/*
 * Tests the activation dialog of ClientWindowActivePdv by pressing its buttons from the test
 * thread, as an operator would. The constructor is run on a pool thread, and its future completes
 * only after a button closes the dialog. Meanwhile the test polls the open windows for the showing
 * dialog, finds fields and buttons by walking the component tree, and closes each message pane by
 * setting its value on the event thread. Recusa takes the place of the terminal service: it
 * refuses every subscription look-up and records each call, so the test can check that field
 * checks stop before any call.
 */
package dalbetor.client.graphic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;

import dalbetor.client.active.ActiveDataIntegration;
import dalbetor.client.active.ActiveResponse;
import dalbetor.client.active.IActiveTerminalIntegration;

/** The activation dialog's checks, driven through its own buttons (needs a display, e.g. Xvfb). */
class ClientWindowActivePdvTest {

    /** Refuses every look-up, recording the document and code it got. */
    private static class Recusa
            implements IActiveTerminalIntegration {

        /**
         * Each entry is "document/code" for a look-up or "post" for an activation; the test
         * expects exactly one look-up entry and no post.
         */
        final List<String> io_chamadas = new ArrayList<>();

        @Override
        public ActiveResponse getTerminalSubscription(String as_documento, String as_codigo_assinatura) {
            io_chamadas.add(as_documento + "/" + as_codigo_assinatura);
            // Gson fills only the message and tag fields from this JSON; every other field of
            // ActiveResponse keeps its default.
            return new Gson().fromJson("{\"message\":\"Assinatura não encontrada\",\"tagMessage\":\"subscription_not_found\"}", ActiveResponse.class);
        }

        @Override
        public ActiveResponse postActiveTerminal(String as_documento, String as_codigo_assinatura, String as_host_name, String as_host_mac,
                String as_os_name, String as_tipo_terminal, String as_modo_processamento, String as_versao_aplicacao) {
            io_chamadas.add("post");
            // Not reached in checksFieldsThenShowsRefusal, whose call list ends up with the
            // look-up alone.
            return new ActiveResponse();
        }
    }

    @BeforeAll
    static void Tela() {
        // Skips the whole class when AWT is headless, since the dialog has to be shown and
        // clicked.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    }

    /**
     * Depth-first walk, each parent added before its children, appending into the given list and
     * returning it; StandaloneWindowTest reuses it.
     */
    static List<Component> Componentes(Container ao_container, List<Component> ao_lista) {
        for (Component lo_component : ao_container.getComponents()) {
            ao_lista.add(lo_component);
            if (lo_component instanceof Container) {
                Componentes((Container) lo_component, ao_lista);
            }
        }
        return ao_lista;
    }

    /** Visible dialog holding a component of the class (and text, for buttons). */
    private static JDialog Janela(Class<?> ao_class, String as_text) throws InterruptedException {
        // Polls every 50 ms for up to 10 s and returns null on timeout, so callers can assert with
        // their own message.
        final long ln_fim = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < ln_fim) {
            for (Window lo_window : Window.getWindows()) {
                if (lo_window.isShowing() && lo_window instanceof JDialog) {
                    for (Component lo_component : Componentes((JDialog) lo_window, new ArrayList<>())) {
                        // When a text is given, the matching component is cast to JButton, so a
                        // text is only meaningful together with JButton.class.
                        if (ao_class.isInstance(lo_component) && (as_text == null || as_text.equals(((JButton) lo_component).getText()))) {
                            return (JDialog) lo_window;
                        }
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static <T> T Componente(JDialog ao_dialog, Class<T> ao_class, String as_text) {
        for (Component lo_component : Componentes(ao_dialog, new ArrayList<>())) {
            // Exact class equality, not isInstance: asking for JTextField.class skips the
            // JFormattedTextField, which is a subclass, so the document and code fields come back
            // separately.
            if (lo_component.getClass() == ao_class && (as_text == null || as_text.equals(((JButton) lo_component).getText()))) {
                return ao_class.cast(lo_component);
            }
        }
        return null;
    }

    /** Presses the button and returns the text of the message window it opens (closed with OK). */
    private static String Mensagem(JDialog ao_dialog, String as_button) throws Exception {
        // invokeLater, not invokeAndWait, because the click opens a modal message whose own event
        // loop keeps doClick from returning until the message closes.
        SwingUtilities.invokeLater(Componente(ao_dialog, JButton.class, as_button)::doClick);
        final JDialog lo_message = Janela(JOptionPane.class, null);
        assertNotNull(lo_message, "message window");
        JOptionPane lo_pane = null;
        for (Component lo_component : Componentes(lo_message, new ArrayList<>())) {
            if (lo_component instanceof JOptionPane) {
                lo_pane = (JOptionPane) lo_component;
            }
        }
        final JOptionPane lo_close = lo_pane;
        // The first option is the pane's OK button; setting it as the value closes the modal
        // dialog just as a press would.
        SwingUtilities.invokeAndWait(() -> lo_close.setValue(lo_close.getOptions()[0]));
        while (lo_message.isShowing()) {
            Thread.sleep(20);
        }
        // the rest of the button's action runs after the message window closes
        SwingUtilities.invokeAndWait(() -> { });
        // The message is read after the pane has closed; String.valueOf also copes with a
        // non-string message object.
        return String.valueOf(lo_pane.getMessage());
    }

    @Test
    void checksFieldsThenShowsRefusal() throws Exception {
        final Recusa lo_service = new Recusa();
        final CompletableFuture<ClientWindowActivePdv> lo_window = CompletableFuture.supplyAsync(() -> new ClientWindowActivePdv(null, lo_service));
        // The dialog that holds the "Ativar" button, waited for while the constructor runs on the
        // other thread.
        final JDialog lo_dialog = Janela(JButton.class, "Ativar");
        assertNotNull(lo_dialog);
        final JFormattedTextField lo_documento = Componente(lo_dialog, JFormattedTextField.class, null);
        final JTextField lo_codigo = Componente(lo_dialog, JTextField.class, null);

        // With both fields empty, the generic prompt comes first.
        assertEquals("Informe os dados para ativação.", Mensagem(lo_dialog, "Ativar"));

        SwingUtilities.invokeAndWait(() -> lo_codigo.setText("ABC123"));
        assertEquals("Informe CNPJ/CPF", Mensagem(lo_dialog, "Ativar"));
        // Yellow marks the field at fault and white the valid one; the next step reverses both.
        assertEquals(Color.YELLOW, lo_documento.getBackground());
        assertEquals(Color.WHITE, lo_codigo.getBackground());

        SwingUtilities.invokeAndWait(() -> {
            lo_codigo.setText("");
            // A document with letters still counts as filled; the later look-up shows its
            // punctuation stripped and its letters kept, giving 12ABC345000199.
            lo_documento.setText("12.ABC.345/0001-99");
        });
        assertEquals("Informe o código de assinatura", Mensagem(lo_dialog, "Ativar"));
        assertEquals(Color.WHITE, lo_documento.getBackground());
        assertEquals(Color.YELLOW, lo_codigo.getBackground());
        assertTrue(lo_dialog.isShowing());
        // No look-up happens while any field check fails.
        assertTrue(lo_service.io_chamadas.isEmpty());

        // filled: one look-up with the cleaned CNPJ; its refusal closes the dialog with the message
        SwingUtilities.invokeAndWait(() -> lo_codigo.setText("ABC123"));
        // After this click the constructor returns, so the future's window carries the refused
        // activation data read below.
        SwingUtilities.invokeLater(Componente(lo_dialog, JButton.class, "Ativar")::doClick);
        final ActiveDataIntegration lo_data = lo_window.get(10, TimeUnit.SECONDS).getActiveData();
        assertEquals(List.of("12ABC345000199/ABC123"), lo_service.io_chamadas);
        // A refused look-up gives data that is not a success, has no establishment and keeps the
        // service's message.
        assertFalse(lo_data.isSucess());
        assertNull(lo_data.getEstabelecimento());
        assertEquals("Assinatura não encontrada", lo_data.getMensagem());
    }

    @Test
    void cancelGivesNoData() throws Exception {
        final CompletableFuture<ClientWindowActivePdv> lo_window = CompletableFuture.supplyAsync(() -> new ClientWindowActivePdv(null, new Recusa()));
        final JDialog lo_dialog = Janela(JButton.class, "Cancelar");
        // Cancelling closes the dialog and leaves getActiveData null, so no activation data exist.
        SwingUtilities.invokeLater(Componente(lo_dialog, JButton.class, "Cancelar")::doClick);
        assertNull(lo_window.get(10, TimeUnit.SECONDS).getActiveData());
    }
}
