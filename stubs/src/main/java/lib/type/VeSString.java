// Replacement of the maker's framework class, written for this project from its callers.
package lib.type;

import java.text.Normalizer;

public class VeSString {

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    public static String AcentoTirar(String as_text) {
        return as_text == null ? null : Normalizer.normalize(as_text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /** Pads with as_pad up to an_width: mode 0 on the right, 1 both sides, 2 on the left. */
    public static String Align(String as_text, int an_width, int an_mode, String as_pad) {
        StringBuilder lo_text = new StringBuilder(as_text);
        boolean lb_left = an_mode == ALIGN_RIGHT;
        while (lo_text.length() < an_width) {
            if (lb_left) {
                lo_text.insert(0, as_pad);
            } else {
                lo_text.append(as_pad);
            }
            if (an_mode == ALIGN_CENTER) {
                lb_left = !lb_left;
            }
        }
        return lo_text.toString();
    }

    /** Fixed-width pieces; the last may be shorter. */
    public static String[] Split(String as_text, int an_size) {
        String[] la_pieces = new String[(as_text.length() + an_size - 1) / an_size];
        for (int ln_i = 0; ln_i < la_pieces.length; ln_i++) {
            la_pieces[ln_i] = as_text.substring(ln_i * an_size, Math.min(as_text.length(), (ln_i + 1) * an_size));
        }
        return la_pieces;
    }

    /**
     * Text between the an_begin-th occurrence of as_begin and the an_end-th occurrence of as_end
     * after it (both markers excluded); null when either is missing.
     */
    public static String Substring(String as_text, String as_begin, int an_begin, String as_end, int an_end) {
        int ln_start = -as_begin.length();
        for (int ln_i = 0; ln_i < an_begin; ln_i++) {
            ln_start = as_text.indexOf(as_begin, ln_start + as_begin.length());
            if (ln_start < 0) {
                return null;
            }
        }
        ln_start += as_begin.length();
        int ln_stop = ln_start - as_end.length();
        for (int ln_i = 0; ln_i < an_end; ln_i++) {
            ln_stop = as_text.indexOf(as_end, ln_stop + as_end.length());
            if (ln_stop < 0) {
                return null;
            }
        }
        return as_text.substring(ln_start, ln_stop);
    }
}
