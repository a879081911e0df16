package dalbetor.infrastucture;

/**
 * One line of the streamed reply of the process call, read by Gson. payload is the Base64 of the
 * VeSCommServiceExecuted bytes.
 */
public class Response {

    private IntegrationStatus status;
    private String payload;

    public IntegrationStatus getStatus() {
        return status;
    }

    public String getPayload() {
        return payload;
    }
}
