/*
 * Converts a DalbeTorTransacao to and from the tag=value text exchanged with the server, by
 * reflection over the transaction's own fields. The static block collects those fields once.
 * Montar walks them, turns each value into a string with ValorTexto and quotes it with Aspas.
 * Desmontar is a hand-written scanner that splits tags and quoted items and hands each known tag
 * to CampoPreencher, which converts the items with Valor and sets the field. The text is parsed
 * once in the constructor and again on every toTransaction call.
 */
package dalbetor.structure;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

/**
 * Forma de palavras-chave da transacao, como ela vai ao servidor e volta, no formato de lib.VeSKeywordValue:
 * uma tag="valor" por campo nao nulo (tag = nome do campo), linhas terminadas em CRLF, listas como tag="v1";"v2",
 * aspas dentro do valor escritas duas vezes e quebras de linha dentro das aspas fazendo parte do valor.
 * Elemento nulo de lista vai vazio (""). byte[] vai em Base64; objetos (cartao, crediario, problema...) vao em
 * Base64 da serializacao Java. Tags desconhecidas sao ignoradas na leitura.
 */
public class DalbeTorTransacaoKeyword {

    private static final List<Field> CAMPOS = new ArrayList<>();

    static {
        // Only fields declared in DalbeTorTransacao itself are taken. getDeclaredFields gives no
        // fixed order, so the tag order in written text is not guaranteed, and reading does not
        // depend on it.
        for (Field lo_field : DalbeTorTransacao.class.getDeclaredFields()) {
            if (!Modifier.isStatic(lo_field.getModifiers()) && !Modifier.isTransient(lo_field.getModifiers())) {
                lo_field.setAccessible(true);
                CAMPOS.add(lo_field);
            }
        }
    }

    private final String is_keyword_value;

    /** Le o texto; texto mal formado gera IllegalArgumentException. */
    public DalbeTorTransacaoKeyword(String as_keyword_value) throws IllegalArgumentException {
        // Parsed here only so malformed text throws before the object exists; the result is
        // discarded, and toTransaction parses again, returning a fresh transaction on each call.
        Desmontar(as_keyword_value);
        is_keyword_value = as_keyword_value;
    }

    public DalbeTorTransacaoKeyword(DalbeTorTransacao ao_transacao) {
        is_keyword_value = Montar(ao_transacao);
    }

    /** Nova transacao lida do texto. */
    public DalbeTorTransacao toTransaction() {
        return Desmontar(is_keyword_value);
    }

    @Override
    public String toString() {
        return is_keyword_value;
    }

    private static String Montar(DalbeTorTransacao ao_transacao) {
        StringBuilder lo_texto = new StringBuilder();
        try {
            for (Field lo_field : CAMPOS) {
                Object lo_valor = lo_field.get(ao_transacao);
                // These values are skipped: null, a false primitive boolean, a zero primitive int
                // and an empty array. After a round trip an empty array comes back as null, while
                // the other skipped values read back unchanged.
                if (lo_valor == null || lo_field.getType() == boolean.class && !(Boolean) lo_valor
                        || lo_field.getType() == int.class && (Integer) lo_valor == 0
                        || lo_field.getType().isArray() && Array.getLength(lo_valor) == 0) {
                    continue;
                }
                lo_texto.append(lo_field.getName()).append('=');
                // A byte[] is a single Base64 value, not a list; other arrays become items joined
                // by ';', so {"a", null} is written as "a";"".
                if (lo_field.getType().isArray() && lo_field.getType() != byte[].class) {
                    for (int ln_item = 0; ln_item < Array.getLength(lo_valor); ln_item++) {
                        Object lo_item = Array.get(lo_valor, ln_item);
                        lo_texto.append(ln_item > 0 ? ";" : "").append(Aspas(lo_item == null ? "" : ValorTexto(lo_item)));
                    }
                } else {
                    lo_texto.append(Aspas(ValorTexto(lo_valor)));
                }
                lo_texto.append("\r\n");
            }
        } catch (IllegalAccessException | IOException ex) {
            // Reflection access failures and objects that fail Java serialization surface here as
            // unchecked exceptions.
            throw new IllegalStateException("Falha ao montar o texto da transa\u00e7\u00e3o", ex);
        }
        return lo_texto.toString();
    }

    private static String ValorTexto(Object ao_valor) throws IOException {
        // Reading rebuilds these types from the same text through their String constructors or
        // valueOf, so a round trip depends on toString producing text those accept.
        if (ao_valor instanceof String || ao_valor instanceof VeSInteger || ao_valor instanceof VeSDecimal || ao_valor instanceof VBIDatetime
                || ao_valor instanceof Boolean || ao_valor instanceof Integer) {
            return ao_valor.toString();
        }
        if (ao_valor instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) ao_valor);
        }
        // Any other value, such as the card or crediario objects or a Throwable, is sent as Base64
        // of its Java serialization.
        ByteArrayOutputStream lo_bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream lo_out = new ObjectOutputStream(lo_bytes)) {
            lo_out.writeObject(ao_valor);
        }
        return Base64.getEncoder().encodeToString(lo_bytes.toByteArray());
    }

    private static String Aspas(String as_valor) {
        return '"' + as_valor.replace("\"", "\"\"") + '"';
    }

    private static DalbeTorTransacao Desmontar(String as_keyword_value) {
        if (as_keyword_value == null) {
            throw new IllegalArgumentException("Texto da transa\u00e7\u00e3o ausente");
        }
        // Starts from an empty transaction. Each tag found overwrites its field, so with a
        // repeated tag the last one wins, and fields with no tag keep their defaults.
        DalbeTorTransacao lo_transacao = new DalbeTorTransacao((String) null);
        int ln_pos = 0;
        while (true) {
            // Skips the CRLF left after the previous value, plus any blank lines or leading
            // spaces; reaching the end of the text here is the only normal exit.
            while (ln_pos < as_keyword_value.length() && Character.isWhitespace(as_keyword_value.charAt(ln_pos))) {
                ln_pos++;
            }
            if (ln_pos >= as_keyword_value.length()) {
                return lo_transacao;
            }
            int ln_igual = as_keyword_value.indexOf('=', ln_pos);
            if (ln_igual < 0) {
                throw new IllegalArgumentException("Tag sem '=' no texto da transa\u00e7\u00e3o, posi\u00e7\u00e3o " + ln_pos);
            }
            // Everything up to the first '=' is the tag, trimmed, so a tag cannot contain '='.
            String ls_tag = as_keyword_value.substring(ln_pos, ln_igual).trim();
            List<String> lo_itens = new ArrayList<>();
            ln_pos = ln_igual + 1;
            while (true) {
                if (ln_pos >= as_keyword_value.length() || as_keyword_value.charAt(ln_pos) != '"') {
                    throw new IllegalArgumentException("Valor da tag " + ls_tag + " sem aspas");
                }
                StringBuilder lo_item = new StringBuilder();
                // Scans one quoted item. For "x""y";"z", the doubled quote advances one step and
                // keeps a single quote, the next lone quote ends the item as x"y, and the ';' then
                // starts the item z.
                for (ln_pos++; ; ln_pos++) {
                    if (ln_pos >= as_keyword_value.length()) {
                        throw new IllegalArgumentException("Valor da tag " + ls_tag + " sem aspas finais");
                    }
                    if (as_keyword_value.charAt(ln_pos) == '"') {
                        if (!as_keyword_value.startsWith("\"\"", ln_pos)) {
                            break;
                        }
                        ln_pos++;
                    }
                    lo_item.append(as_keyword_value.charAt(ln_pos));
                }
                lo_itens.add(lo_item.toString());
                if (++ln_pos >= as_keyword_value.length() || as_keyword_value.charAt(ln_pos) != ';') {
                    break;
                }
                ln_pos++;
            }
            // After the last item only CR, LF or the end of the text may follow; even a space
            // there is rejected.
            if (ln_pos < as_keyword_value.length() && as_keyword_value.charAt(ln_pos) != '\r' && as_keyword_value.charAt(ln_pos) != '\n') {
                throw new IllegalArgumentException("Texto ap\u00f3s o valor da tag " + ls_tag);
            }
            // Linear search by field name; a tag with no matching field has still passed the
            // syntax checks above but is otherwise dropped.
            Field lo_field = CAMPOS.stream().filter(lo_f -> lo_f.getName().equals(ls_tag)).findFirst().orElse(null);
            if (lo_field != null) {
                CampoPreencher(lo_transacao, lo_field, lo_itens);
            }
        }
    }

    private static void CampoPreencher(DalbeTorTransacao ao_transacao, Field ao_field, List<String> ao_itens) {
        Class<?> lc_tipo = ao_field.getType();
        try {
            // Array fields accept any number of items, including one; any other field needs
            // exactly one item.
            if (lc_tipo.isArray() && lc_tipo != byte[].class) {
                Object lo_array = Array.newInstance(lc_tipo.getComponentType(), ao_itens.size());
                for (int ln_item = 0; ln_item < ao_itens.size(); ln_item++) {
                    Array.set(lo_array, ln_item, Valor(lc_tipo.getComponentType(), ao_itens.get(ln_item)));
                }
                ao_field.set(ao_transacao, lo_array);
            } else if (ao_itens.size() != 1) {
                throw new IllegalArgumentException("a tag aceita um s\u00f3 valor");
            } else {
                ao_field.set(ao_transacao, Valor(lc_tipo, ao_itens.get(0)));
            }
        } catch (IllegalAccessException | IOException | ClassNotFoundException | RuntimeException ex) {
            throw new IllegalArgumentException("Valor inv\u00e1lido para " + ao_field.getName() + ": " + ex.getMessage(), ex);
        }
    }

    private static Object Valor(Class<?> ac_tipo, String as_valor) throws IOException, ClassNotFoundException {
        // Strings are handled first so an empty item stays an empty string; a null element of a
        // String array is written as "" and so comes back as an empty string.
        if (ac_tipo == String.class) {
            return as_valor;
        } else if (as_valor.isEmpty()) {
            // For every other type an empty item means null. For a primitive boolean or int field,
            // Field.set then rejects the null, and CampoPreencher reports it as an invalid value.
            return null;
        } else if (ac_tipo == VeSInteger.class) {
            return new VeSInteger(as_valor);
        } else if (ac_tipo == VeSDecimal.class) {
            return new VeSDecimal(as_valor);
        } else if (ac_tipo == VBIDatetime.class) {
            return new VBIDatetime(as_valor);
        } else if (ac_tipo == boolean.class || ac_tipo == Boolean.class) {
            return Boolean.valueOf(as_valor);
        } else if (ac_tipo == int.class || ac_tipo == Integer.class) {
            return Integer.valueOf(as_valor);
        } else if (ac_tipo == byte[].class) {
            return Base64.getDecoder().decode(as_valor);
        }
        // Any other type is read back by Java deserialization, and the result must be an instance
        // of the field's type or the cast throws ClassCastException.
        try (ObjectInputStream lo_in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(as_valor)))) {
            return ac_tipo.cast(lo_in.readObject());
        }
    }
}
