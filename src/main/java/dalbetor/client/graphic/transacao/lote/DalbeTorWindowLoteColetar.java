package dalbetor.client.graphic.transacao.lote;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.structure.DalbeTorTransacao;

/**
 * Coleta de uma transacao do lote (transacao pedida pelo servidor em resposta ao processamento do lote). Durante a
 * coleta o erro nao vai a aplicacao comercial: fica na transacao do lote e volta ao servidor com ela.
 */
public class DalbeTorWindowLoteColetar {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorWindowLoteColetar.class);

    /** Tipo da transacao do lote em coleta; null fora do lote. */
    public static volatile String is_tipo_transacao_lote;
    private static volatile DalbeTorTransacao io_transacao_lote;

    public static void Iniciar(DalbeTorTransacao ao_transacao) {
        io_transacao_lote = ao_transacao;
        is_tipo_transacao_lote = ao_transacao.is_tipo;
    }

    /** Erro da transacao do lote em coleta (primeira linha da mensagem). */
    public static void ExcecaoSet(String as_mensagem) {
        final DalbeTorTransacao lo_transacao = io_transacao_lote;
        LOGGER.warn("erro na transacao {} do lote: {}", is_tipo_transacao_lote, as_mensagem);
        if (lo_transacao != null) {
            lo_transacao.is_resposta_mensagem = as_mensagem;
        }
    }

    public static void Finalizar() {
        is_tipo_transacao_lote = null;
        io_transacao_lote = null;
    }
}
