// Replacement of the maker's framework class, written for this project from its callers.
package lib.type;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A method of one object, found by name and parameter types (private or inherited), to be called later. */
public class VeSMethod {

    private final Object io_target;
    private final Method io_method;

    /** A method that does not exist throws IllegalArgumentException. */
    public VeSMethod(Object ao_target, String as_method, Class<?>[] ac_parameters) {
        io_target = ao_target;
        Method lo_method = null;
        for (Class<?> lc_class = ao_target.getClass(); lo_method == null && lc_class != null; lc_class = lc_class.getSuperclass()) {
            try {
                lo_method = lc_class.getDeclaredMethod(as_method, ac_parameters);
            } catch (NoSuchMethodException ex) {
                lo_method = null;
            }
        }
        if (lo_method == null) {
            try {
                lo_method = ao_target.getClass().getMethod(as_method, ac_parameters);
            } catch (NoSuchMethodException ex) {
                throw new IllegalArgumentException("Método " + as_method + " não encontrado em " + ao_target.getClass().getName(), ex);
            }
        }
        lo_method.setAccessible(true);
        io_method = lo_method;
    }

    /** Calls the method; an exception thrown by it comes out as itself. */
    public Object Invoke(Object[] ao_arguments) throws Exception {
        try {
            return io_method.invoke(io_target, ao_arguments);
        } catch (InvocationTargetException ex) {
            if (ex.getCause() instanceof Exception) {
                throw (Exception) ex.getCause();
            }
            if (ex.getCause() instanceof Error) {
                throw (Error) ex.getCause();
            }
            throw ex;
        }
    }
}
