/*
 * Shows operator messages through the library's message window. It adds only a default title: a
 * given title is kept, otherwise the configured external application name is used, and otherwise
 * the application title.
 */
package dalbetor.client.lib.graphic.window;

import javax.swing.Icon;

import lib.VBIMain;

import dalbetor.client.graphic.DalbeTorClient;

/**
 * Mensagens do client ao operador. As opcoes sao as mesmas de lib.graphic.window.VBIWindowMessage,
 * assim a resposta pode ser comparada por identidade. Sem titulo, usa o nome da aplicacao externa
 * configurada ou o titulo da aplicacao.
 */
public class VBIWindowMessage
        extends lib.graphic.window.VBIWindowMessage {

    /**
     * Example: with a null title and no external name configured, the window shows
     * VBIMain.ApplicationTitleGet().
     */
    private static String TituloGet(String as_title) {
        if (as_title != null) {
            return as_title;
        }
        return DalbeTorClient.applicationExternalNameTitle() != null ? DalbeTorClient.applicationExternalNameTitle() : VBIMain.ApplicationTitleGet();
    }

    /**
     * Passing null as the title lets TituloGet choose the title.
     */
    public static void ErrorShow(String as_message) {
        ErrorShow(null, as_message);
    }

    public static void ErrorShow(String as_title, String as_message) {
        // ErrorShow and InformationShow differ only in the type code they pass. Both offer the OK
        // options with OK as the default.
        Show(as_title, as_message, 3, OK_OPTIONS, OK_OPTION);
    }

    public static void InformationShow(String as_title, String as_message) {
        Show(as_title, as_message, 1, OK_OPTIONS, OK_OPTION);
    }

    public static Object Show(String as_title, String as_message, int an_type, Object[] ao_options) {
        // The first option becomes the default; with null or empty options, no default is passed.
        return Show(as_title, as_message, an_type, ao_options, ao_options == null || ao_options.length == 0 ? null : ao_options[0]);
    }

    public static Object Show(String as_title, String as_message, int an_type, Object[] ao_options, Object ao_default) {
        // Each overload sends its title through TituloGet before calling the library window.
        return lib.graphic.window.VBIWindowMessage.Show(TituloGet(as_title), as_message, an_type, ao_options, ao_default);
    }

    public static Object Show(String as_title, String as_message, int an_type, Object[] ao_options, Icon ao_icon, Object ao_default, Integer ai_timer) {
        return lib.graphic.window.VBIWindowMessage.Show(TituloGet(as_title), as_message, an_type, ao_options, ao_icon, ao_default, ai_timer);
    }
}
