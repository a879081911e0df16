// Replacement of the maker's framework class, written for this project from its callers.
package lib.emv;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lib.VeSUtil;

public class VBIEmv {

    /** Tags whose value is text (EMV formats a/an/ans); the others come back as hexadecimal. */
    private static final List<String> TAG_TEXT = Arrays.asList("50", "5F20", "5F2D", "9F12");

    /**
     * BER-TLV buffer to tag (upper-case hexadecimal) and value. Constructed tags (bit 6 of the first
     * byte) are opened and their inner tags listed too. A truncated buffer throws IllegalArgumentException.
     */
    public static Map<String, String> TagUnformat(byte[] ah_tlv) {
        Map<String, String> lm_tags = new LinkedHashMap<>();
        TagUnformat(ah_tlv, 0, ah_tlv.length, lm_tags);
        return lm_tags;
    }

    private static void TagUnformat(byte[] ah_tlv, int an_from, int an_to, Map<String, String> am_tags) {
        int ln_i = an_from;
        while (ln_i < an_to) {
            if (ah_tlv[ln_i] == 0x00 || ah_tlv[ln_i] == (byte) 0xFF) {
                ln_i++;
                continue;
            }
            int ln_tag_start = ln_i;
            if ((ah_tlv[ln_i++] & 0x1F) == 0x1F) {
                while (ln_i < an_to && (ah_tlv[ln_i] & 0x80) != 0) {
                    ln_i++;
                }
                ln_i++;
            }
            if (ln_i >= an_to) {
                throw new IllegalArgumentException("TLV truncado");
            }
            String ls_tag = VeSUtil.ByteToHexa(Arrays.copyOfRange(ah_tlv, ln_tag_start, ln_i));
            boolean lb_constructed = (ah_tlv[ln_tag_start] & 0x20) != 0;
            int ln_length = ah_tlv[ln_i++] & 0xFF;
            if (ln_length > 0x80) {
                int ln_bytes = ln_length & 0x7F;
                ln_length = 0;
                for (int ln_b = 0; ln_b < ln_bytes; ln_b++) {
                    ln_length = (ln_length << 8) | (ah_tlv[ln_i++] & 0xFF);
                }
            }
            if (ln_i + ln_length > an_to) {
                throw new IllegalArgumentException("TLV truncado na tag " + ls_tag);
            }
            byte[] lh_value = Arrays.copyOfRange(ah_tlv, ln_i, ln_i + ln_length);
            am_tags.put(ls_tag, TAG_TEXT.contains(ls_tag) ? new String(lh_value, StandardCharsets.ISO_8859_1).trim() : VeSUtil.ByteToHexa(lh_value));
            if (lb_constructed) {
                TagUnformat(ah_tlv, ln_i, ln_i + ln_length, am_tags);
            }
            ln_i += ln_length;
        }
    }
}
