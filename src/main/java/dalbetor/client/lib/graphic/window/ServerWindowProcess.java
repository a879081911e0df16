package dalbetor.client.lib.graphic.window;

import lib.VBIMain;
import lib.graphic.window.VBIWindowMain;
import lib.graphic.window.VeSWindowProgress;

/**
 * Janela de espera enquanto um servico do servidor e executado (ex.: configurar a transacao).
 */
public class ServerWindowProcess
        extends VeSWindowProgress {

    /**
     * @param ab_visible mostra a janela durante o servico.
     * @param ab_cancel permite cancelar pelo botao "Cancelar".
     */
    public ServerWindowProcess(String as_message, boolean ab_visible, boolean ab_cancel) {
        super(VBIMain.ApplicationTitleGet(), VBIWindowMain.ImageGet(), as_message, ab_cancel, ab_visible);
    }
}
