// Replacement of the maker's framework, written for this project.
package lib.device.pinpad;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import lib.type.VeSInteger;

/**
 * Field helpers of the ABECS pinpad protocol. A command block is a run of fields, each one the
 * 4-hex-digit identifier, the value length in 3 decimal digits and the value; an answer block is
 * the 3-digit total length followed by the same run of fields.
 */
public class VBIPinpadAbecs {

    /** First identifier of the table version fields (one per acquirer index). */
    public static final int PP_TABVER = 0x9100;

    /** Transaction type sent in field 0021, with the EMV 9C codes. */
    public enum TRANSACTION_TYPE {
        COMPRA_COM_SAQUE("09"), SAQUE("01"), CANCELAMENTO("20");

        private final String is_codigo;

        TRANSACTION_TYPE(String as_codigo) {
            is_codigo = as_codigo;
        }

        @Override
        public String toString() {
            return is_codigo;
        }
    }

    /** Identifiers an_inicio, an_inicio + 1, ... (an_quantidade of them) as 4 hex digits. */
    public static String[] IntervaloCriar(int an_inicio, VeSInteger an_quantidade) {
        final String[] la_tag = new String[an_quantidade.intValue()];
        for (int i = 0; i < la_tag.length; i++) {
            la_tag[i] = String.format("%04X", an_inicio + i);
        }
        return la_tag;
    }

    /** Field run of the map, in identifier order. */
    public static String Montar(SortedMap<String, String> am_dados) {
        final StringBuilder lsb_dados = new StringBuilder();
        for (Map.Entry<String, String> lo_campo : am_dados.entrySet()) {
            lsb_dados.append(lo_campo.getKey()).append(String.format("%03d", lo_campo.getValue().length())).append(lo_campo.getValue());
        }
        return lsb_dados.toString();
    }

    /** Fields of an answer block (3-digit length, then the field run); an empty block gives an empty map. */
    public static TreeMap<String, String> Desmontar(byte[] ah_dados) {
        final TreeMap<String, String> ltm_dados = new TreeMap<>();
        if (ah_dados == null || ah_dados.length < 3) return ltm_dados;

        final String ls_dados = new String(ah_dados, StandardCharsets.ISO_8859_1);
        int ln_posicao = 3;
        while (ln_posicao + 7 <= ls_dados.length()) {
            final int ln_tamanho = Integer.parseInt(ls_dados.substring(ln_posicao + 4, ln_posicao + 7));
            ltm_dados.put(ls_dados.substring(ln_posicao, ln_posicao + 4).toUpperCase(), ls_dados.substring(ln_posicao + 7, ln_posicao + 7 + ln_tamanho));
            ln_posicao += 7 + ln_tamanho;
        }
        return ltm_dados;
    }
}
