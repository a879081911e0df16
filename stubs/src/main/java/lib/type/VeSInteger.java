// Replacement of the maker's framework class, written for this project from its callers.
package lib.type;

import java.math.BigInteger;

/**
 * Integer of any size. Built from text it keeps that text, so format() gives back leading zeros
 * (CNPJ/CPF, linha digitavel); toString() is always the plain number.
 */
public class VeSInteger
    extends Number
    implements Comparable<VeSInteger> {

    private static final long serialVersionUID = 1L;

    public static final VeSInteger ZERO = new VeSInteger(0L);
    public static final VeSInteger ONE = new VeSInteger(1L);

    private final BigInteger io_value;
    private final String is_text;

    public VeSInteger(long an_value) {
        io_value = BigInteger.valueOf(an_value);
        is_text = null;
    }

    /** Unparseable text throws NumberFormatException. */
    public VeSInteger(String as_value) {
        is_text = as_value.trim();
        io_value = new BigInteger(is_text);
    }

    /** Digits as received, or the plain number when built from a number. */
    public String format() {
        return is_text != null ? is_text : io_value.toString();
    }

    public int compareTo(VeSInteger ao_other) {
        return io_value.compareTo(ao_other.io_value);
    }

    public int compareTo(long an_other) {
        return io_value.compareTo(BigInteger.valueOf(an_other));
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
        return ao_other instanceof VeSInteger && io_value.equals(((VeSInteger) ao_other).io_value);
    }

    @Override
    public int hashCode() {
        return io_value.hashCode();
    }

    @Override
    public String toString() {
        return io_value.toString();
    }
}
