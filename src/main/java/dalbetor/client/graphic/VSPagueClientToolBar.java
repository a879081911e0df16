/*
 * Shows the same transaction shortcuts as VSPagueClientShortCut, in AcoesGet insertion order
 * (Vender, Digital, Cancelar, Reimprimir, Pendente), as buttons on a non-floating toolbar inside a
 * non-modal dialog owned by the main window. When there is no graphical interaction the dialog is
 * never created, and both methods then do nothing.
 */
package dalbetor.client.graphic;

import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JToolBar;

import lib.VBIMain;
import lib.graphic.window.VBIWindow;

/**
 * Barra de ferramentas flutuante com os atalhos das transacoes, no lugar da janela principal. Fica oculta ate ser
 * mostrada; so existe em modo grafico.
 */
public class VSPagueClientToolBar {

    /**
     * This is null when AcoesGet returned no actions.
     */
    private final JDialog io_dialog;

    public VSPagueClientToolBar(DalbeTorClient ao_client) {
        final Map<String, ActionListener> lo_acoes = VSPagueClientShortCut.AcoesGet(ao_client);
        // An empty map means there is no graphical interaction, so no dialog is built.
        if (lo_acoes.isEmpty()) {
            io_dialog = null;
            return;
        }
        final JToolBar lo_toolbar = new JToolBar();
        lo_toolbar.setFloatable(false);
        for (Map.Entry<String, ActionListener> lo_acao : lo_acoes.entrySet()) {
            final JButton lo_bt = new JButton(lo_acao.getKey());
            lo_bt.addActionListener(lo_acao.getValue());
            lo_toolbar.add(lo_bt);
        }
        // The last argument, false, makes the dialog non-modal, so the main window stays usable.
        io_dialog = new JDialog(ao_client.VBIWindowMainGet(), VBIMain.ApplicationTitleGet(), false);
        io_dialog.add(lo_toolbar);
        // pack sizes the dialog to fit its buttons.
        io_dialog.pack();
    }

    public boolean isVisible() {
        return io_dialog != null && io_dialog.isVisible();
    }

    public void VisibleSet(boolean ab_visible) {
        if (io_dialog != null) {
            // Always-on-top is read again on every call, so the current setting applies whenever
            // the dialog is shown.
            io_dialog.setAlwaysOnTop(VBIWindow.ALWAYS_ON_TOP);
            io_dialog.setVisible(ab_visible);
        }
    }
}
