/*
 * Card-number field that, when empty, can switch a barcode-entered card to a log query, and that
 * asks the operator how the card will be captured. DadoConsistir defers to the parent unless the
 * field is empty and the card came by barcode. In that case there must also be a pending problem,
 * or the datastore must report a specific network as its unique acquirer. It then clears the
 * problem and runs TransacaoLogConsultar. OperacaoPerguntar shows the pinpad prompt, then asks a
 * yes/no or multi-option question depending on the allowed entry modes. It maps the answer to
 * ending collection, reading on the pinpad, continuing, typing, or barcode entry; barcode entry
 * narrows the datastore's bit index to barcode entries.
 */
package dalbetor.client.graphic.transacao.cartao;

import java.util.ArrayList;
import java.util.Set;

import dalbetor.client.graphic.DalbeTorNoFocusChangeSign;
import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.common.type.DalbeTorMessageOld;
import dalbetor.structure.VBIMensagem;
import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorConfiguracaoPesquisar;

/**
 * Classe padrao de leitura de numero do cartao que estende DalbeTorCampoCartaoNumero.
 */
public final class VSPagueCampoCartaoNumero
    extends DalbeTorCampoCartaoNumero
{

    /**
     * Leitura de codigo de Barra.
     */
    protected static final Object OPCAO_CODIGO_BARRA = "Ler QrCode";

    /**
     * Constructor.
     */
    public VSPagueCampoCartaoNumero()
    {
        super(160, 11, 19);
    }

    /**
     * Efetua algumas consistencias com relacao ao preenchimento do campo.
     *
     * @throws DalbeTorNoFocusChangeSign     Se o campo vai perder o foco forcadamente.
     * @throws DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException Caso nao conseguir pesquisar a configuracao.
     */
    @Override
    public final void DadoConsistir()
        throws DalbeTorNoFocusChangeSign, DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException
    {

        // A fixed value or any typed text always takes the parent's normal validation.
        if (FixedValueGet() != null || getTextTrim().length() > 0) {
            super.DadoConsistir();
        } else if (io_transaction_manager.TransactionGet().TransacaoCartaoGet() != null && (
            "Código de Barras".equals(io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_entrada_original)
                || "Código de Barras".equals(io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_entrada)) && (
            io_transaction_manager.TransactionGet().io_problem != null || io_transaction_manager.io_datastore
                .UniqueAcquirer(DalbeTorClientUtil.TRANSACAO_REDE_CIELO))) {
            // The pending problem is cleared before the log query so it does not carry into it.
            io_transaction_manager.TransactionGet().io_problem = null;
            TransacaoLogConsultar();
        } else {
            super.DadoConsistir();
        }
    }

    @Override
    protected final void OperacaoPerguntar()
    {//Pergunta ao operador se ele deseja digitar ou nao o cartao.

        // Stays null if no dialog answer is obtained, which matches none of the branches below.
        Object         lo_resposta       = null;
        Set lo_st_cartao_entrada = null;

        // If the pinpad prompt throws, the local set stays null, which sends the flow to the
        // multi-option question.
        try {
            MensagemPinpadApresentar(null);
            lo_st_cartao_entrada = io_st_cartao_entrada;
        } catch (final Exception e) {
        }

        // The plain yes/no question is asked only when the entry modes are known and allow neither
        // typed nor barcode entry.
        if (lo_st_cartao_entrada != null && !lo_st_cartao_entrada.contains("Digitado") && !lo_st_cartao_entrada
                .contains("Código de Barras")) {
            final VBIMensagem           mensagemOperador =
                new VBIMensagem(0, VBIWindowMessage.YES_NO_OPTIONS);

            mensagemOperador.setMensagem(
                io_transaction_manager.io_datastore.RedeMensagemEspecificaGet(DalbeTorMessageOld.MessageGet(14), false));
            mensagemOperador.setOpcaoPadrao(VBIWindowMessage.YES_OPTION);
            lo_resposta = mensagemOperador(mensagemOperador);
        } else {
            // The barcode option is offered only when barcode is among the allowed entry modes;
            // typing is offered in both lists.
            final VBIMensagem mensagemOperador = new VBIMensagem(0, io_st_cartao_entrada.contains("Código de Barras")
                ? new Object[]{VBIWindowMessage.YES_OPTION, VBIWindowMessage.NO_OPTION, OPCAO_CODIGO_BARRA, OPCAO_DIGITAR}
                : new Object[]{VBIWindowMessage.YES_OPTION, VBIWindowMessage.NO_OPTION, OPCAO_DIGITAR});

            mensagemOperador
                .setMensagem(io_transaction_manager.io_datastore.RedeMensagemEspecificaGet(DalbeTorMessageOld.MessageGet(27), false));
            mensagemOperador.setOpcaoPadrao(VBIWindowMessage.YES_OPTION);
            lo_resposta = mensagemOperador(mensagemOperador);
        }

        // Answers are compared by reference because the dialog returns the same option objects it
        // was given.
        if (lo_resposta == VBIWindowMessage.YES_OPTION) {
            ColetaEncerrar();
        } else if (lo_resposta == VBIWindowMessage.NO_OPTION) {

            // NO reads the card on the pinpad, or, without a pinpad, shows an error and ends
            // collection.
            if (io_transaction_manager.io_client.PinpadGet() != null) {
                ib_cartao_ler = true;
                AcaoVerificar();
            } else {//Sem pinpad: apresenta o erro e encerra a coleta.
                ExcecaoApresentar(io_transaction_manager.io_datastore.RedeMensagemEspecificaGet(DalbeTorMessageOld.MessageGet(20), false), null);
                ColetaEncerrar();
            }
        } else if (lo_resposta == OPCAO_CONTINUAR) {
            ib_opcao_continuar = true;
            AcaoContinuarVerificar();
        } else if (lo_resposta == OPCAO_DIGITAR) {
            // Typing makes the field focusable and turns off pinpad reading before taking focus.
            setFocusable(true);
            ib_cartao_ler = false;
            requestFocus();
        } else if (lo_resposta == OPCAO_CODIGO_BARRA) {

            // For barcode, the field stops taking keyboard focus and the card entry is marked as
            // barcode.
            setFocusable(false);
            ParametersGet().TransacaoCartaoGet().is_entrada = "Código de Barras";
            ib_cartao_ler = false;

            try {

                final DalbeTorConfiguracaoData lo_cfg_data    = io_transaction_manager.io_datastore.ConfiguracaoDataGet();
                final int[][]                  ln_bit_index = io_transaction_manager.io_datastore.BitIndexGet();
                final ArrayList                lo_vt_bits_codigo_barra = new ArrayList();

                //Mantem apenas os indices configurados para entrada por codigo de barras.
                for (int ln_index = 0; ln_index < ln_bit_index.length; ln_index++) {

                    // Each index row is a pair of parameter position and store-bits position; for
                    // row {2, 5} this checks io_cfg_parametro[2].io_valor_loja_bits[5]. A null
                    // entry mode skips the row.
                    if (lo_cfg_data.io_cfg_parametro[ln_bit_index[ln_index][0]]
                        .io_valor_loja_bits[ln_bit_index[ln_index][1]].is_cartao_entrada != null &&
                        lo_cfg_data.io_cfg_parametro[ln_bit_index[ln_index][0]]
                            .io_valor_loja_bits[ln_bit_index[ln_index][1]].is_cartao_entrada.equals("Código de Barras")) {
                        lo_vt_bits_codigo_barra.add(ln_bit_index[ln_index]);
                    }
                }

                // When no entry is configured for barcode, the datastore index is left as it was.
                if (!lo_vt_bits_codigo_barra.isEmpty()) {
                    io_transaction_manager.DatastoreGet().BitsIndexSet(lo_vt_bits_codigo_barra);
                    io_transaction_manager.DatastoreGet().IndexOrganizar();
                }

            } catch (final DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException ex) {
                LOGGER.info("Problema ao organizar os indices.", ex);
            } finally {
                // Focus moves on in every outcome, including a configuration failure, and
                // collection ends if the transaction carries a problem.
                transferFocus();
                if (ParametersGet().io_problem != null) {
                    ColetaEncerrar();
                }
            }
        }
    }

}
