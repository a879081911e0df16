package dalbetor.structure;

import java.io.Serializable;

import lib.type.VeSInteger;

/**
 * Configuracao de uma rede para a loja: a rede, as combinacoes permitidas de transacao ("bits") e os parametros da loja.
 * Um campo null numa combinacao vale para qualquer valor.
 */
public class DalbeTorConfiguracaoParametro
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public DalbeTorValorLojaRedeConfiguracao io_valor_loja_rede;
    public ValorLojaBits[] io_valor_loja_bits;
    public ValorLojaParametro[] io_valor_loja_parametro;

    /** Combinacao permitida de tipo de transacao, entrada, tipo de cartao, produto, pagamento, financiador e faixa de BIN. */
    public static class ValorLojaBits
            implements Serializable {

        private static final long serialVersionUID = 1L;

        public VeSInteger in_bits_sequencial;
        public String is_transacao_tipo;
        public String is_cartao_entrada;
        public String is_tipo_cartao;
        public String is_transacao_produto;
        public String is_pagamento;
        public String is_financiado;
        public String is_cartao_bin_inicial;
        public String is_cartao_bin_final;
        /** Consulta vinculada (botao "Consultar") antes da transacao. */
        public boolean ib_consulta_vinculada;
    }

    /** Parametro da loja numa rede para um tipo de transacao. */
    public static class ValorLojaParametro
            implements Serializable {

        private static final long serialVersionUID = 1L;

        public VeSInteger in_parametro_sequencial;
        public String is_rede;
        public String is_transacao_tipo;
        public Boolean ib_preautorizacao_consulta_moeda;
        public Boolean ib_transacao_venda_dcc;
    }
}
