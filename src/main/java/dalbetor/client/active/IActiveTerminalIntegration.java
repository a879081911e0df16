package dalbetor.client.active;

/**
 * Servico de ativacao de terminais. As respostas nunca sao nulas: uma falha volta como resposta
 * com mensagem e tag de erro.
 */
public interface IActiveTerminalIntegration {

    /** Consulta a assinatura do documento (CNPJ/CPF) e os modos de processamento contratados. */
    ActiveResponse getTerminalSubscription(String as_documento, String as_codigo_assinatura);

    /** Cadastra o terminal desta maquina na assinatura. */
    ActiveResponse postActiveTerminal(String as_documento, String as_codigo_assinatura, String as_host_name, String as_host_mac,
            String as_os_name, String as_tipo_terminal, String as_modo_processamento, String as_versao_aplicacao);
}
