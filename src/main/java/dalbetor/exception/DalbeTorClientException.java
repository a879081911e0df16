/*
 * Client-side failure type whose constructors only forward to DalbeTorException, so the code comes
 * from the explicit argument, a wrapped DalbeTorException or a catalog message, and stays 0
 * otherwise.
 */
package dalbetor.exception;

import dalbetor.common.type.DalbeTorMessageOld;

/**
 * Erro detectado no client (comunicacao com o servidor, ativacao, automacao).
 */
public class DalbeTorClientException
        extends DalbeTorException {

    private static final long serialVersionUID = 1L;

    public DalbeTorClientException(String as_message) {
        super(as_message);
    }

    public DalbeTorClientException(String as_message, int an_code) {
        super(as_message, an_code);
    }

    public DalbeTorClientException(Throwable ao_throwable) {
        super(ao_throwable);
    }

    public DalbeTorClientException(DalbeTorMessageOld ao_message) {
        super(ao_message);
    }
}
