/*
 * Immutable holder for one service call, which Gson serializes into the process request body with
 * the field names as JSON keys. The caller sets timeout in whole seconds and payload as the Base64
 * of the service bytes. Renaming a field changes the key the server receives and the text that
 * gets signed.
 */
package dalbetor.infrastucture;

public class Request {

    private final String document;
    private final String establishment;
    private final String store;
    private final String terminal;

    private final long timeout;
    private final String payload;

    public Request(
            String document,
            String establishment,
            String store,
            String terminal,

            long timeout,
            String payload) {

        this.document = document;
        this.establishment = establishment;
        this.store = store;
        this.terminal = terminal;

        this.timeout = timeout;
        this.payload = payload;
    }

    public String getDocument() {
        return document;
    }

    public String getEstablishment() {
        return establishment;
    }

    public String getStore() {
        return store;
    }

    public String getTerminal() {
        return terminal;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getPayload() {
        return payload;
    }
}
