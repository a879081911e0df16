package dalbetor.client.graphic;

import java.awt.AWTException;
import java.awt.CheckboxMenuItem;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;

import image.VBIImage;

import lib.VBIMain;
import lib.graphic.window.VBIWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Icone do client na bandeja do sistema, com o menu: abrir a janela, sempre visivel e os itens opcionais do client.
 * Um por processo (o do primeiro client grafico).
 */
public class ClientTrayIcon {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientTrayIcon.class);
    private static ClientTrayIcon io_tray_icon;

    private final TrayIcon io_icon;
    private final PopupMenu io_menu = new PopupMenu();
    private final CheckboxMenuItem io_mi_always_on_top = new CheckboxMenuItem("Sempre vis\u00edvel");
    private boolean ib_adicionado;

    public ClientTrayIcon(final DalbeTorClient ao_client) {
        final MenuItem lo_mi_abrir = new MenuItem("Abrir");
        lo_mi_abrir.addActionListener(e -> ao_client.Visible(true));
        io_menu.add(lo_mi_abrir);
        io_mi_always_on_top.addItemListener(e -> configureAlwaysOnTop(io_mi_always_on_top.getState()));
        io_menu.add(io_mi_always_on_top);
        for (MenuItem lo_item : ao_client.MenuItemOptionalAdd()) {
            io_menu.add(lo_item);
        }
        final VBIImage lo_image = DalbeTorClient.ImageGet() != null ? DalbeTorClient.ImageGet() : VBIImage.v$pague_red_16x16;
        // sem bandeja no sistema nao ha icone (os callers perguntam TrayIconSupported antes)
        io_icon = TrayIconSupported() ? new TrayIcon(lo_image.getImage(), VBIMain.ApplicationTitleGet() + " (" + VBIMain.ApplicationVersionGet() + ")", io_menu) : null;
        if (io_icon != null) {
            io_icon.setImageAutoSize(true);
            io_icon.addActionListener(e -> ao_client.Visible(true));
        }
        io_tray_icon = this;
        AddTray();
    }

    public static ClientTrayIcon getTrayIcon() {
        return io_tray_icon;
    }

    public boolean TrayIconSupported() {
        return SystemTray.isSupported();
    }

    public void ImageSet(VBIImage ao_image) {
        if (io_icon != null) {
            io_icon.setImage(ao_image.getImage());
        }
    }

    public String ToolTipGet() {
        return io_icon.getToolTip();
    }

    public void ToolTipSet(String as_tool_tip) {
        io_icon.setToolTip(as_tool_tip);
    }

    public void AddTray() {
        if (TrayIconSupported() && !ib_adicionado) {
            try {
                SystemTray.getSystemTray().add(io_icon);
                ib_adicionado = true;
            } catch (AWTException ex) {
                LOGGER.warn("icone da bandeja nao adicionado: {}", ex.getMessage());
            }
        }
    }

    public void RemoveTray() {
        if (ib_adicionado) {
            SystemTray.getSystemTray().remove(io_icon);
            ib_adicionado = false;
        }
    }

    /** O menu do client aparece: o da bandeja com o icone nela; sem icone na bandeja, o da janela. */
    public boolean isMenuVisible() {
        return !ib_adicionado || io_icon.getPopupMenu() != null;
    }

    /** Habilita os itens do menu (sem tela so o icone fica). */
    public void enableMenu(boolean ab_enable) {
        for (int ln_1 = 0; ln_1 < io_menu.getItemCount(); ln_1++) {
            io_menu.getItem(ln_1).setEnabled(ab_enable);
        }
    }

    public void configureAlwaysOnTop(boolean ab_always_on_top) {
        io_mi_always_on_top.setState(ab_always_on_top);
        DalbeTorClient.ALWAYS_ON_TOP = ab_always_on_top;
        VBIWindow.AlwaysOnTopSet(ab_always_on_top);
    }
}
