package dalbetor.exception;

/**
 * Falha no processamento local de uma transacao ou da automacao.
 */
public class DalbeTorProcessamentoException
        extends DalbeTorException {

    private static final long serialVersionUID = 1L;

    public DalbeTorProcessamentoException(String as_message) {
        super(as_message);
    }

    public DalbeTorProcessamentoException(Throwable ao_throwable) {
        super(ao_throwable);
    }
}
