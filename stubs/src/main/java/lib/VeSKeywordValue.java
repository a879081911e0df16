// Replacement of the maker's framework class, written for this project from its callers.
package lib;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

/**
 * Keyword/value text, one tag per public instance field of the subclass (tag = field name):
 * each tag on its own line (CRLF) as tag="value", arrays as tag="v1";"v2". A quote inside a value
 * is written twice (""); line breaks inside quotes belong to the value. Field types: String,
 * VeSInteger, VeSDecimal, VBIDatetime (yyyyMMddHHmmss) and their arrays. Null tags and empty arrays are not written; unknown tags are ignored when read.
 */
public abstract class VeSKeywordValue {

    private static final String LINE_END = "\r\n";

    /** Replaces every tag with the ones in the text ("" clears them all); malformed text throws IllegalArgumentException. */
    public void Set(String as_text) throws IllegalArgumentException {
        List<Field> ll_fields = FieldsGet();
        for (Field lo_field : ll_fields) {
            FieldSet(lo_field, null);
        }
        int ln_i = 0;
        int ln_length = as_text.length();
        while (true) {
            while (ln_i < ln_length && Character.isWhitespace(as_text.charAt(ln_i))) {
                ln_i++;
            }
            if (ln_i >= ln_length) {
                return;
            }
            int ln_equal = as_text.indexOf('=', ln_i);
            if (ln_equal < 0) {
                throw new IllegalArgumentException("Tag sem '=' na posição " + ln_i);
            }
            String ls_tag = as_text.substring(ln_i, ln_equal).trim();
            if (!ls_tag.matches("[A-Za-z_][A-Za-z0-9_]*")) {
                throw new IllegalArgumentException("Nome de tag inválido: " + ls_tag);
            }
            List<String> ll_values = new ArrayList<>();
            ln_i = ln_equal + 1;
            while (true) {
                if (ln_i >= ln_length || as_text.charAt(ln_i) != '"') {
                    throw new IllegalArgumentException("Valor da tag " + ls_tag + " sem aspas");
                }
                StringBuilder lo_value = new StringBuilder();
                ln_i++;
                while (true) {
                    if (ln_i >= ln_length) {
                        throw new IllegalArgumentException("Valor da tag " + ls_tag + " sem aspas finais");
                    }
                    char lc_char = as_text.charAt(ln_i++);
                    if (lc_char == '"') {
                        if (ln_i < ln_length && as_text.charAt(ln_i) == '"') {
                            lo_value.append('"');
                            ln_i++;
                        } else {
                            break;
                        }
                    } else {
                        lo_value.append(lc_char);
                    }
                }
                ll_values.add(lo_value.toString());
                if (ln_i >= ln_length || as_text.charAt(ln_i) != ';') {
                    break;
                }
                ln_i++;
            }
            if (ln_i < ln_length && as_text.charAt(ln_i) != '\r' && as_text.charAt(ln_i) != '\n') {
                throw new IllegalArgumentException("Texto após o valor da tag " + ls_tag);
            }
            for (Field lo_field : ll_fields) {
                if (lo_field.getName().equals(ls_tag)) {
                    FieldSet(lo_field, ValueMake(lo_field, ll_values));
                }
            }
        }
    }

    private Object ValueMake(Field ao_field, List<String> al_values) {
        Class<?> lc_type = ao_field.getType();
        if (!lc_type.isArray()) {
            if (al_values.size() != 1) {
                throw new IllegalArgumentException("Tag " + ao_field.getName() + " aceita um só valor");
            }
            return ValueMake(lc_type, al_values.get(0));
        }
        Object lo_array = Array.newInstance(lc_type.getComponentType(), al_values.size());
        for (int ln_i = 0; ln_i < al_values.size(); ln_i++) {
            Array.set(lo_array, ln_i, ValueMake(lc_type.getComponentType(), al_values.get(ln_i)));
        }
        return lo_array;
    }

    private static Object ValueMake(Class<?> ac_type, String as_value) {
        if (ac_type == String.class) {
            return as_value;
        }
        if (as_value.isEmpty()) {
            return null;
        }
        if (ac_type == VeSInteger.class) {
            return new VeSInteger(as_value);
        }
        if (ac_type == VeSDecimal.class) {
            return new VeSDecimal(as_value);
        }
        if (ac_type == VBIDatetime.class) {
            return new VBIDatetime(as_value);
        }
        throw new IllegalArgumentException("Tipo de tag não suportado: " + ac_type.getName());
    }

    private void FieldSet(Field ao_field, Object ao_value) {
        try {
            ao_field.set(this, ao_value);
        } catch (IllegalAccessException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private List<Field> FieldsGet() {
        List<Field> ll_fields = new ArrayList<>();
        for (Field lo_field : getClass().getFields()) {
            if (!Modifier.isStatic(lo_field.getModifiers()) && !Modifier.isFinal(lo_field.getModifiers())) {
                ll_fields.add(lo_field);
            }
        }
        return ll_fields;
    }

    private static String Quote(Object ao_value) {
        String ls_value = ao_value == null ? "" : ao_value instanceof VeSInteger ? ((VeSInteger) ao_value).format() : ao_value.toString();
        return "\"" + ls_value.replace("\"", "\"\"") + "\"";
    }

    /** The non-null tags, one per line. */
    @Override
    public String toString() {
        StringBuilder lo_text = new StringBuilder();
        for (Field lo_field : FieldsGet()) {
            Object lo_value;
            try {
                lo_value = lo_field.get(this);
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
            if (lo_value == null || (lo_value.getClass().isArray() && Array.getLength(lo_value) == 0)) {
                continue;
            }
            lo_text.append(lo_field.getName()).append('=');
            if (lo_value.getClass().isArray()) {
                for (int ln_i = 0; ln_i < Array.getLength(lo_value); ln_i++) {
                    lo_text.append(ln_i > 0 ? ";" : "").append(Quote(Array.get(lo_value, ln_i)));
                }
            } else {
                lo_text.append(Quote(lo_value));
            }
            lo_text.append(LINE_END);
        }
        return lo_text.toString();
    }
}
