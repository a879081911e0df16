// Replacement of the maker's framework class, written for this project from its callers.
package lib.type;

/** Checked exception of the framework. */
public class VeSException
    extends Exception {

    private static final long serialVersionUID = 1L;

    public VeSException(String as_message) {
        super(as_message);
    }

    public VeSException(String as_message, Throwable ao_cause) {
        super(as_message, ao_cause);
    }

    /** First message found along the cause chain, else the class name. */
    public static String MessageGet(Throwable ao_throwable) {
        for (Throwable lo_cause = ao_throwable; lo_cause != null; lo_cause = lo_cause.getCause()) {
            if (lo_cause.getMessage() != null && !lo_cause.getMessage().isEmpty()) {
                return lo_cause.getMessage();
            }
            if (lo_cause.getCause() == lo_cause) {
                break;
            }
        }
        return ao_throwable == null ? null : ao_throwable.getClass().getName();
    }
}
