// Replacement of the maker's framework class, written for this project from its callers.
package lib.type;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class VeSNumber {

    /** The value times 10^-scale, rounded to a whole number, in the pattern; scale -2 gives cents. */
    public static String format(VeSDecimal an_value, String as_pattern, int an_scale) {
        BigDecimal ln_value = an_value.io_value.movePointLeft(an_scale).setScale(0, RoundingMode.HALF_UP);
        return new DecimalFormat(as_pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(ln_value);
    }

    public static String format(VeSInteger an_value, String as_pattern) {
        return new DecimalFormat(as_pattern, DecimalFormatSymbols.getInstance(Locale.ROOT)).format(new BigDecimal(an_value.toString()));
    }
}
