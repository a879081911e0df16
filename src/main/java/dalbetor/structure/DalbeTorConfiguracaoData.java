package dalbetor.structure;

import java.io.Serializable;

/**
 * Configuracao do terminal recebida do servidor (ativacao e configuracao de transacao) e gravada no arquivo .conf.
 * in_bits_index e in_parametros_index sao pares {indice em io_cfg_parametro, indice em io_valor_loja_bits / io_valor_loja_parametro}.
 */
public class DalbeTorConfiguracaoData
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public DalbeTorConfiguracaoTerminal io_cfg_terminal;
    public Loja io_cfg_loja;
    public String is_cfg_estabelecimento;
    public String is_cfg_comunicacao;
    public DalbeTorConfiguracaoParametro[] io_cfg_parametro;
    public int[][] in_bits_index;
    public int[][] in_parametros_index;
    public boolean ib_rede_menor_taxa;
    public VSPagueCartaoBandeiraAid[] io_cfg_application_identifier;
    private int in_layout;
    private boolean ib_baixar_configuracao;
    private VSPagueConfiguracaoChavesCriptograficas io_chaves_criptograficas;
    private String is_valor_taxa;
    private String[] is_aids_especiais;

    public int getLayout() {
        return in_layout;
    }

    public void setLayout(int an_layout) {
        in_layout = an_layout;
    }

    public boolean isBaixarConfiguracao() {
        return ib_baixar_configuracao;
    }

    public void setBaixarConfiguracao(boolean ab_baixar) {
        ib_baixar_configuracao = ab_baixar;
    }

    public VSPagueConfiguracaoChavesCriptograficas getChavesCriptograficas() {
        return io_chaves_criptograficas;
    }

    public void setChavesCriptograficas(VSPagueConfiguracaoChavesCriptograficas ao_chaves) {
        io_chaves_criptograficas = ao_chaves;
    }

    /** Taxa da transacao em texto decimal ("1.50"), ou null. */
    public String getValorTaxa() {
        return is_valor_taxa;
    }

    public void setValorTaxa(String as_valor_taxa) {
        is_valor_taxa = as_valor_taxa;
    }

    /** AIDs lidos primeiro pelo pinpad quando nao ha voucher escolhido. */
    public String[] getAidsEspeciais() {
        return is_aids_especiais;
    }

    public void setAidsEspeciais(String[] as_aids) {
        is_aids_especiais = as_aids;
    }

    /** Dados da loja. */
    public static class Loja
            implements Serializable {

        private static final long serialVersionUID = 1L;

        public String is_cnpj_cpf;

        public String getCnpjCpf() {
            return is_cnpj_cpf;
        }
    }
}
