package dalbetor.client.graphic;

/**
 * Sinal de que o campo da janela de processamento deve manter o foco: o dado nao foi aceito e a coleta continua
 * no mesmo componente.
 */
public class DalbeTorNoFocusChangeSign
        extends Exception {

    private static final long serialVersionUID = 1L;

    public DalbeTorNoFocusChangeSign(String as_message) {
        super(as_message);
    }
}
