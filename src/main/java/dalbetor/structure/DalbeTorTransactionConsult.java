package dalbetor.structure;

import java.io.Serializable;

/**
 * Consulta de transacao do terminal no servidor.
 */
public class DalbeTorTransactionConsult
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public String is_estabelecimento;
    public String is_loja;
    public String is_terminal;
    public String is_tipo_transacao;
}
