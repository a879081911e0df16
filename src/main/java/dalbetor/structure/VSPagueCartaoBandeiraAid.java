/*
 * Immutable serializable record that pairs a card brand's application identifier with its card
 * type and a voucher flag. All three values are fixed in the constructor and can only be read
 * afterwards.
 */
package dalbetor.structure;

import java.io.Serializable;

/**
 * AID de uma bandeira de cartao, com o tipo de cartao e a indicacao de voucher.
 */
public class VSPagueCartaoBandeiraAid
        implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String is_application_identifier;
    private final String is_tipo_cartao;
    private final boolean ib_voucher;

    public VSPagueCartaoBandeiraAid(String as_application_identifier, String as_tipo_cartao, boolean ab_voucher) {
        is_application_identifier = as_application_identifier;
        is_tipo_cartao = as_tipo_cartao;
        ib_voucher = ab_voucher;
    }

    public String ApplicationIdentifierGet() {
        return is_application_identifier;
    }

    public String TipoCartaoGet() {
        return is_tipo_cartao;
    }

    public boolean isVoucher() {
        return ib_voucher;
    }
}
