package dalbetor.structure;

import java.io.Serializable;

/**
 * Resposta do servico de ativacao: situacao do terminal, versao do servidor e a configuracao enviada.
 */
public class DalbeTorActivate
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public boolean ib_active;
    public String is_application_version;
    public DalbeTorConfiguracaoData io_cfg_data;

    public DalbeTorActivate() {
    }

    public DalbeTorActivate(DalbeTorConfiguracaoData ao_cfg_data, boolean ab_active, String as_application_version) {
        io_cfg_data = ao_cfg_data;
        ib_active = ab_active;
        is_application_version = as_application_version;
    }
}
