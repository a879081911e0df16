package dalbetor.exception;

/**
 * A conexao do client com o servidor caiu antes da resposta (reportada como "EX").
 */
public class ClientDisconnectedServer
        extends Exception {

    private static final long serialVersionUID = 1L;
}
