package dalbetor.client.graphic;

import java.util.HashMap;

import lib.file.VBIFile;
import lib.type.VeSInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.common.DalbeTorUtil;
import dalbetor.structure.DalbeTorTransacao;

/**
 * Log das transacoes do client (arquivo .log do terminal): estado de cada transacao (codigo, resposta, perna) para
 * responder ao servidor sobre as pendentes, mais as estatisticas do PIN-Pad e o pedido de nova configuracao.
 */
public class VSPagueClientLog {

    private static final Logger LOGGER = LoggerFactory.getLogger(VSPagueClientLog.class);

    private final DalbeTorClient io_client;
    private DalbeTorUtil.TransactionResolve io_transaction_resolve = new DalbeTorUtil.TransactionResolve();

    public VSPagueClientLog(DalbeTorClient ao_client) {
        io_client = ao_client;
    }

    public DalbeTorUtil.TransactionResolve TransactionResolveGet() {
        return io_transaction_resolve;
    }

    public void TransactionResolveSet(DalbeTorUtil.TransactionResolve ao_transaction_resolve) {
        io_transaction_resolve = ao_transaction_resolve;
        if (io_transaction_resolve.io_transacao_registro == null) {
            io_transaction_resolve.io_transacao_registro = new HashMap<>();
        }
    }

    public void saveLogDisk(DalbeTorUtil.TransactionResolve ao_transaction_resolve) throws VBIFile.VBIFileFileNotFoundException, VBIFile.VBIFileInputOutputException {
        VBIFile.ObjectToFile(io_client.NomeArquivoLogCriar(), ao_transaction_resolve, true);
    }

    /** Registra o estado da transacao e grava o log (uma falha de gravacao fica so no log da aplicacao). */
    public void LogRecorder(DalbeTorTransacao ao_transacao) {
        if (ao_transacao == null || ao_transacao.in_sequencial_client == null) {
            return;
        }
        synchronized (this) {
            io_transaction_resolve.io_transacao_registro.put(ao_transacao.in_sequencial_client.toString(), new String[] {
                    ao_transacao.in_nsu != null ? ao_transacao.in_nsu.toString() : null, ao_transacao.is_resposta,
                    ao_transacao.in_perna != null ? ao_transacao.in_perna.toString() : null });
            try {
                saveLogDisk(io_transaction_resolve);
            } catch (VBIFile.VBIFileException ex) {
                LOGGER.warn("log da transacao {} nao gravado: {}", ao_transacao.in_sequencial_client, ex.getMessage());
            }
        }
    }

    /** Registra no log da aplicacao a ultima transacao enviada ao servidor. */
    public void LogLastTransactionRecorder(DalbeTorTransacao ao_transacao) {
        LOGGER.info("transacao enviada: {} sequencial client {} perna {}", ao_transacao.is_tipo, ao_transacao.in_sequencial_client, ao_transacao.in_perna);
    }

    /** A transacao terminou (confirmada ou desfeita, perna 3): sai do registro. */
    public synchronized void removeTransaction(VeSInteger an_perna, VeSInteger an_sequencial_client) {
        if (an_sequencial_client != null && an_perna != null && an_perna.intValue() >= 3) {
            io_transaction_resolve.io_transacao_registro.remove(an_sequencial_client.toString());
        }
    }

    /** Resposta registrada para a transacao de codigo (NSU) dado; null quando o client nao a conhece. */
    public synchronized String LogStatusGet(VeSInteger an_codigo) {
        if (an_codigo != null) {
            for (String[] ls_registro : io_transaction_resolve.io_transacao_registro.values()) {
                if (an_codigo.toString().equals(ls_registro[0])) {
                    return ls_registro[1];
                }
            }
        }
        return null;
    }
}
