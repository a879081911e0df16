/*
 * Handles the NSU of the original transaction. When the transaction already holds in_nsu_original,
 * the base class shows it and ends collection. Otherwise, and only for the listed types, the
 * operator or the commercial application supplies the text, and DadoSet checks it before storing
 * it.
 */
package dalbetor.client.graphic.transacao;

import java.util.Arrays;
import java.util.List;

import lib.type.VeSInteger;

import dalbetor.client.graphic.DalbeTorNoFocusChangeSign;
import dalbetor.common.DalbeTorClientUtil;

/**
 * NSU da transacao original (transacao_nsu da aplicacao comercial), nos tipos que tratam uma transacao ja feita.
 */
public class DalbeTorCampoTransacaoNsu extends DalbeTorCampoTransacaoDado {

    private static final long serialVersionUID = 1L;
    /**
     * Only these types make isCollect true; for any other type the field is skipped whole, with no
     * wait and no write.
     */
    private static final List<String> TIPOS = Arrays.asList(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR,
            DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONFIRMAR, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_ADICIONAR,
            DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_PESQUISAR);

    public DalbeTorCampoTransacaoNsu() {
        super("NSU Original", "transacao_nsu", "NSU da transa\u00e7\u00e3o original");
    }

    @Override
    protected Object FixedValueGet() {
        // A null here means the NSU is still unknown, so the base class goes on to collect it.
        return ParametersGet().in_nsu_original;
    }

    @Override
    public boolean isCollect() {
        return TIPOS.contains(ParametersGet().is_tipo);
    }

    @Override
    protected void DadoSet(String as_texto) throws DalbeTorNoFocusChangeSign {
        // The text arrives trimmed. It must be 1 to 9 digits, so "" and "12a" are refused, while
        // "123456789" still fits in an int.
        if (!as_texto.matches("\\d{1,9}")) {
            throw new DalbeTorNoFocusChangeSign("NSU inv\u00e1lido.");
        }
        ParametersGet().in_nsu_original = new VeSInteger(as_texto);
    }
}
