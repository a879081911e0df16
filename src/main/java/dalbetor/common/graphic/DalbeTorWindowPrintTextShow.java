/*
 * Builds a dialog and shows it at once, with a read-only monospaced text area and Imprimir and
 * Fechar buttons. The constructor calls setVisible itself, so with ab_modal true it returns only
 * after the dialog is closed. Imprimir chooses a print service and prints the text area, reporting
 * failures through VBIWindowMessage.
 */
package dalbetor.common.graphic;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.print.PrinterException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import lib.VBIMain;
import lib.graphic.window.VBIWindow;
import lib.graphic.window.VBIWindowMain;

import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.structure.VSPagueConfiguracaoImpressora;

/**
 * Janela que mostra um texto (comprovante, extrato) com os botoes "Imprimir" e "Fechar".
 */
public class DalbeTorWindowPrintTextShow {

    private final JDialog io_dialog;
    private final JTextArea io_txt;
    private final VSPagueConfiguracaoImpressora io_cfg_impressora;

    /**
     * @param ab_impressao_permitir habilita o botao "Imprimir".
     * @param ab_modal a janela bloqueia ate ser fechada.
     * @param ao_cfg_impressora impressora configurada (nula: impressora padrao do sistema).
     */
    public DalbeTorWindowPrintTextShow(String as_texto, boolean ab_impressao_permitir, boolean ab_modal, VSPagueConfiguracaoImpressora ao_cfg_impressora) {
        io_cfg_impressora = ao_cfg_impressora;
        // There is no owner frame, and the title is the application title.
        io_dialog = new JDialog((java.awt.Frame) null, VBIMain.ApplicationTitleGet(), ab_modal);
        // Closing from the title bar disposes the dialog, as Fechar does.
        io_dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        io_dialog.setAlwaysOnTop(VBIWindow.ALWAYS_ON_TOP);
        if (VBIWindowMain.ImageGet() != null) {
            io_dialog.setIconImage(VBIWindowMain.ImageGet().getImage());
        }
        io_txt = new JTextArea(as_texto);
        io_txt.setEditable(false);
        // A monospaced font keeps fixed-width receipt columns aligned.
        io_txt.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        final JButton lo_imprimir = new JButton("Imprimir");
        // When printing is not allowed, the button is still shown but disabled.
        lo_imprimir.setEnabled(ab_impressao_permitir);
        lo_imprimir.addActionListener(e -> Imprimir());
        final JButton lo_fechar = new JButton("Fechar");
        lo_fechar.addActionListener(e -> io_dialog.dispose());
        final JPanel lo_botoes = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        lo_botoes.add(lo_imprimir);
        lo_botoes.add(lo_fechar);
        final JPanel lo_painel = new JPanel(new BorderLayout(5, 5));
        lo_painel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        lo_painel.add(new JScrollPane(io_txt), BorderLayout.CENTER);
        lo_painel.add(lo_botoes, BorderLayout.SOUTH);
        io_dialog.setContentPane(lo_painel);
        io_dialog.setSize(420, 520);
        io_dialog.setLocationRelativeTo(null);
        // For a modal dialog this call blocks, so all setup must come before it.
        io_dialog.setVisible(true);
    }

    /**
     * Imprime o texto na impressora configurada (pelo nome) ou, sem ela, na padrao do sistema.
     */
    private void Imprimir() {
        // The system default is the fallback when no printer is configured or its name is not
        // found.
        PrintService lo_servico = PrintServiceLookup.lookupDefaultPrintService();
        if (io_cfg_impressora != null && io_cfg_impressora.is_impressora_nome != null) {
            for (PrintService lo_ps : PrintServiceLookup.lookupPrintServices(null, null)) {
                // Names match case-insensitively, and the loop does not stop, so the last match
                // wins.
                if (lo_ps.getName().equalsIgnoreCase(io_cfg_impressora.is_impressora_nome)) {
                    lo_servico = lo_ps;
                }
            }
        }
        if (lo_servico == null) {
            VBIWindowMessage.ErrorShow("Nenhuma impressora dispon\u00edvel.");
            return;
        }
        try {
            // The arguments are no header or footer, no print dialog, and non-interactive, so
            // printing goes straight to the chosen service.
            io_txt.print(null, null, false, lo_servico, null, false);
        } catch (PrinterException ex) {
            VBIWindowMessage.ErrorShow("Falha na impress\u00e3o: " + ex.getMessage());
        }
    }
}
