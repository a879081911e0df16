// Replacement of the maker's framework class, written for this project from its callers.
package lib;

import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import lib.type.VeSDecimal;

public class VeSUtil {

    /** Copy of the array without its null elements, with the same component type. */
    public static Object ArrayNullRemove(Object ao_array) {
        if (ao_array == null) {
            return null;
        }
        int ln_length = Array.getLength(ao_array);
        int ln_count = 0;
        for (int ln_i = 0; ln_i < ln_length; ln_i++) {
            if (Array.get(ao_array, ln_i) != null) {
                ln_count++;
            }
        }
        Object lo_result = Array.newInstance(ao_array.getClass().getComponentType(), ln_count);
        for (int ln_i = 0, ln_j = 0; ln_i < ln_length; ln_i++) {
            if (Array.get(ao_array, ln_i) != null) {
                Array.set(lo_result, ln_j++, Array.get(ao_array, ln_i));
            }
        }
        return lo_result;
    }

    /** Second array appended to the first, with the component type of the first; a null side is left out. */
    public static Object ArrayConcatenate(Object ao_first, Object ao_second) {
        if (ao_first == null) {
            return ao_second;
        }
        if (ao_second == null) {
            return ao_first;
        }
        int ln_first = Array.getLength(ao_first);
        int ln_second = Array.getLength(ao_second);
        Object lo_result = Array.newInstance(ao_first.getClass().getComponentType(), ln_first + ln_second);
        System.arraycopy(ao_first, 0, lo_result, 0, ln_first);
        System.arraycopy(ao_second, 0, lo_result, ln_first, ln_second);
        return lo_result;
    }

    public static String ArrayToString(Object[] aa_array, String as_separator) {
        if (aa_array == null) {
            return "";
        }
        StringBuilder lo_text = new StringBuilder();
        for (int ln_i = 0; ln_i < aa_array.length; ln_i++) {
            lo_text.append(ln_i > 0 ? as_separator : "").append(aa_array[ln_i]);
        }
        return lo_text.toString();
    }

    /** Elements separated by ", ". */
    public static String ArrayToString(String[] aa_array) {
        return ArrayToString(aa_array, ", ");
    }

    /** Position of as_what in ah_source from an_from on, or -1. */
    public static int ArrayIndexOf(byte[] ah_source, byte[] ah_what, int an_from) {
        for (int ln_i = Math.max(0, an_from); ln_i <= ah_source.length - ah_what.length; ln_i++) {
            int ln_j = 0;
            while (ln_j < ah_what.length && ah_source[ln_i + ln_j] == ah_what[ln_j]) {
                ln_j++;
            }
            if (ln_j == ah_what.length) {
                return ln_i;
            }
        }
        return -1;
    }

    /** Bytes from an_from up to an_to (exclusive, limited to the array's end). */
    public static byte[] ArrayTruncate(byte[] ah_array, int an_from, int an_to) {
        return Arrays.copyOfRange(ah_array, an_from, Math.min(an_to, ah_array.length));
    }

    /** Upper-case hexadecimal text. */
    public static String ByteToHexa(byte[] ah_bytes) {
        StringBuilder lo_text = new StringBuilder(ah_bytes.length * 2);
        for (byte lh_byte : ah_bytes) {
            lo_text.append(Character.toUpperCase(Character.forDigit((lh_byte >> 4) & 0xF, 16)))
                .append(Character.toUpperCase(Character.forDigit(lh_byte & 0xF, 16)));
        }
        return lo_text.toString();
    }

    /** Invalid hexadecimal throws IllegalArgumentException. */
    public static byte[] HexaToByte(String as_hexa) {
        if (as_hexa.length() % 2 != 0) {
            throw new IllegalArgumentException("Hexadecimal de tamanho ímpar: " + as_hexa);
        }
        byte[] lh_bytes = new byte[as_hexa.length() / 2];
        for (int ln_i = 0; ln_i < lh_bytes.length; ln_i++) {
            int ln_high = Character.digit(as_hexa.charAt(ln_i * 2), 16);
            int ln_low = Character.digit(as_hexa.charAt(ln_i * 2 + 1), 16);
            if (ln_high < 0 || ln_low < 0) {
                throw new IllegalArgumentException("Hexadecimal inválido: " + as_hexa);
            }
            lh_bytes[ln_i] = (byte) ((ln_high << 4) | ln_low);
        }
        return lh_bytes;
    }

    /** Hexadecimal text given as ASCII bytes. */
    public static byte[] HexaToByte(byte[] ah_hexa) {
        return HexaToByte(new String(ah_hexa, StandardCharsets.US_ASCII));
    }

    public static String converterUTF8(byte[] ah_bytes) {
        return new String(ah_bytes, StandardCharsets.UTF_8);
    }

    /** GTIN (EAN/UPC) check digit of the digits given: weights 3 and 1 from the right, modulo 10. */
    public static String DigitoGtinCalcular(String as_digits) {
        int ln_sum = 0;
        for (int ln_i = 0; ln_i < as_digits.length(); ln_i++) {
            int ln_digit = as_digits.charAt(as_digits.length() - 1 - ln_i) - '0';
            ln_sum += ln_i % 2 == 0 ? ln_digit * 3 : ln_digit;
        }
        return String.valueOf((10 - ln_sum % 10) % 10);
    }

    /** True when the text is made only of decimal digits. */
    public static boolean Decimal(String as_text) {
        return as_text != null && !as_text.isEmpty() && as_text.chars().allMatch(ln_c -> ln_c >= '0' && ln_c <= '9');
    }

    /** JVM memory: maximum (Xmx), allocated and used in MB, and free percentage of the maximum. */
    public static VeSDecimal[] MemoryJavaVerify() {
        Runtime lo_runtime = Runtime.getRuntime();
        long ln_max = lo_runtime.maxMemory();
        long ln_total = lo_runtime.totalMemory();
        long ln_used = ln_total - lo_runtime.freeMemory();
        return new VeSDecimal[] {
            new VeSDecimal(ln_max / (1024 * 1024)),
            new VeSDecimal(ln_total / (1024 * 1024)),
            new VeSDecimal(ln_used / (1024 * 1024)),
            new VeSDecimal((ln_max - ln_used) * 100 / ln_max)
        };
    }

    public static byte[] Base64ToByte(byte[] ah_base64) {
        return Base64.getMimeDecoder().decode(ah_base64);
    }
}
