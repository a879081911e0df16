/*
 * Tracks which configuration entries still fit the transaction under way, as lists of index pairs
 * in which the first number picks a network entry in io_cfg_parametro and the second a combination
 * or a store parameter inside it. IndexInicializar fills both lists with every pair, from the
 * constructor and again on reset, and callers then narrow them. StateGet snapshots the
 * transaction, both lists and the configuration arrays, and StateRecovery puts them back, so a
 * query transaction can run and the original search can resume afterwards.
 */
package dalbetor.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * Pesquisa na configuracao: guarda a transacao em andamento e os indices ainda validos para ela,
 * pares {parametro, combinacao} (io_bits_index) e {parametro, parametro da loja} (io_parametros_index).
 */
public class DalbeTorConfiguracaoPesquisar
        implements Cloneable {

    protected final DalbeTorConfiguracaoData io_cfg_data;
    protected DalbeTorTransacao io_transacao;
    /**
     * List copies share the int[] pairs; this works because nothing here writes into a pair.
     */
    protected ArrayList<int[]> io_bits_index = new ArrayList<>();
    protected ArrayList<int[]> io_parametros_index = new ArrayList<>();
    protected List<String> io_aids_primeira_leitura;

    public DalbeTorConfiguracaoPesquisar(DalbeTorConfiguracaoData ao_cfg_data) {
        io_cfg_data = ao_cfg_data;
        // Runs here so a new search starts with every pair; with io_cfg_parametro null both lists
        // stay empty.
        IndexInicializar();
    }

    public DalbeTorConfiguracaoData ConfiguracaoDataGet() {
        return io_cfg_data;
    }

    /** Todas as combinacoes e parametros de todas as redes da configuracao. */
    protected void IndexInicializar() {
        io_bits_index = new ArrayList<>();
        io_parametros_index = new ArrayList<>();
        DalbeTorConfiguracaoParametro[] lo_parametros = io_cfg_data.io_cfg_parametro;
        // Example: two networks with 3 and 2 combinations give the pairs {0,0}, {0,1}, {0,2},
        // {1,0}, {1,1}.
        for (int ln_parametro = 0; lo_parametros != null && ln_parametro < lo_parametros.length; ln_parametro++) {
            for (int ln_bits = 0; lo_parametros[ln_parametro].io_valor_loja_bits != null && ln_bits < lo_parametros[ln_parametro].io_valor_loja_bits.length; ln_bits++) {
                io_bits_index.add(new int[] { ln_parametro, ln_bits });
            }
            for (int ln_loja = 0; lo_parametros[ln_parametro].io_valor_loja_parametro != null && ln_loja < lo_parametros[ln_parametro].io_valor_loja_parametro.length; ln_loja++) {
                io_parametros_index.add(new int[] { ln_parametro, ln_loja });
            }
        }
    }

    /** Guarda uma copia da transacao e os indices atuais. */
    public DalbeTorConfiguracaoPesquisarState StateGet() {
        // Clones the transaction, so later changes to the live transaction leave the snapshot
        // unchanged.
        return new DalbeTorConfiguracaoPesquisarState(this, true);
    }

    public void StateRecovery(DalbeTorConfiguracaoPesquisarState ao_state) {
        if (ao_state != null) {
            io_transacao = ao_state.io_transacao;
            // Copies the saved lists, so filtering after recovery leaves the snapshot intact and
            // it can be restored again.
            io_bits_index = new ArrayList<>(ao_state.io_bits_index);
            io_parametros_index = new ArrayList<>(ao_state.io_parametros_index);
            io_aids_primeira_leitura = ao_state.io_aids_primeira_leitura;
            // Writes back into the shared configuration object, because a query's configuration
            // may have replaced these arrays there.
            io_cfg_data.io_cfg_parametro = ao_state.io_cfg_parametro;
            io_cfg_data.in_bits_index = ao_state.in_cfg_bits_index;
            io_cfg_data.in_parametros_index = ao_state.in_cfg_parametros_index;
        }
    }

    /** Estado salvo da pesquisa, para voltar a transacao original depois de uma transacao de consulta. */
    public static class DalbeTorConfiguracaoPesquisarState {

        private final DalbeTorTransacao io_transacao;
        private final ArrayList<int[]> io_bits_index;
        private final ArrayList<int[]> io_parametros_index;
        private final List<String> io_aids_primeira_leitura;
        private final DalbeTorConfiguracaoParametro[] io_cfg_parametro;
        /** indices that came with the configuration (a query's configuration replaces them too) */
        private final int[][] in_cfg_bits_index;
        private final int[][] in_cfg_parametros_index;

        DalbeTorConfiguracaoPesquisarState(DalbeTorConfiguracaoPesquisar ao_pesquisar, boolean ab_transacao_copiar) {
            // With ab_transacao_copiar false the same transaction object is kept, so later changes
            // to it show through the snapshot.
            io_transacao = ab_transacao_copiar && ao_pesquisar.io_transacao != null ? ao_pesquisar.io_transacao.clone() : ao_pesquisar.io_transacao;
            io_bits_index = new ArrayList<>(ao_pesquisar.io_bits_index);
            io_parametros_index = new ArrayList<>(ao_pesquisar.io_parametros_index);
            io_aids_primeira_leitura = ao_pesquisar.io_aids_primeira_leitura;
            // Keeps references only; if the contents of these arrays are edited later, the
            // snapshot sees the edits.
            io_cfg_parametro = ao_pesquisar.io_cfg_data.io_cfg_parametro;
            in_cfg_bits_index = ao_pesquisar.io_cfg_data.in_bits_index;
            in_cfg_parametros_index = ao_pesquisar.io_cfg_data.in_parametros_index;
        }
    }

    public static class DalbeTorConfiguracaoPesquisarException
            extends Exception {

        private static final long serialVersionUID = 1L;

        public DalbeTorConfiguracaoPesquisarException(String as_message) {
            super(as_message);
        }
    }
}
