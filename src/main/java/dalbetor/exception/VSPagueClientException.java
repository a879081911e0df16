/*
 * Legacy client error that extends DalbeTorClientException, so handlers catching the newer type
 * also catch it; every constructor passes straight through and keeps the same rules for taking the
 * code.
 */
package dalbetor.exception;

import dalbetor.common.type.DalbeTorMessageOld;

/**
 * Erro do client legado; e tratado como DalbeTorClientException (ex.: 30001 tempo excedido).
 */
public class VSPagueClientException
        extends DalbeTorClientException {

    private static final long serialVersionUID = 1L;

    public VSPagueClientException(String as_message) {
        super(as_message);
    }

    public VSPagueClientException(String as_message, int an_code) {
        super(as_message, an_code);
    }

    public VSPagueClientException(Throwable ao_throwable) {
        super(ao_throwable);
    }

    public VSPagueClientException(DalbeTorMessageOld ao_message) {
        super(ao_message);
    }
}
