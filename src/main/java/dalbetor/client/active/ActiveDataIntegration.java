/*
 * Holds an activation result: identifier, merchant, store, terminal, processing mode, activation
 * flag, message, success flag, public key and token, all fixed by the constructor. The host MAC is
 * the one field set afterwards, through hostMac. The class is Java-serializable so
 * ActiveDataIntegrationUtil can store it as bytes, and the fixed serialVersionUID lets saved data
 * be read back after rebuilds as long as the fields stay compatible.
 */
package dalbetor.client.active;

import java.io.Serializable;

/**
 * Resultado da ativacao do terminal, guardado pelo client (ActiveDataIntegrationUtil).
 */
public class ActiveDataIntegration
        implements Serializable {

    /**
     * Changing this value makes data saved earlier fail to deserialize;
     * ActiveDataIntegrationUtil.get then returns null.
     */
    private static final long serialVersionUID = 1L;

    private final String is_identificador;
    private final String is_estabelecimento;
    private final String is_loja;
    private final String is_terminal;
    private final String is_modo_processamento;
    private final boolean ib_require_activation;
    private final String is_mensagem;
    private final boolean ib_sucesso;
    private final String is_public_key;
    private final String is_token;
    /**
     * Only non-final field: null until hostMac is called, and serialized with the rest.
     */
    private String is_host_mac;

    public ActiveDataIntegration(String as_identificador, String as_estabelecimento, String as_loja, String as_terminal, String as_modo_processamento,
            boolean ab_require_activation, String as_mensagem, boolean ab_sucesso, String as_public_key, String as_token) {
        is_identificador = as_identificador;
        is_estabelecimento = as_estabelecimento;
        is_loja = as_loja;
        is_terminal = as_terminal;
        is_modo_processamento = as_modo_processamento;
        ib_require_activation = ab_require_activation;
        is_mensagem = as_mensagem;
        ib_sucesso = ab_sucesso;
        is_public_key = as_public_key;
        is_token = as_token;
    }

    /** MAC com que o terminal foi cadastrado. */
    public void hostMac(String as_host_mac) {
        is_host_mac = as_host_mac;
    }

    public String getHostMac() {
        return is_host_mac;
    }

    /**
     * Success flag exactly as passed to the constructor.
     */
    public boolean isSucess() {
        return ib_sucesso;
    }

    public String getIdentificador() {
        return is_identificador;
    }

    public String getEstabelecimento() {
        return is_estabelecimento;
    }

    public String getLoja() {
        return is_loja;
    }

    public String getTerminal() {
        return is_terminal;
    }

    public String getMensagem() {
        return is_mensagem;
    }

    public String getPublicKey() {
        return is_public_key;
    }

    public String token() {
        return is_token;
    }
}
