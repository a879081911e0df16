/*
 * Handles three administration types locally through DalbeTorClientToServer services, in place of
 * the base server exchange, and writes each service result into the transaction's response and
 * message. Update waits for the update process. PasswordChange takes the values of the
 * DalbeTorCampoAdministracao fields in the window. Any other type runs the network service-order
 * query. Approval then depends on the response code belonging to TRANSACAO_RESPOSTA_OK_GRUPO.
 */
package dalbetor.client.graphic.transacao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import dalbetor.client.graphic.DalbeTorTransacaoComponenteManipular;
import dalbetor.client.interaction.DalbeTorClientToServer;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.structure.DalbeTorOSConsult;
import dalbetor.structure.DalbeTorTransacao;

/**
 * Botao das transacoes de administracao que o client atende pelos seus servicos, e nao como transacao ao servidor:
 * atualizacao de versao (Update), troca de senha (PasswordChange) e consulta das ordens de servico da rede
 * (ManutencaoRedeConsultar). A resposta do servico vira a mensagem da transacao.
 */
public class DalbeTorBotaoAdministracaoProcessar extends DalbeTorBotaoBaseProcessarGenerico {

    /**
     * Map.of gives an immutable map with no defined iteration order, so it must only be used for
     * lookups by type.
     */
    private static final long serialVersionUID = 1L;

    /** Componentes de cada tipo atendido, na ordem da coleta (este botao por ultimo). */
    public static final Map<String, List<Class<?>>> COMPONENTES = Map.of(
            DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_ATUALIZAR, List.of(DalbeTorBotaoAdministracaoProcessar.class),
            DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_SENHA_ALTERAR, List.of(DalbeTorCampoAdministracao.Usuario.class,
                    DalbeTorCampoAdministracao.SenhaAtual.class, DalbeTorCampoAdministracao.SenhaNova.class, DalbeTorBotaoAdministracaoProcessar.class),
            DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_REDE_CONSULTAR, List.of(DalbeTorListaRede.class, DalbeTorBotaoAdministracaoProcessar.class));

    /** Resposta dos servicos atendidos. */
    private static final String RESPOSTA_OK = "00";

    @Override
    protected void TransactionToServerSendAndReceive() throws Exception {
        // This is the transaction of the window's manager, whose is_tipo selects the branch below.
        final DalbeTorTransacao lo_transacao = ParametersGet();
        final DalbeTorClientToServer lo_servicos = io_transaction_manager.io_client_to_server;
        if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_ATUALIZAR.equals(lo_transacao.is_tipo)) {
            final DalbeTorClientToServer.UpdateProcess lo_update = lo_servicos.Update();
            // Blocks until the update process ends, so is_problema holds its final result.
            lo_update.join();
            lo_transacao.is_resposta = lo_update.is_problema == null ? RESPOSTA_OK : null;
            lo_transacao.is_resposta_mensagem = lo_update.is_problema == null ? "Atualiza\u00e7\u00e3o recebida" : lo_update.is_problema;
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_SENHA_ALTERAR.equals(lo_transacao.is_tipo)) {
            final ArrayList<String> lo_valores = new ArrayList<>();
            // Values follow the order of io_componentes; components of other kinds, such as this
            // button, are skipped.
            for (DalbeTorTransacaoComponenteManipular lo_componente : io_wn_processar.io_componentes) {
                if (lo_componente instanceof DalbeTorCampoAdministracao) {
                    lo_valores.add(((DalbeTorCampoAdministracao) lo_componente).ValorGet());
                }
            }
            final List<?> lo_resposta = lo_servicos.PasswordChange(lo_valores);
            // Element 1 of the returned list is the response code and element 2 is the message.
            lo_transacao.is_resposta = (String) lo_resposta.get(1);
            lo_transacao.is_resposta_mensagem = (String) lo_resposta.get(2);
        } else {
            // Any type other than the two above lands here, and the query is made with a null
            // argument.
            final DalbeTorOSConsult lo_ordem = lo_servicos.ManutencaoRedeConsultar(null);
            lo_transacao.is_resposta = RESPOSTA_OK;
            // Arrays.toString formats the sequence array; for example, {12, 7} becomes "[12, 7]".
            lo_transacao.is_resposta_mensagem = "Ordem de servi\u00e7o " + Arrays.toString(lo_ordem.in_sequencial) + " " + lo_ordem.is_situacao + ": "
                    + lo_ordem.is_descricao;
        }
        // Marks the exchange as received even though no server transaction was sent.
        ib_transaction_received = true;
        // Approval requires a non-null response in the OK group; for example, "00" counts only if
        // that group contains it.
        ib_transacao_aprovada = lo_transacao.is_resposta != null && DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(lo_transacao.is_resposta);
    }
}
