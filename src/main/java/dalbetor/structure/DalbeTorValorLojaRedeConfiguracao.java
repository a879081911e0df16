package dalbetor.structure;

import java.io.Serializable;

import lib.type.VeSDecimal;
import lib.type.VeSInteger;

/**
 * Configuracao de uma rede (adquirente) para a loja: AIDs, configuracao geral, produtos e mensagens proprias.
 */
public class DalbeTorValorLojaRedeConfiguracao
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public String is_rede;
    public String is_rede_versao;
    public Chip[] io_chip;
    public Configuracao io_configuracao;
    public Produto io_produto;
    public Mensagem[] io_mensagem;

    /** Registro de AID da rede. */
    public static class Chip
            implements Serializable {

        private static final long serialVersionUID = 1L;

        public String is_application_identifier;
        public String is_tipo_cartao;
        public VeSInteger in_aid_index;
        /** Tag 9F33 em hexadecimal (6 caracteres). */
        public String is_terminal_capabilities;
        public Boolean ib_dcc_permitir;
        public Boolean ib_contactless_dcc_check_cvm_required;
        public VeSDecimal in_contactless_cvm_requered_limit;
        /** Contactless allowed for this AID (null = allowed) and its transaction limit (null = none). */
        public Boolean ib_contactless_permitir;
        public VeSDecimal in_contactless_limite_transacao;
    }

    public static class Configuracao
            implements Serializable {

        private static final long serialVersionUID = 1L;

        public VeSInteger in_emv_identificacao;
        public Boolean ib_transacao_troca_moeda;
        public Boolean permitirDCCContactlessBibliotecaCompartilhada;
        public VeSInteger in_pais_codigo;
        /** Segundos. */
        public VeSInteger in_timeout;
        /** Debito com saque (cashback) domestico pela tag 9F07 do cartao. */
        public Boolean ib_debito_especial;
        private Boolean ib_dcc_iata;

        public Boolean isDccIata() {
            return ib_dcc_iata;
        }
    }

    public static class Produto
            implements Serializable {

        private static final long serialVersionUID = 1L;

        public ProdutoServico[] io_produto_servico;
        public MensagemInformativa[] io_mensagem_informativa;

        /** Produto ou servico; tipo 1 traz informacoes adicionais, tipo 0 traz sub-produtos (marcados pela tag DF70). */
        public static class ProdutoServico
                implements Serializable {

            private static final long serialVersionUID = 1L;

            public String is_descricao;
            public VeSInteger in_tipo_produto_servico;
            public InformacaoAdicional[] io_informacao_adicional;
            public String[] io_sub_produto;

            @Override
            public String toString() {
                return is_descricao;
            }
        }

        public static class InformacaoAdicional
                implements Serializable {

            private static final long serialVersionUID = 1L;

            public String is_descricao_informacao;
        }

        public static class MensagemInformativa
                implements Serializable {

            private static final long serialVersionUID = 1L;

            public boolean ib_display_terminal;
            public String is_mensagem;
        }
    }

    /** Texto proprio da rede para uma mensagem do catalogo. */
    public static class Mensagem
            implements Serializable {

        private static final long serialVersionUID = 1L;

        public int in_codigo;
        public String is_mensagem;
    }
}
