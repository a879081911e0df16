package dalbetor.exception;

import lib.type.VeSException;

import dalbetor.common.type.DalbeTorMessageOld;

/**
 * Excecao base do client; in_code identifica o erro (ex.: 30001 tempo excedido, 30002 terminal
 * nao ativo, 30006 falha de comunicacao, 30007 transacao interrompida).
 */
public class DalbeTorException
        extends VeSException {

    private static final long serialVersionUID = 1L;

    public int in_code;

    public DalbeTorException(String as_message) {
        super(as_message);
    }

    public DalbeTorException(String as_message, int an_code) {
        super(as_message);
        in_code = an_code;
    }

    /** Usa a mensagem e mantem o codigo de uma DalbeTorException encapsulada. */
    public DalbeTorException(Throwable ao_throwable) {
        super(VeSException.MessageGet(ao_throwable), ao_throwable);
        if (ao_throwable instanceof DalbeTorException) {
            in_code = ((DalbeTorException) ao_throwable).in_code;
        }
    }

    public DalbeTorException(DalbeTorMessageOld ao_message) {
        this(ao_message.toString(), ao_message.CodeGet());
    }
}
