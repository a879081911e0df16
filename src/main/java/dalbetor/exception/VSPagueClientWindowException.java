package dalbetor.exception;

import java.io.FileWriter;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lib.type.VBIDatetime;
import lib.type.VeSException;

import dalbetor.client.lib.graphic.window.VBIWindowMessage;

/**
 * Janela de erro: ao ser criada grava o detalhe em "<titulo>.txt" (ou "Error.txt") e, se
 * visivel, mostra a mensagem ao operador (fecha sozinha apos an_timer segundos, quando informado).
 */
public class VSPagueClientWindowException
        extends Exception {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(VSPagueClientWindowException.class);

    public VSPagueClientWindowException(String as_title, String as_message, boolean ab_visible, Throwable ao_throwable, Integer an_timer) {
        super(as_message, ao_throwable);
        final String ls_message = getMessageOperator(as_message, ao_throwable);
        LOGGER.error(ls_message, ao_throwable);
        try (PrintWriter lo_out = new PrintWriter(new FileWriter((as_title == null ? "Error" : as_title) + ".txt", true))) {
            lo_out.println(new VBIDatetime().toString("yyyy-MM-dd HH:mm:ss") + " " + ls_message);
            if (ao_throwable != null) {
                ao_throwable.printStackTrace(lo_out);
            }
        } catch (Exception ex) {
            LOGGER.warn("nao foi possivel gravar o detalhe do erro", ex);
        }
        if (ab_visible) {
            VBIWindowMessage.Show(as_title, ls_message, 3, VBIWindowMessage.OK_OPTIONS, null, VBIWindowMessage.OK_OPTION, an_timer);
        }
    }

    /** Texto ao operador: a mensagem informada, senao a da excecao. */
    protected String getMessageOperator(String as_message, Throwable ao_throwable) {
        if (as_message != null) {
            return as_message;
        }
        final String ls_message = ao_throwable == null ? null : VeSException.MessageGet(ao_throwable);
        return ls_message == null ? "Erro inesperado." : ls_message;
    }
}
