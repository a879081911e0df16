package dalbetor.client.lib.graphic.window;

import javax.swing.ImageIcon;

import lib.graphic.window.VBIWindowMain;
import lib.graphic.window.VeSWindowProgress;

/**
 * Janela de progresso do client: sem icone proprio, usa o icone da aplicacao.
 */
public class ClientWindowProgress
        extends VeSWindowProgress {

    /**
     * @param ab_cancel permite cancelar pelo botao "Cancelar".
     * @param ab_visible mostra a janela durante o processamento.
     */
    public ClientWindowProgress(String as_title, ImageIcon ao_icon, String as_message, boolean ab_cancel, boolean ab_visible) {
        super(as_title, ao_icon != null ? ao_icon : VBIWindowMain.ImageGet(), as_message, ab_cancel, ab_visible);
    }
}
