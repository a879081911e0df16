package dalbetor.client.interaction;

/**
 * Etapas da atualizacao da configuracao do terminal (ativacao) informadas ao IUpdateConfiguration.
 */
public enum StatusUpdate {
    NONE,
    REQUEST_CONF_FULL,
    PROCESSING_CONF,
    PROCESSED_CONF,
    ERROR_PROCESSED_CONF,
    NOT_CONF
}
