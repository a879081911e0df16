/*
 * Runs a linked card query (address or financed) automatically when this button is prepared, then
 * puts the original transaction back. PreConsistenciaFazer snapshots the datastore state and calls
 * TransacaoTrocar with no state. That call ends the current transaction and builds a query
 * transaction carrying its card, amount, installments, payment and sub-merchant data, with
 * datastore filters applied. The query is sent through the transaction manager's process queue,
 * and TransacaoTrocar is called again with the snapshot to restore. A null result, a reported
 * problem or an exception aborts the window through TransacaoCancelar; otherwise the response
 * texts and confirmation screen are copied onto the current parameters. When isCollect is false
 * none of this runs and the button is hidden.
 */
package dalbetor.client.graphic.transacao.cartao;

import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.type.VeSMethod;

import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.graphic.DalbeTorBotaoBaseGenerico;
import dalbetor.client.graphic.transacao.DalbeTorWindowProcessar;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorConfiguracaoClient;
import dalbetor.structure.DalbeTorConfiguracaoPesquisar;
import dalbetor.structure.DalbeTorTransacao;

public class VSPagueCampoBotaoConsultarGenerico extends DalbeTorBotaoBaseGenerico {

    public VSPagueCampoBotaoConsultarGenerico()
    {
        // The button label is passed to the base class.
        super("Consultar");
    }

    /**
     * Metodo que finaliza uma transacao para gerar outra.
     *
     * @param ao_state          Configuracao antiga, caso seja para retornar a transacao antiga.
     * @param as_tipo_transacao Tipo de nova transacao solicitada.
     * @param as_tipo_produto   Tipo de produto que sera pesquisado.
     * @return Transacao de consulta gerada, ou a transacao atual ao restaurar o estado.
     * @throws Exception Excecoes genericas.
     */
    private DalbeTorTransacao TransacaoTrocar(final DalbeTorConfiguracaoClient ao_state, String as_tipo_transacao,
            String as_tipo_produto)
        throws Exception
    {//Cria uma nova transacao ou restaura a transacao anterior.
        // Starts as the current transaction, which is what the restore branch returns, since only
        // the null-state branch replaces it.
        DalbeTorTransacao lo_transacao = ParametersGet();

        // A null state means build a new query transaction; any other state means roll back to
        // that snapshot.
        if (ao_state == null) {
            io_transaction_manager.DatastoreGet().TransacaoFinalizar();

            // The new transaction reuses the client sequence of the current one and copies its
            // card, network, product, amounts and payment fields one by one.
            lo_transacao = new DalbeTorTransacao(as_tipo_transacao, ParametersGet().in_sequencial_client);
            lo_transacao.TransacaoCartaoSet(ParametersGet().TransacaoCartaoGet());
            lo_transacao.is_rede = ParametersGet().is_rede;
            lo_transacao.is_transacao_produto = ParametersGet().is_transacao_produto;
            lo_transacao.in_parametro_sequencial = ParametersGet().in_parametro_sequencial;
            lo_transacao.in_valor = ParametersGet().in_valor;
            lo_transacao.in_parcelas = ParametersGet().in_parcelas;
            lo_transacao.is_pagamento = ParametersGet().is_pagamento;
            lo_transacao.is_financiado = ParametersGet().is_financiado;
            lo_transacao.is_transacao_submerchant_endereco = ParametersGet().is_transacao_submerchant_endereco;
            lo_transacao.is_transacao_submerchant_cnpj = ParametersGet().is_transacao_submerchant_cnpj;

            // Layouts above 1 capture the network name and register the transaction with the
            // manager before configuring the client-to-server side; other layouts reset the
            // datastore with it instead.
            if (io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().getLayout() > 1) {
                lo_transacao.is_rede = io_transaction_manager.DatastoreGet().RedeNomeCapturar();


                io_transaction_manager.TransactionSet(lo_transacao);
                io_transaction_manager.io_client_to_server.configuraTransacao();
            } else {
                io_transaction_manager.DatastoreGet().Reset(lo_transacao);
            }

            try { //Cria uma nova transacao de consulta, com base nos dados da transacao anterior.
                io_transaction_manager.DatastoreGet().TransacaoTipoFiltrar(as_tipo_transacao);
                // The card number filter is null when the transaction has no card.
                io_transaction_manager.DatastoreGet().CartaoNumeroFiltrar(ParametersGet().TransacaoCartaoGet() != null
                    ? ParametersGet().TransacaoCartaoGet().is_cartao_numero : null, true);

                if (as_tipo_produto != null) {
                    io_transaction_manager.DatastoreGet().ProdutoFiltrar(as_tipo_produto);
                }
                if (ParametersGet().is_pagamento != null) {
                    io_transaction_manager.DatastoreGet().TransacaoPagamentoFormaFiltrar(ParametersGet().is_pagamento);
                }
                if (ParametersGet().is_financiado != null) {
                    io_transaction_manager.DatastoreGet().TransacaoFinanciadorFiltrar(ParametersGet().is_financiado);
                }
                if (ParametersGet().TransacaoCartaoGet() != null) {
                    final DalbeTorPinpad lo_pinpad = io_transaction_manager.io_client.PinpadGet();
                    if (lo_pinpad != null) {
                        io_transaction_manager.DatastoreGet()
                            .CartaoEntradaTipoFiltrar(ParametersGet().TransacaoCartaoGet().is_entrada, lo_pinpad.StatisticalDataGet(),
                                (lo_pinpad.in_cartao_nacionalidade != null
                                    && (VeSPinpadCompartilhado.CARTAO_NACIONALIDADE_INTERNACIONAL_COM_CHIP_EMV
                                    .compareTo(lo_pinpad.in_cartao_nacionalidade) == 0
                                    || VeSPinpadCompartilhado.CARTAO_NACIONALIDADE_NACIONAL_COM_CHIP_EMV.compareTo(
                                    lo_pinpad.in_cartao_nacionalidade) == 0))
                                    || lo_pinpad.PadraoTIBCVerificar() || (lo_pinpad.in_cartao_tipo
                                    == VeSPinpadCompartilhado.CARTAO_TIPO_MAGNETIC
                                    && lo_transacao.TransacaoCartaoGet().ih_cartao_trilha1 != null && new String(
                                    lo_transacao.TransacaoCartaoGet().ih_cartao_trilha1).endsWith("BRZ")), lo_pinpad);
                    }
                }

                io_transaction_manager.DatastoreGet().
                    TransacaoFinalizar(io_transaction_manager.io_client, io_transaction_manager.io_client.PinpadGet());
            } catch (final Exception e) {
                ; //Falhas nos filtros sao ignoradas.
            }
        } else { //Retorna o estado antigo.
            // Restores the snapshot and makes the datastore's restored transaction the manager's
            // current one.
            io_transaction_manager.DatastoreGet().stateRecovery(ao_state);
            io_transaction_manager.TransactionSet(io_transaction_manager.DatastoreGet().TransacaoGet());
        }

        return lo_transacao;
    }

    @Override
    public void PreConsistenciaFazer()
        throws DalbeTorProcessamentoException
    {

        // The button is disabled in every case; it only triggers the query or is hidden.
        setEnabled(false);

        if (isCollect()) {
            // An address query is used unless the product contains the installment-query or
            // crediario type, or the payment is crediario. Those cases use a financed
            // query. With no product, only the payment decides.
            final String ls_tipo_transacao =
                ((ParametersGet().is_transacao_produto == null
                    || !ParametersGet().is_transacao_produto.contains(DalbeTorClientUtil.TRANSACAO_PRODUTO_TIPO_CONSULTA_PARCELAS)
                    && !ParametersGet().is_transacao_produto.contains(DalbeTorClientUtil.TRANSACAO_PRODUTO_TIPO_CREDIARIO))
                    && !DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO.equals(ParametersGet().is_pagamento)) ?
                    DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_ENDERECO :
                    DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_FINANCIADO;

            // The product is passed so TransacaoTrocar filters by it; a null product skips that
            // filter.
            final String ls_tipo_produto = ParametersGet().is_transacao_produto;
            DalbeTorTransacao lo_transacao_consulta;

            // Records the chosen query type on the current parameters before the swap.
            ParametersGet().is_tipo_original = ls_tipo_transacao;

            // Snapshot taken before the swap, so both the normal path and the catch block can roll
            // back to it.
            final DalbeTorConfiguracaoClient state = io_transaction_manager.DatastoreGet().getState();

            try {
                lo_transacao_consulta = TransacaoTrocar(null, ls_tipo_transacao, ls_tipo_produto);

                io_transaction_manager.TransactionSet(lo_transacao_consulta);

                // The send is queued reflectively: TransactionSendReceive is invoked on
                // io_client_to_server with the query transaction, and its result is cast back to a
                // transaction. The label shows the query type, for example "Consultando " followed
                // by the address query type.
                lo_transacao_consulta = (DalbeTorTransacao)io_transaction_manager.ProcessAdd(
                    new VeSMethod(io_transaction_manager.io_client_to_server, "TransactionSendReceive",
                        new Class[] { DalbeTorTransacao.class }), new Object[] { lo_transacao_consulta }, true,
                    "Consultando " + lo_transacao_consulta.is_tipo, null);

                // Restores the original state right after the query, before its result is
                // inspected.
                TransacaoTrocar(state, null, null);
                // A null result is treated as a timeout. A failed query ends the transaction here,
                // with the original transaction current and nothing of the query copied.
                if (lo_transacao_consulta == null || lo_transacao_consulta.io_problem != null) {
                    TransacaoCancelar(
                        lo_transacao_consulta != null ? lo_transacao_consulta.io_problem : new Exception("Estou por tempo de resposta TO"));
                    return;
                }
                // Copies the query's response texts onto the transaction ParametersGet returns
                // after the restore.
                ParametersGet().is_resposta = lo_transacao_consulta.is_resposta;
                ParametersGet().is_resposta_video = lo_transacao_consulta.is_resposta_video;
                ParametersGet().is_resposta_video_cliente = lo_transacao_consulta.is_resposta_video_cliente;

                // The confirmation screen and first receipt copy are taken only when the query
                // returned a screen; otherwise the earlier values are kept.
                if (lo_transacao_consulta.io_transacao_confirmacao_positiva_tela != null) {
                    ParametersGet()
                        .io_transacao_confirmacao_positiva_tela = lo_transacao_consulta.io_transacao_confirmacao_positiva_tela;
                    ParametersGet().is_comprovante_primeira_via = lo_transacao_consulta.is_comprovante_primeira_via;
                }
            } catch (final Exception ex) {
                // A query that fails with an error also leaves the original transaction current.
                io_transaction_manager.DatastoreGet().stateRecovery(state);
                io_transaction_manager.TransactionSet(io_transaction_manager.DatastoreGet().TransacaoGet());
                TransacaoCancelar(ex);
            }

        } else {
            setVisible(false);
        }
    }

    /**
     * Nothing is saved here; the query results are copied in PreConsistenciaFazer.
     */
    @Override
    public void DadoGravar()
        throws DalbeTorProcessamentoException
    {

    }

    /**
     * Fecha a janela de acordo com alguns parametros.
     *
     * @param ao_problema Gera a mensagem e faz dar uma mensagem de erro.
     */
    private final void TransacaoCancelar(final Throwable ao_problema)
    {
        // Instantiates the client's exception window for the problem, then sends abort-and-close
        // to the window that holds this button.
        io_transaction_manager.io_client.new V$PagueClientWindowException(ao_problema);
        DalbeTorWindowProcessar.ComponentSendCommandToItsWindow(this, DalbeTorWindowProcessar.COMMAND_ABORT_AND_CLOSE_WINDOW);
    }

    /**
     * Define se o botao sera visto ou nao.
     */
    @Override
    public final boolean isCollect()
    {
        // Defaults to false, so a configuration lookup failure hides the button instead of running
        // the query.
        boolean lb_collect = false;
        try {
            lb_collect = io_transaction_manager.DatastoreGet().TransacaoConsultaVinculadaVerificar();
        } catch (DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException e) {
            ;
        }

        return lb_collect;
    }

}
