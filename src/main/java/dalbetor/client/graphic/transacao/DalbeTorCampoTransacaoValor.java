/*
 * Handles the transaction amount. A value the transaction already holds ends collection in the
 * base class. Otherwise, only for the listed types, it is typed or received and then checked by
 * DadoSet. The checked text is stored as a VeSDecimal in in_valor, with a comma converted to a
 * dot.
 */
package dalbetor.client.graphic.transacao;

import java.util.Arrays;
import java.util.List;

import lib.type.VeSDecimal;

import dalbetor.client.graphic.DalbeTorNoFocusChangeSign;
import dalbetor.common.DalbeTorClientUtil;

/**
 * Valor da transacao (transacao_valor da aplicacao comercial), nos tipos que o levam.
 */
public class DalbeTorCampoTransacaoValor extends DalbeTorCampoTransacaoDado {

    private static final long serialVersionUID = 1L;
    /**
     * These are the types that carry an amount; for any other type isCollect is false and in_valor
     * stays as it is.
     */
    private static final List<String> TIPOS = Arrays.asList(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SACAR,
            DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PAGAR, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_RECARREGAR,
            DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_SOLICITAR, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_ADICIONAR,
            DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_FINANCIADO,
            DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR);

    public DalbeTorCampoTransacaoValor() {
        super("Valor", "transacao_valor", "Valor da transa\u00e7\u00e3o");
    }

    @Override
    protected Object FixedValueGet() {
        // A null here means the amount is not known yet, so the base class collects it.
        return ParametersGet().in_valor;
    }

    @Override
    public boolean isCollect() {
        return TIPOS.contains(ParametersGet().is_tipo);
    }

    /** Valor maior que zero, com ate duas casas decimais (virgula ou ponto). */
    @Override
    protected void DadoSet(String as_texto) throws DalbeTorNoFocusChangeSign {
        // The pattern allows up to 9 integer digits and an optional 1 or 2 decimals. "10", "10,5"
        // and "10.50" pass, while "1.234,56", "-5" and ",5" fail. The zero check then refuses "0"
        // and "0,00".
        if (!as_texto.matches("\\d{1,9}([.,]\\d{1,2})?") || new VeSDecimal(as_texto.replace(',', '.')).compareTo(0) <= 0) {
            throw new DalbeTorNoFocusChangeSign("Valor inv\u00e1lido.");
        }
        // The comma becomes a dot before parsing, so "10,5" is stored as 10.5.
        ParametersGet().in_valor = new VeSDecimal(as_texto.replace(',', '.'));
    }
}
