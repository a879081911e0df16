/*
 * Holds one payment transaction as it moves between the operator or automation, the pinpad and the
 * server: the request, card and PIN data, installment and currency options, and the server's
 * reply. DalbeTorTransacaoKeyword turns every non-static, non-transient field, private ones
 * included, into a tag named after that field, so each field's name and type are part of the text
 * exchanged with the server. Card data sits in a nested TransacaoCartao that the encrypt setters
 * create on first use, and clone copies that card separately while sharing every other referenced
 * object.
 */
package dalbetor.structure;

import java.io.Serializable;

import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

import dalbetor.structure.parcelamento.TransacaoOpcaoParcelamento;

/**
 * Transacao TEF: pedido do operador/automacao, envio ao servidor (texto de palavras-chave, ver DalbeTorTransacaoKeyword) e resposta.
 */
public class DalbeTorTransacao
        implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    /**
     * Renaming or adding any field in this class changes the tags written and read by
     * DalbeTorTransacaoKeyword; on reading, a tag with no matching field is skipped.
     */
    public String is_estabelecimento;
    public String is_loja;
    public String is_terminal;
    public String is_rede;
    public String is_rede_versao;
    public String is_tipo;
    public String is_tipo_original;
    public String is_resposta;
    public String is_resposta_mensagem;
    public String is_resposta_video;
    public String is_resposta_video_cliente;
    public String is_comprovante_primeira_via;
    public String is_comprovante_segunda_via;
    public String is_comprovante_resumido;
    public String is_transacao_produto;
    public String is_pagamento;
    public String is_financiado;
    public String is_transacao_submerchant_endereco;
    public String is_transacao_submerchant_cnpj;
    public String is_autorizacao;
    public String is_codigo_barra;
    public String[] is_transacao_pendente_transacao_resposta;

    public VeSInteger in_sequencial_client;
    public VeSInteger in_sequencial;
    public VeSInteger in_nsu;
    public VeSInteger in_nsu_original;
    public VeSInteger in_perna;
    /** Segundos. */
    public VeSInteger in_timeout;
    public VeSInteger in_parametro_sequencial;
    public VeSInteger in_bits_sequencial;
    public VeSInteger in_parcelas;
    public VeSInteger in_parcelas_original;
    public VeSInteger in_moeda;
    public VeSInteger in_codigo_barra;
    public VeSInteger[] in_transacao_pendente_dalbetor_codigo;
    public VeSInteger[] in_transacao_pendente_perna;
    public VeSDecimal in_valor;
    public VeSDecimal in_valor_original;
    public VeSDecimal in_transacao_taxa;
    public VeSDecimal in_taxa_servico;
    public VeSDecimal in_taxa_embarque;
    public VeSDecimal in_valor_entrada;

    /** QR code (imagem) em Base64. */
    public byte[] ih_codigo_barra;
    public VBIDatetime id_server_enviado_data_hora;
    public VBIDatetime id_client_recebido_data_hora;
    /**
     * Primitive: false is left out of the keyword text, and when the tag is absent the field reads
     * back as false.
     */
    public boolean ib_tem_resposta;

    /**
     * Goes into the keyword text as Base64 of its Java serialization, so the stored throwable must
     * serialize for that text to be built.
     */
    public Throwable io_problem;
    public DalbeTorParametroInfo io_parametros_info;
    public TerminalInfo io_terminal_info;
    public Serializable io_transacao_confirmacao_positiva_tela;

    /**
     * Several of these private fields have only a setter; they still travel in the keyword text
     * because DalbeTorTransacaoKeyword reads every field by reflection.
     */
    private boolean ib_baixa_tecnica_processar;
    private String[] is_redes_pinpad;
    private String is_tipo_desfazimento;
    private boolean ib_abort_qrcode_pinpad;
    private String is_payment_id;
    private boolean ib_dcc;
    private TransacaoConversaoMoeda io_conversao_moeda;
    private TransacaoCartao io_cartao;
    private TransacaoCrediario io_crediario;
    private TransacaoOpcaoParcelamento io_opcao_parcelamento;
    private int in_senha_criptografia_modo;
    private byte[] ih_senha_criptografada;
    private byte[] ih_senha_ksn;

    /**
     * Leaves every other field null, false or 0; DalbeTorTransacaoKeyword starts its empty
     * transaction through this constructor with a null type.
     */
    public DalbeTorTransacao(String as_tipo) {
        is_tipo = as_tipo;
    }

    public DalbeTorTransacao(String as_tipo, VeSInteger an_sequencial_client) {
        is_tipo = as_tipo;
        in_sequencial_client = an_sequencial_client;
    }

    /** Copia com o cartao copiado a parte: limpar os dados do cartao na copia nao altera esta transacao. */
    @Override
    public DalbeTorTransacao clone() {
        try {
            // super.clone copies every field as is, so arrays and other objects (reply arrays,
            // parameter info, crediario, installment option) are shared with the original; only
            // the card is replaced by its own copy, and a null card stays null.
            DalbeTorTransacao lo_copia = (DalbeTorTransacao) super.clone();
            lo_copia.io_cartao = io_cartao == null ? null : io_cartao.clone();
            return lo_copia;
        } catch (CloneNotSupportedException ex) {
            // Cannot happen while the class implements Cloneable; it is rethrown unchecked so
            // clone needs no throws clause.
            throw new IllegalStateException(ex);
        }
    }

    public void setBaixaTecnicaProcessar(boolean ab_processar) {
        ib_baixa_tecnica_processar = ab_processar;
    }

    public void setRedesPinpad(String[] as_redes) {
        is_redes_pinpad = as_redes;
    }

    public void setTipoDesfazimento(String as_tipo) {
        is_tipo_desfazimento = as_tipo;
    }

    public boolean isAbortQrCodePinpad() {
        return ib_abort_qrcode_pinpad;
    }

    public void setAbortQrCodePinpad(boolean ab_abort) {
        ib_abort_qrcode_pinpad = ab_abort;
    }

    public String getPaymentId() {
        return is_payment_id;
    }

    public void setPaymentId(String as_payment_id) {
        is_payment_id = as_payment_id;
    }

    public void setDcc(boolean ab_dcc) {
        ib_dcc = ab_dcc;
    }

    public TransacaoConversaoMoeda TransacaoConversaoMoedaGet() {
        return io_conversao_moeda;
    }

    public void TransacaoConversaoMoedaSet(TransacaoConversaoMoeda ao_conversao) {
        io_conversao_moeda = ao_conversao;
    }

    public TransacaoCartao TransacaoCartaoGet() {
        return io_cartao;
    }

    public void TransacaoCartaoSet(TransacaoCartao ao_cartao) {
        io_cartao = ao_cartao;
    }

    public TransacaoCrediario TransacaoCrediarioGet() {
        return io_crediario;
    }

    public void TransacaoCrediarioSet(TransacaoCrediario ao_crediario) {
        io_crediario = ao_crediario;
    }

    public TransacaoOpcaoParcelamento getTransacaoOpcaoParcelamento() {
        return io_opcao_parcelamento;
    }

    public void setTransacaoOpcaoParcelamento(TransacaoOpcaoParcelamento ao_opcao) {
        io_opcao_parcelamento = ao_opcao;
    }

    /**
     * Same effect as setTransacaoOpcaoParcelamento(null); the keyword text then leaves this tag
     * out.
     */
    public void transacaoOpcaoParcelamentoRemove() {
        io_opcao_parcelamento = null;
    }

    /** Bloco de senha cifrado pelo pinpad, com o modo de criptografia e o KSN (DUKPT). */
    public void DataEncryptSenhaSet(int an_modo, byte[] ah_pin_block, byte[] ah_ksn) {
        // The three values are stored as given, without copying the arrays, and a later call
        // replaces all three together.
        in_senha_criptografia_modo = an_modo;
        ih_senha_criptografada = ah_pin_block;
        ih_senha_ksn = ah_ksn;
    }

    public void DataEncryptCartaoNumeroSet(byte[] ah_dado, byte[] ah_ksn, byte[] ah_iv) {
        // Creates the card object if none exists yet, so the encrypted number can arrive before
        // any other card data.
        TransacaoCartao lo_cartao = CartaoGarantir();
        lo_cartao.ih_cartao_numero_criptografado = ah_dado;
        lo_cartao.ih_cartao_numero_ksn = ah_ksn;
        // The card holds one IV for the number and both tracks, so it keeps the IV from the latest
        // of the three encrypt setters.
        lo_cartao.ih_iv = ah_iv;
    }

    public void DataEncryptTrilha1Set(byte[] ah_dado, byte[] ah_ksn, byte[] ah_iv) {
        TransacaoCartao lo_cartao = CartaoGarantir();
        lo_cartao.ih_cartao_trilha1_criptografada = ah_dado;
        lo_cartao.ih_cartao_trilha1_ksn = ah_ksn;
        lo_cartao.ih_iv = ah_iv;
    }

    public void DataEncryptTrilha2Set(byte[] ah_dado, byte[] ah_ksn, byte[] ah_iv) {
        TransacaoCartao lo_cartao = CartaoGarantir();
        lo_cartao.ih_cartao_trilha2_criptografada = ah_dado;
        lo_cartao.ih_cartao_trilha2_ksn = ah_ksn;
        lo_cartao.ih_iv = ah_iv;
    }

    private TransacaoCartao CartaoGarantir() {
        // Created lazily; after that, every encrypt setter reuses the same card object until
        // TransacaoCartaoSet replaces it.
        if (io_cartao == null) {
            io_cartao = new TransacaoCartao();
        }
        return io_cartao;
    }

    /** Dados do cartao lido ou digitado. */
    public static class TransacaoCartao
            implements Serializable, Cloneable {

        private static final long serialVersionUID = 1L;

        public String is_aid;
        public String is_tipo;
        public String is_cartao_numero;
        public String is_cvv2;
        public byte[] ih_cartao_trilha1;
        public byte[] ih_cartao_trilha2;
        public VBIDatetime id_validade;
        public String is_entrada;
        public String is_entrada_original;
        public VeSInteger in_cartao_country_issuer;
        public String is_tag_chip;
        public String is_nome;
        public String is_cartao_aplicacao_titulo;
        public byte[] ih_cartao_numero_criptografado;
        public byte[] ih_cartao_numero_ksn;
        public byte[] ih_cartao_trilha1_criptografada;
        public byte[] ih_cartao_trilha1_ksn;
        public byte[] ih_cartao_trilha2_criptografada;
        public byte[] ih_cartao_trilha2_ksn;
        public byte[] ih_iv;
        /**
         * Private, so it is reached only through its getter and setter; like the public fields,
         * clone copies it and Java serialization includes it.
         */
        private String is_tipo_cartao_original;

        public String getTipoCartaoOriginal() {
            return is_tipo_cartao_original;
        }

        public void setTipoCartaoOriginal(String as_tipo) {
            is_tipo_cartao_original = as_tipo;
        }

        @Override
        public TransacaoCartao clone() {
            try {
                // Field-by-field copy: the byte arrays and other objects are the same instances as
                // in the original, so only reassigning a field in the copy leaves the original
                // untouched.
                return (TransacaoCartao) super.clone();
            } catch (CloneNotSupportedException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** Opcoes de crediario devolvidas pelo servidor. */
    public static class TransacaoCrediario
            implements Serializable {

        private static final long serialVersionUID = 1L;

        public Informacoes[] io_informacao;

        public static class Informacoes
                implements Serializable {

            private static final long serialVersionUID = 1L;

            public String is_informacao;
            public String is_descricao;
            public VeSInteger in_quantidade_parcela;
        }
    }

    /** Resultado da consulta de moeda do portador (DCC). */
    public static class TransacaoConversaoMoeda
            implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Boolean rather than boolean, so null (no answer) stays distinct from false.
         */
        public Boolean ib_cartao_vender_dcc;
    }

    /** Dados do pinpad para a baixa tecnica. */
    public static class TerminalInfo
            implements Serializable {

        private static final long serialVersionUID = 1L;

        public String is_pinpad_serial_number;
        public String is_pinpad_model;
        public String is_pinpad_specification_version;
        public String is_pinpad_firmware_version;
    }
}
