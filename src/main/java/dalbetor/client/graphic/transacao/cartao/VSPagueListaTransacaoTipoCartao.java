/*
 * Offers the card types that the datastore allows, collects one from the window, from automation
 * or from a preset value, and stores it on the transaction's card. It then sets the AIDs for the
 * pinpad's first read. A voucher choice is recorded as the original type and rewritten to debit,
 * using the voucher AIDs. Any other choice uses debit AIDs without the voucher ones, or the
 * special AIDs. Last, the configuration is filtered by the stored type, and a failure there
 * cancels the transaction.
 */
package dalbetor.client.graphic.transacao.cartao;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JScrollPane;

import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.DalbeTorListaBaseGenerica;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.VSPagueCartaoBandeiraAid;
import dalbetor.structure.DalbeTorConfiguracaoPesquisar;
import dalbetor.structure.DalbeTorTransacao;

public class VSPagueListaTransacaoTipoCartao extends DalbeTorListaBaseGenerica {

    public VSPagueListaTransacaoTipoCartao() {
        super("Tipo do Cartão");
    }

    @Override
    public void PreConsistenciaFazer() throws DalbeTorProcessamentoException {

        this.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        // The field is shown and collected only when the datastore returns at least one type, so
        // an empty list hides it and skips collection.
        this.io_lt_list.setListData(this.TransacaoTipoCartaoColetaVerificar());
        boolean isCollect = this.isCollect();
        this.setVisible(isCollect);
        if(isCollect) {
            if (!DalbeTorClient.VISIBLE) {
                // In automation mode a preset type is applied instead of asking, and a collection
                // request goes out only when no type is preset.
                if (this.FixedValueGet() == null) this.DadoColetar("transacao_tipo_cartao", null);
                else this.FixedValueSet();
            } else super.PreConsistenciaFazer();
        }
    }

    @Override
    protected Object FixedValueGet() {
        return ParametersGet().TransacaoCartaoGet().is_tipo;
    }

    @Override
    protected void DadoSet(final String as_dado) {
        // The value is stored even when null, which clears any earlier type.
        this.io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_tipo = as_dado;
        if(as_dado != null) {
            // This runs before filtering, so a voucher choice is filtered as debit because its
            // type has already been rewritten.
            this.setTransactionTypeWhenVoucher(this.io_transaction_manager.TransactionGet());
            try { this.TipoCartaoFiltrar(this.io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_tipo); }
            catch (DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException caught) {
                // A type the configuration does not hold ends the transaction with the refusal.
                TransactionCancel(caught);
            }
        }
    }

    private void setTransactionTypeWhenVoucher(DalbeTorTransacao transaction) {
        if (transaction.TransacaoCartaoGet() != null) {
            if (DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_VOUCHER.equals(transaction.TransacaoCartaoGet().is_tipo)) {
                transaction.TransacaoCartaoGet().setTipoCartaoOriginal(DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_VOUCHER);
                transaction.TransacaoCartaoGet().is_tipo = DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_DEBITO;
                String[] aidsVoucher = getAidsVoucher();
                // The voucher AIDs are used as they come, even when the array is empty.
                String[] aidsArray = Optional.of(aidsVoucher).orElseGet(() -> DalbeTorClientUtil.AID_ESTENDIDO_MASTERCARD.toArray(new String[]{}));
                List<String> aidsList = Arrays.asList(aidsArray);
                this.io_transaction_manager.DatastoreGet().setAidsPrimeiraLeituraPinpad(aidsList);
            } else {
                String[] aids;

                // A recorded original type, such as the voucher branch sets, switches to debit
                // AIDs that leave out voucher ones; otherwise the configured special AIDs are
                // used.
                if (transaction.TransacaoCartaoGet().getTipoCartaoOriginal() != null) {
                    aids = getAidsDebitoIgnorandoAidsVoucher();
                } else {
                    aids = this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().getAidsEspeciais();
                }

                // A null result falls back to the extended Mastercard AID list.
                String[] aidsArray = Optional.ofNullable(aids).orElseGet(() -> DalbeTorClientUtil.AID_ESTENDIDO_MASTERCARD.toArray(new String[]{}));
                List<String> aidsList = Arrays.asList(aidsArray);
                this.io_transaction_manager.DatastoreGet().setAidsPrimeiraLeituraPinpad(aidsList);
            }
        }
    }

    /**
     * Collects, in configuration order, the AIDs of entries flagged as voucher.
     */
    private String[] getAidsVoucher() {
        VSPagueCartaoBandeiraAid[] aids = this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_application_identifier;
        return Arrays.stream(aids)
                .filter(VSPagueCartaoBandeiraAid::isVoucher)
                .map(VSPagueCartaoBandeiraAid::ApplicationIdentifierGet)
                .toArray(String[]::new);
    }

    /**
     * Returns null rather than an empty array, so the caller's fallback applies. For example,
     * entries A (debit, voucher), B (debit) and C (credit) yield only B.
     */
    private String[] getAidsDebitoIgnorandoAidsVoucher() {
        List<String> aidsVoucher = Arrays.asList(getAidsVoucher());
        VSPagueCartaoBandeiraAid[] aids = this.io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().io_cfg_application_identifier;
        return Arrays.stream(aids)
                .filter(aid -> aid.TipoCartaoGet().equals(DalbeTorClientUtil.TRANSACAO_CARTAO_TIPO_DEBITO) && !aidsVoucher.contains(aid.ApplicationIdentifierGet()))
                .map(VSPagueCartaoBandeiraAid::ApplicationIdentifierGet)
                .collect(Collectors.collectingAndThen(Collectors.toList(), list -> list.isEmpty() ? null : list.toArray(new String[0])));
    }

    @Override
    public boolean isCollect() {
        if(this.io_lt_list.getModel().getSize() >= 1) return true;
        return false;
    }

    private final String[] TransacaoTipoCartaoColetaVerificar() { return this.io_transaction_manager.DatastoreGet().TransacaoTipoCartaoColetaVerificar(); }
    private final void TipoCartaoFiltrar(final String as_tipo_cartao) throws DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException { this.io_transaction_manager.DatastoreGet().TipoCartaoFiltrar(as_tipo_cartao); }
}
