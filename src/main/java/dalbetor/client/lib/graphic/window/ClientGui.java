package dalbetor.client.lib.graphic.window;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Map;

/**
 * Tamanhos, fontes e tema das janelas do client.
 */
public class ClientGui {

    // janela de ativacao do PDV (grade de 4 linhas e 2 colunas)
    public static final Dimension dimensionWindowPdvActiveMessageDefault = new Dimension(520, 240);
    public static final Font fontComponentWindowPdvActiveTextDefault = new Font(Font.DIALOG, Font.PLAIN, 14);
    public static final Font fontComponentWindowPdvActiveLabelDefault = new Font(Font.DIALOG, Font.BOLD, 14);

    // janela de processamento: campos e titulos esquerdo (1) e direito (2)
    public static final Font fontWindowProcessarComponentTextDefault = new Font(Font.DIALOG, Font.PLAIN, 14);
    public static final Dimension dimensionComponentWindowProcessarDefault = new Dimension(200, 26);
    public static final Font fontWindowProcessar1LabelDefault = new Font(Font.DIALOG, Font.BOLD, 13);
    public static final Font fontWindowProcessar2LabelDefault = new Font(Font.DIALOG, Font.PLAIN, 12);

    // tema das janelas: chaves do UIManager
    private static final Color COR_FUNDO = new Color(245, 246, 250);
    private static final Color COR_DESTAQUE = new Color(0, 82, 155);
    public static final Map<String, Object> DESTAXA_THEME = Map.of(
            "Panel.background", COR_FUNDO,
            "OptionPane.background", COR_FUNDO,
            "MenuBar.background", COR_FUNDO,
            "ProgressBar.foreground", COR_DESTAQUE,
            "Button.select", COR_DESTAQUE,
            "MenuItem.selectionBackground", COR_DESTAQUE,
            "Menu.selectionBackground", COR_DESTAQUE);
}
