package dalbetor.common;

/**
 * Tipos de desfazimento pedidos pelo client.
 */
public enum VSPagueTipoDesfazimentoClient {
    /** Desfazimento por transacao interrompida antes da confirmacao. */
    DAC,
    /** Desfazimento por falha na impressao do comprovante. */
    DCF
}
