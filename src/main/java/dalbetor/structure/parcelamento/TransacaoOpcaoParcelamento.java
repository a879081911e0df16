/*
 * Serializable container for the instalment options the server returns. It holds an array of
 * Informacao entries, and each entry is fixed at construction with its display text, a
 * confirmation description and the instalment count. The outer array can be replaced through
 * setInformacoes.
 */
package dalbetor.structure.parcelamento;

import java.io.Serializable;

import lib.type.VeSInteger;

/**
 * Opcoes de parcelamento devolvidas pelo servidor na consulta de financiado.
 */
public class TransacaoOpcaoParcelamento
        implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setInformacoes is called. The array is kept by reference, not copied.
     */
    private Informacao[] io_informacoes;

    public Informacao[] getInformacoes() {
        return io_informacoes;
    }

    public void setInformacoes(Informacao[] ao_informacoes) {
        io_informacoes = ao_informacoes;
    }

    /** Uma opcao: texto apresentado, descricao para confirmacao e quantidade de parcelas. */
    public static class Informacao
            implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String is_informacao;
        private final String is_descricao;
        private final VeSInteger in_quantidade_parcela;

        /**
         * All three values are stored as given, without null checks, and cannot change afterwards.
         */
        public Informacao(String as_informacao, String as_descricao, VeSInteger an_quantidade_parcela) {
            is_informacao = as_informacao;
            is_descricao = as_descricao;
            in_quantidade_parcela = an_quantidade_parcela;
        }

        public String getInformacao() {
            return is_informacao;
        }

        public String getDescricao() {
            return is_descricao;
        }

        public VeSInteger getQuantidadeParcela() {
            return in_quantidade_parcela;
        }
    }
}
