// Replacement of the maker's framework class, written for this project from its callers.
package lib.type;

import java.io.Serializable;

/** Period of time, field by field. */
public class VBIPeriod
    implements Serializable {

    private static final long serialVersionUID = 1L;

    public long in_years;
    public long in_months;
    public long in_days;
    public long in_hours;
    public long in_minutes;
    public long in_seconds;
    public long in_milliseconds;

    public VBIPeriod(long an_years, long an_months, long an_days, long an_hours, long an_minutes, long an_seconds, long an_milliseconds) {
        in_years = an_years;
        in_months = an_months;
        in_days = an_days;
        in_hours = an_hours;
        in_minutes = an_minutes;
        in_seconds = an_seconds;
        in_milliseconds = an_milliseconds;
    }
}
