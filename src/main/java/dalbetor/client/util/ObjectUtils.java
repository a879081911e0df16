package dalbetor.client.util;

import java.lang.reflect.InvocationTargetException;

/**
 * Conversao de texto nos tipos do client que tem construtor (String), como VeSInteger, VeSDecimal
 * e VBIDatetime.
 */
public class ObjectUtils {

    /** Texto nulo ou em branco da null; texto invalido lanca IllegalArgumentException. */
    public static <T> T getObject(Class<T> ac_class, String as_text) {
        if (as_text == null || as_text.isBlank()) {
            return null;
        }
        try {
            return ac_class.getConstructor(String.class).newInstance(as_text.trim());
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof RuntimeException) {
                throw (RuntimeException) ex.getCause();
            }
            throw new IllegalArgumentException("valor invalido para " + ac_class.getSimpleName() + ": " + as_text, ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalArgumentException(ac_class.getSimpleName() + " sem construtor (String)", ex);
        }
    }
}
