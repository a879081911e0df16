package dalbetor.client.active;

import dalbetor.infrastucture.ClientUrls;

/**
 * Ambientes do servico de ativacao; cada um usa a URL base do mesmo ambiente do servidor.
 */
public enum ActivationEnvironment {
    PROD(ClientUrls.PROD),
    DEV(ClientUrls.DEV),
    QA(ClientUrls.QA),
    REGRESSIVO(ClientUrls.REGRESSIVO),
    PARTNER(ClientUrls.PARTNER),
    LOCALHOST(ClientUrls.LOCALHOST);

    private final ClientUrls io_url;

    ActivationEnvironment(ClientUrls ao_url) {
        io_url = ao_url;
    }

    public String url() {
        return io_url.url();
    }

    /** Ambiente pelo nome (sem diferenciar maiusculas); null quando desconhecido. */
    public static ActivationEnvironment stringToEnum(String as_name) {
        for (ActivationEnvironment lo_environment : values()) {
            if (lo_environment.name().equalsIgnoreCase(as_name)) {
                return lo_environment;
            }
        }
        return null;
    }
}
