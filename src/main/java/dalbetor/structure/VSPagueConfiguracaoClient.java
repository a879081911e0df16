package dalbetor.structure;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Datastore do layout 2 em diante: a configuracao vem do servidor a cada transacao, ja com os indices escolhidos
 * por ele (in_bits_index, in_parametros_index), que sao o ponto de partida dos filtros.
 */
public class VSPagueConfiguracaoClient
        extends DalbeTorConfiguracaoClient {

    public VSPagueConfiguracaoClient(DalbeTorConfiguracaoData ao_cfg_data) {
        super(ao_cfg_data);
    }

    @Override
    protected void IndexInicializar() {
        if (io_cfg_data.in_bits_index == null || io_cfg_data.in_parametros_index == null) {
            super.IndexInicializar();
        } else {
            io_bits_index = new ArrayList<>(Arrays.asList(io_cfg_data.in_bits_index));
            io_parametros_index = new ArrayList<>(Arrays.asList(io_cfg_data.in_parametros_index));
        }
    }
}
