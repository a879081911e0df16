package dalbetor.client.device;

/**
 * Card data read from the pinpad is not valid (track layout, PAN, name). The optional code tells
 * which check failed.
 */
public class DalbeTorCartaoException extends Exception {

    private static final long serialVersionUID = 1L;

    public final int in_codigo;

    public DalbeTorCartaoException(String as_mensagem) {
        this(as_mensagem, 0);
    }

    public DalbeTorCartaoException(String as_mensagem, int an_codigo) {
        super(as_mensagem);
        in_codigo = an_codigo;
    }
}
