package dalbetor.client.graphic.transacao;

import java.util.Arrays;

import dalbetor.client.graphic.DalbeTorListaBaseGenerica;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorConfiguracaoClient;
import dalbetor.structure.DalbeTorConfiguracaoPesquisar;

/**
 * Lista das redes da configuracao, para as transacoes da rede (consulta das ordens de servico): a rede escolhida, ou a
 * que a transacao ja traz, filtra a configuracao, que grava na transacao a rede e a sua versao.
 */
public class DalbeTorListaRede extends DalbeTorListaBaseGenerica {

    private static final long serialVersionUID = 1L;

    public DalbeTorListaRede() {
        super("Rede");
    }

    @Override
    public void PreConsistenciaFazer() throws DalbeTorProcessamentoException {
        final DalbeTorConfiguracaoClient lo_datastore = io_transaction_manager.DatastoreGet();
        io_lt_list.setListData(Arrays.stream(lo_datastore.RedeIndexGet())
                .mapToObj(ln_rede -> lo_datastore.ConfiguracaoDataGet().io_cfg_parametro[ln_rede].io_valor_loja_rede.is_rede).toArray(String[]::new));
        super.PreConsistenciaFazer();
    }

    @Override
    protected Object FixedValueGet() {
        return ParametersGet().is_rede;
    }

    @Override
    protected void DadoSet(String as_dado) {
        ParametersGet().is_rede = as_dado;
        try {
            io_transaction_manager.DatastoreGet().TransacaoCancelamentoFiltrarBits(ParametersGet());
        } catch (DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException ex) {
            LOGGER.info("{} {}", io_transaction_manager.getTransactionId(), ex.getMessage());
        }
    }
}
