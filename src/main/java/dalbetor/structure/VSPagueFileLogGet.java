package dalbetor.structure;

import java.io.Serializable;

/**
 * Envio de um arquivo de log ao servidor: a parte do arquivo, o nome pedido e a localizacao do terminal.
 */
public class VSPagueFileLogGet
        implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DalbeTorUpdate io_update;
    private final String is_filename;
    private final String[] is_terminal_location;

    public VSPagueFileLogGet(DalbeTorUpdate ao_update, String as_filename, String[] as_terminal_location) {
        io_update = ao_update;
        is_filename = as_filename;
        is_terminal_location = as_terminal_location;
    }

    public DalbeTorUpdate UpdateGet() {
        return io_update;
    }

    public String FilenameGet() {
        return is_filename;
    }

    public String[] TerminalLocationGet() {
        return is_terminal_location;
    }
}
