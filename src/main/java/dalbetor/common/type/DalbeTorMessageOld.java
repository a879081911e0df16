/*
 * Keeps a fixed table of numbered operator messages, filled once when the class loads, and hands
 * out code-and-text pairs whose fields never change. MessageGet never returns null: an unknown
 * code gets a generated text that still carries the code, so callers reading toString and CodeGet
 * always get values. Texts with {0}, {1} are filled by toString(Object[]) through MessageFormat,
 * while the plain toString returns the pattern with its placeholders intact.
 */
package dalbetor.common.type;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Catalogo numerado de mensagens ao operador/automacao; {0}, {1} recebem os argumentos.
 */
public class DalbeTorMessageOld {

    /**
     * Written only in the static block and only read afterwards.
     */
    private static final Map<Integer, String> MENSAGENS = new HashMap<>();

    static {
        MENSAGENS.put(14, "Cartão não lido. Deseja encerrar a operação?\n(Não: nova leitura no PIN-Pad)");
        MENSAGENS.put(20, "PIN-Pad não encontrado. Verifique a conexão do PIN-Pad.");
        MENSAGENS.put(27, "Cartão não lido. Deseja encerrar a operação?\n(Não: nova leitura no PIN-Pad; Digitar: informar o número do cartão)");
        MENSAGENS.put(44, "Erro na leitura do cartão. Tente novamente.");
        MENSAGENS.put(45, "Trilha do cartão inválida. Passe o cartão novamente.");
        MENSAGENS.put(46, "Erro na leitura do cartão no PIN-Pad. Tente novamente.");
        MENSAGENS.put(50, "Número do cartão inválido.");
        MENSAGENS.put(117, "Parâmetros obrigatórios não recebidos.");
        MENSAGENS.put(118, "Rede {0} sem configuração para o AID {1}.");
        MENSAGENS.put(124, "Serviço não iniciado. Inicie o serviço antes de executar a transação.");
        MENSAGENS.put(126, "Estabelecimento/loja/terminal ({0}) diferente do configurado no client.");
        MENSAGENS.put(30001, "Tempo excedido aguardando a resposta da transação.");
        MENSAGENS.put(30002, "Terminal não está ativo.");
        MENSAGENS.put(30006, "Falha na comunicação com o servidor.");
        MENSAGENS.put(30007, "Transação interrompida inesperadamente.");
    }

    private final int in_code;
    private final String is_message;

    private DalbeTorMessageOld(int an_code, String as_message) {
        in_code = an_code;
        is_message = as_message;
    }

    public static DalbeTorMessageOld MessageGet(int an_code) {
        final String ls_message = MENSAGENS.get(an_code);
        // Example: MessageGet(999) yields code 999 with the text "Mensagem 999 não cadastrada.".
        return new DalbeTorMessageOld(an_code, ls_message != null ? ls_message : "Mensagem " + an_code + " não cadastrada.");
    }

    public int CodeGet() {
        return in_code;
    }

    /**
     * Example: code 118 with arguments {"R1", 7} gives "Rede R1 sem configuração para o AID 7.";
     * MessageFormat treats single quotes in a pattern as escapes.
     */
    public String toString(Object[] ao_args) {
        return MessageFormat.format(is_message, ao_args);
    }

    @Override
    public String toString() {
        return is_message;
    }
}
