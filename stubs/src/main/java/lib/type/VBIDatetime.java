// Replacement of the maker's framework class, written for this project from its callers.
package lib.type;

import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Point in time (milliseconds, local time zone); patterns are SimpleDateFormat patterns. */
public class VBIDatetime
    implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Form of toString() and of the one-argument constructor. */
    public static final String FORMAT = "yyyyMMddHHmmss";

    private final long in_millis;

    public VBIDatetime() {
        in_millis = System.currentTimeMillis();
    }

    public VBIDatetime(long an_millis) {
        in_millis = an_millis;
    }

    /** Reads the FORMAT text written by toString(). */
    public VBIDatetime(String as_value) {
        this(as_value, FORMAT);
    }

    /**
     * Strict reading of the whole text; a pattern starting with G also takes a signed year
     * ("-00010101" with "GyyyyMMdd": year 1 before Christ). Invalid text throws
     * IllegalArgumentException.
     */
    public VBIDatetime(String as_value, String as_pattern) {
        Date lo_date = Parse(as_value, as_pattern);
        if (lo_date == null) {
            throw new IllegalArgumentException("Data/hora (" + as_value + ") inválida para o formato " + as_pattern);
        }
        in_millis = lo_date.getTime();
    }

    public static boolean Datetime(String as_value, String as_pattern) {
        return Parse(as_value, as_pattern) != null;
    }

    private static Date Parse(String as_value, String as_pattern) {
        if (as_value == null) {
            return null;
        }
        boolean lb_before = false;
        if (as_pattern.startsWith("G") && (as_value.startsWith("-") || as_value.startsWith("+"))) {
            lb_before = as_value.startsWith("-");
            as_value = as_value.substring(1);
            as_pattern = as_pattern.substring(1);
        }
        SimpleDateFormat lo_format = new SimpleDateFormat(as_pattern);
        lo_format.setLenient(false);
        ParsePosition lo_position = new ParsePosition(0);
        Date lo_date = lo_format.parse(as_value, lo_position);
        if (lo_date == null || lo_position.getIndex() != as_value.length()) {
            return null;
        }
        if (lb_before) {
            Calendar lo_calendar = Calendar.getInstance();
            lo_calendar.setTime(lo_date);
            lo_calendar.set(Calendar.ERA, GregorianCalendar.BC);
            lo_date = lo_calendar.getTime();
        }
        return lo_date;
    }

    public VBIDatetime Add(VBIPeriod ao_period) {
        Calendar lo_calendar = Calendar.getInstance();
        lo_calendar.setTimeInMillis(in_millis);
        lo_calendar.add(Calendar.YEAR, (int) ao_period.in_years);
        lo_calendar.add(Calendar.MONTH, (int) ao_period.in_months);
        lo_calendar.add(Calendar.DAY_OF_MONTH, (int) ao_period.in_days);
        lo_calendar.add(Calendar.HOUR_OF_DAY, (int) ao_period.in_hours);
        lo_calendar.add(Calendar.MINUTE, (int) ao_period.in_minutes);
        lo_calendar.add(Calendar.SECOND, (int) ao_period.in_seconds);
        lo_calendar.add(Calendar.MILLISECOND, (int) ao_period.in_milliseconds);
        return new VBIDatetime(lo_calendar.getTimeInMillis());
    }

    /** This minus ao_other, in whole seconds plus milliseconds. */
    public VBIPeriod Difference(VBIDatetime ao_other) {
        long ln_millis = in_millis - ao_other.in_millis;
        return new VBIPeriod(0, 0, 0, 0, 0, ln_millis / 1000, ln_millis % 1000);
    }

    public String toString(String as_pattern) {
        return new SimpleDateFormat(as_pattern).format(new Date(in_millis));
    }

    @Override
    public String toString() {
        return toString(FORMAT);
    }

    @Override
    public boolean equals(Object ao_other) {
        return ao_other instanceof VBIDatetime && ((VBIDatetime) ao_other).in_millis == in_millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(in_millis);
    }
}
