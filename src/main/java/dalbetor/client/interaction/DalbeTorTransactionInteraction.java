package dalbetor.client.interaction;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.VBIMensagem;

/**
 * Origem e destino das transacoes do gerenciador: a tela (operador) ou a aplicacao comercial.
 * O gerenciador pede a transacao com Receive, processa e devolve o resultado com Send.
 */
public interface DalbeTorTransactionInteraction {

    /** Transacao solicitada (entregue uma unica vez). */
    DalbeTorTransacao Receive();

    /** Resultado da transacao solicitada. */
    void Send(DalbeTorTransacao ao_transaction);

    /** Solicita o processamento da transacao. */
    void Request(DalbeTorTransacao ao_transaction);

    void Finalize();

    /** Tipo da transacao em processamento. */
    String TransacaoRequisitadaGet();

    /** Mensagem ao operador (janela) ou a aplicacao comercial; devolve a resposta escolhida. */
    Object mensagemOperador(VBIMensagem ao_mensagem);

    /** Resposta de video (mensagem do resultado) a aplicacao comercial. */
    void sendRespostaVideo(DalbeTorClientToAutomation ao_automation, Integer an_timeout, Throwable ao_throwable, DalbeTorTransacao ao_transacao, boolean ab_transacao_status);
}
