/*
 * Installment-option query button, shown only for crediario payments or customer-financed
 * transactions. DadoConsistir turns the original transaction into a financed query and sends it
 * through the parent's send and receive. TransactionResultOnVideoShow then restores the original
 * configuration. On an OK response it copies the crediario or installment-option result onto the
 * original transaction; otherwise it shows the parent's result and finalizes the window
 * components. In both cases the original transaction becomes current again. The cardholder
 * password is not collected for this query.
 */
package dalbetor.client.graphic.transacao.cartao;

import dalbetor.client.graphic.DalbeTorNoFocusChangeSign;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorTransacao;

/**
 * Botao de consulta das opcoes de parcelamento.
 */
public class VSPagueClientBotaoTransacaoCartaoConsultaOpcaoParcelamento
    extends DalbeTorBotaoCartaoProcessar
{

    /**
     * Constructor.
     */
    public VSPagueClientBotaoTransacaoCartaoConsultaOpcaoParcelamento()
    {
        is_hint = "Consulta opções de Parcela";
    }

    /**
     * Efetua consistencia do campo.
     *
     * @throws DalbeTorNoFocusChangeSign     Se o campo vai perder o foco forcadamente.
     */
    @Override
    public final void DadoConsistir()
        throws DalbeTorProcessamentoException, DalbeTorNoFocusChangeSign
    {//Envia a consulta e apresenta o resultado.

        try {
            TransactionToServerSendAndReceive();

            final DalbeTorTransacao lo_transacao = io_transaction_manager.TransactionGet();

            // The result is shown while holding the transaction manager's lock; a null transaction
            // shows nothing.
            synchronized (io_transaction_manager) {

                if (lo_transacao != null) {
                    TransactionResultOnVideoShow();
                }
            }
        } catch (final Exception ex) {
            // Any failure during the send or the display cancels the transaction with that
            // exception.
            TransactionCancel(ex);
        }

    }

    @Override
    protected final void TransactionResultOnVideoShow()
    {
        // The original configuration is restored first, so the transaction read next is the
        // original and not the query.
        io_transaction_manager.DatastoreGet().stateRecovery(TransacaoConfiguracaoOriginalGet());
        final DalbeTorTransacao lo_transacao_original = io_transaction_manager.DatastoreGet().TransacaoGet();

        if (ParametersGet().is_resposta != null &&
            DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(ParametersGet().is_resposta)) {

            // Crediario data takes precedence; the installment option is copied only when there is
            // no crediario data, and nothing is copied when both are absent.
            if (ParametersGet().TransacaoCrediarioGet() != null) {
                lo_transacao_original.TransacaoCrediarioSet(ParametersGet().TransacaoCrediarioGet());

            } else if (ParametersGet().getTransacaoOpcaoParcelamento() != null) {
                lo_transacao_original.setTransacaoOpcaoParcelamento(ParametersGet().getTransacaoOpcaoParcelamento());
            }
        } else {
            super.TransactionResultOnVideoShow();
            io_transaction_manager.io_wn_processar.TransacaoComponentesFinalizar();
        }

        // Runs on both the success and failure paths, so the query never stays current.
        io_transaction_manager.TransactionSet(lo_transacao_original);
    }

    @Override
    public final boolean isCollect()
    {//Define se sera visivel ou nao o botao

        boolean lb_retorno = true;

        // For example, a crediario payment or a customer-financed value returns true; any other
        // payment with any other financing returns false.
        if (!DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO.equals(ParametersGet().is_pagamento)
            && !DalbeTorClientUtil.TRANSACAO_FINANCIADO_CLIENTE.equals(ParametersGet().is_financiado)) {
            lb_retorno = false;
        }
        return lb_retorno;
    }

    @Override
    public final void PreConsistenciaFazer()
        throws DalbeTorProcessamentoException
    {

        // Visibility is settled when the button is prepared, and it always starts disabled.
        setVisible(isCollect());
        setEnabled(false);
    }

    @Override
    protected final void TransactionToServerSendAndReceive()
        throws Exception
    {//Altera a transacao original para consulta de financiado e a envia.

        // The original transaction is changed into a financed query carrying its product before
        // the parent sends it.
        TransacaoOriginalAlterar(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_FINANCIADO,
            ParametersGet().is_transacao_produto);
        ib_transaction_send = true;

        super.TransactionToServerSendAndReceive();
    }

    @Override
    protected final void SenhaPortadorColetar()
        throws Exception
    {//Esta consulta nao coleta a senha do portador.
    }
}
