package dalbetor.client.graphic.transacao;

import lib.type.VeSInteger;

import dalbetor.client.graphic.DalbeTorNoFocusChangeSign;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorProcessamentoException;

/**
 * Campo da quantidade de parcelas, coletado nas vendas financiadas e no crediario (as listas de opcoes de parcela
 * voltam a ele para uma nova simulacao).
 */
public class DalbeTorCampoTransacaoParcelas extends DalbeTorCampoTransacaoDado {

    private static final long serialVersionUID = 1L;

    public DalbeTorCampoTransacaoParcelas() {
        super("Parcelas", "transacao_parcela", "Quantidade de parcelas");
    }

    /** Quantidade ja informada na transacao. */
    @Override
    protected Object FixedValueGet() {
        return ParametersGet().in_parcelas;
    }

    /** Parcelas so nas vendas financiadas ou no crediario. */
    @Override
    public boolean isCollect() {
        return ParametersGet().is_financiado != null || DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO.equals(ParametersGet().is_pagamento);
    }

    /** A quantidade deve ser um numero de 1 em diante. */
    @Override
    protected void DadoSet(String as_parcelas) throws DalbeTorNoFocusChangeSign {
        if (!as_parcelas.matches("\\d{1,3}") || Integer.parseInt(as_parcelas) < 1) {
            throw new DalbeTorNoFocusChangeSign("Quantidade de parcelas inv\u00e1lida.");
        }
        ParametersGet().in_parcelas = new VeSInteger(as_parcelas);
    }

    @Override
    public void DadoGravar() throws DalbeTorProcessamentoException {
        if (io_transaction_manager.DatastoreGet() != null) {
            io_transaction_manager.DatastoreGet().TransacaoFinalizar();
        }
    }
}
