package dalbetor.client.interaction;

/**
 * Recebe as etapas da atualizacao da configuracao do terminal.
 */
public interface IUpdateConfiguration {

    void statusUpdate(StatusUpdate ao_status);
}
