/*
 * Fixed texts of the operator messages, each read through mensagem().
 */
package dalbetor.common;

/**
 * Mensagens do client ao operador.
 */
public enum ClientMensagem {
    tempoExcedidoRespostaTransacao("Tempo excedido aguardando a resposta da transação."),
    transacaoProcessandoInterrompida("Transação em processamento interrompida."),
    terminaNaoAutorizado("Terminal não autorizado."),
    erroConexaoVSPagueServer("Erro de conexão com o servidor."),
    falhaNoProcessamento("Falha no processamento da transação."),
    configurandoTransacao("Configurando transação...");

    private final String is_mensagem;

    ClientMensagem(String as_mensagem) {
        is_mensagem = as_mensagem;
    }

    public String mensagem() {
        return is_mensagem;
    }
}
