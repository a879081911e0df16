// Replacement of the maker's framework class, written for this project from its callers.
package lib.type;

import java.math.BigDecimal;
import java.math.BigInteger;

/** Decimal number (BigDecimal); toString() uses '.' and no exponent. */
public class VeSDecimal
    extends Number
    implements Comparable<VeSDecimal> {

    private static final long serialVersionUID = 1L;

    public static final VeSDecimal ZERO = new VeSDecimal(BigDecimal.ZERO);

    final BigDecimal io_value;

    public VeSDecimal(BigDecimal ao_value) {
        io_value = ao_value;
    }

    /** Unparseable text throws NumberFormatException. */
    public VeSDecimal(String as_value) {
        io_value = new BigDecimal(as_value.trim());
    }

    public VeSDecimal(long an_value) {
        io_value = BigDecimal.valueOf(an_value);
    }

    public int compareTo(VeSDecimal ao_other) {
        return io_value.compareTo(ao_other.io_value);
    }

    public int compareTo(long an_other) {
        return io_value.compareTo(BigDecimal.valueOf(an_other));
    }

    public BigInteger unscaledValue() {
        return io_value.unscaledValue();
    }

    @Override
    public int intValue() {
        return io_value.intValue();
    }

    @Override
    public long longValue() {
        return io_value.longValue();
    }

    @Override
    public float floatValue() {
        return io_value.floatValue();
    }

    @Override
    public double doubleValue() {
        return io_value.doubleValue();
    }

    @Override
    public boolean equals(Object ao_other) {
        return ao_other instanceof VeSDecimal && io_value.compareTo(((VeSDecimal) ao_other).io_value) == 0;
    }

    @Override
    public int hashCode() {
        return io_value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        return io_value.toPlainString();
    }
}
