package dalbetor.exception;

/**
 * Erro informado pelo servidor na resposta da transacao (io_problem); ex.: 3 terminal a ativar,
 * 20019 terminal desativado.
 */
public class DalbeTorServerException
        extends DalbeTorException {

    private static final long serialVersionUID = 1L;

    public DalbeTorServerException(String as_message, int an_code) {
        super(as_message, an_code);
    }
}
