package dalbetor.client.interaction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acompanha as etapas da atualizacao da configuracao: guarda a etapa atual e registra cada mudanca no log.
 */
public class StatusUpdateControler
        implements IUpdateConfiguration {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatusUpdateControler.class);

    private volatile StatusUpdate io_status = StatusUpdate.NONE;

    @Override
    public void statusUpdate(StatusUpdate ao_status) {
        if (ao_status != io_status) {
            LOGGER.info("configuracao do terminal: {} -> {}", io_status, ao_status);
        }
        io_status = ao_status;
    }
}
