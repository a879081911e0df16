/*
 * Gson target for the activation service's JSON answer. Field names must equal the JSON keys,
 * because Gson binds by name, so renaming a field silently drops its value. A key missing from the
 * answer leaves its field null, or false for requireActivation. The no-argument constructor serves
 * Gson, and erro builds the answer for failures found by the client itself.
 */
package dalbetor.client.active;

import java.io.Serializable;
import java.util.List;

/**
 * Resposta JSON do servico de ativacao.
 */
public class ActiveResponse
        implements Serializable {

    private static final long serialVersionUID = 1L;

    private String identifier;
    private String socialReason;
    private List<String> processingTypes;
    private String merchant;
    private String store;
    private String terminal;
    private String terminalId;
    private boolean requireActivation;
    private String publicKey;
    private String token;
    private String message;
    private String tagMessage;

    public ActiveResponse() {
    }

    /** Resposta de erro montada pelo client. */
    static ActiveResponse erro(String as_message, String as_tag_message) {
        final ActiveResponse lo_response = new ActiveResponse();
        lo_response.message = as_message;
        lo_response.tagMessage = as_tag_message;
        return lo_response;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getSocialReason() {
        return socialReason;
    }

    public List<String> getProcessingTypes() {
        return processingTypes;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getStore() {
        return store;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getTerminalId() {
        return terminalId;
    }

    /**
     * False both when the service says so and when the key is absent.
     */
    public boolean isRequireActivation() {
        return requireActivation;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getToken() {
        return token;
    }

    public String getMessage() {
        return message;
    }

    public String getTagMessage() {
        return tagMessage;
    }
}
