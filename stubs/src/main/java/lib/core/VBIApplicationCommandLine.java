// Replacement of the maker's framework class, written for this project from its callers.
package lib.core;

/** Command line of "-name value" pairs and "-name" switches. */
public class VBIApplicationCommandLine {

    private final String[] ia_arguments;

    public VBIApplicationCommandLine(String[] as_arguments) {
        ia_arguments = as_arguments == null ? new String[0] : as_arguments.clone();
    }

    public String Help() {
        return "Argumentos gerais:"
            + "\n"
            + "\t"
            + Tls()
            + "\t"
            + "\t"
            + "Driver: listen sem TLS e certificado do servidor verificado"
            + "\n";
    }

    public String Tls() {
        return "-tls";
    }

    public String[] ArgumentsGet() {
        return ia_arguments.clone();
    }

    public boolean ArgumentExists(String as_name) {
        return IndexGet(as_name) >= 0;
    }

    /** The argument is there with a value. */
    public boolean ArgumentPresent(String as_name) {
        String ls_value = ValueGet(as_name);
        return ls_value != null && !ls_value.isEmpty();
    }

    /** Text after the argument name; null when the name is absent or followed by another name. */
    public String ValueGet(String as_name) {
        int ln_index = IndexGet(as_name);
        if (ln_index < 0 || ln_index + 1 >= ia_arguments.length || ia_arguments[ln_index + 1] == null || ia_arguments[ln_index + 1].startsWith("-")) {
            return null;
        }
        return ia_arguments[ln_index + 1];
    }

    private int IndexGet(String as_name) {
        for (int ln_i = 0; ln_i < ia_arguments.length; ln_i++) {
            if (as_name.equals(ia_arguments[ln_i])) {
                return ln_i;
            }
        }
        return -1;
    }
}
