/*
 * Carries the merchant dialogue through two files: a reader thread polls the request file every
 * half second, reads and deletes it, and passes the text to Processar. Each outgoing text waits up
 * to ten seconds for the merchant to remove the previous response file, then is written to a .tmp
 * sibling and moved over the response path. Optional tag validation refuses a text naming a tag
 * that is not a public field of DalbeTorClientToAutomation before the base parser sees it.
 * Settings trim receipt copies and the proprietary code from replies and can ask the operator
 * before an undo; Finalize stops the reader.
 */
package dalbetor.automation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lib.type.VeSException;

import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.structure.DalbeTorTransacao;

/**
 * Interacao com a aplicacao comercial por arquivos: le o pedido (ou a resposta de coleta) do arquivo de
 * requisicao, que e apagado, e grava cada mensagem ao PDV no arquivo de resposta, depois que o PDV consumiu
 * (apagou) a anterior.
 */
public class DalbeTorClientAutomationInteractionFile
        extends DalbeTorClientAutomationInteraction {

    private static final long LEITURA_INTERVALO = 500;
    private static final long RESPOSTA_CONSUMO_ESPERA = 10000;
    /**
     * Multiline pattern capturing the name before "=" at the start of each line, leading spaces
     * allowed; for "  transacao_valor=1000" it captures transacao_valor.
     */
    private static final Pattern TAG = Pattern.compile("(?m)^\\s*([A-Za-z_][A-Za-z0-9_]*)=");

    private final Path io_requisicao;
    private final Path io_resposta;
    /** Vias do comprovante na resposta: "1", "2" ou ambas (outro valor). */
    private final String is_impressao_via;
    private final boolean ib_tags_validar;
    private final boolean ib_tag_proprietaria;
    private final boolean ib_solicitar_confirmacao_desfazimento;
    private final boolean ib_trace;
    private final Thread io_thd_leitura;
    /**
     * Read by the reader thread and cleared by Finalize, hence volatile.
     */
    private volatile boolean ib_ativo = true;

    public DalbeTorClientAutomationInteractionFile(DalbeTorClientTransactionManager ao_transaction_manager, String as_path_request, String as_path_response, String as_impressao_via,
            boolean ab_tags_validar, boolean ab_tag_proprietaria, boolean ab_solicitar_confirmacao_desfazimento, boolean ab_trace) throws Exception {
        super(ao_transaction_manager);
        io_requisicao = Paths.get(as_path_request);
        io_resposta = Paths.get(as_path_response);
        is_impressao_via = as_impressao_via;
        ib_tags_validar = ab_tags_validar;
        ib_tag_proprietaria = ab_tag_proprietaria;
        ib_solicitar_confirmacao_desfazimento = ab_solicitar_confirmacao_desfazimento;
        ib_trace = ab_trace;
        // The reader starts at the end of this constructor, after every field it uses has been
        // assigned.
        io_thd_leitura = new Thread(this::Ler, "automacao-arquivo-" + ao_transaction_manager.io_client.getClientId());
        io_thd_leitura.start();
    }

    private void Ler() {
        while (ib_ativo) {
            try {
                if (Files.exists(io_requisicao)) {
                    final String ls_mensagem = new String(Files.readAllBytes(io_requisicao), StandardCharsets.UTF_8);
                    // The file is deleted before processing so the same request is not read again
                    // on the next poll; processing runs on this thread, so waits inside Send hold
                    // up polling.
                    Files.delete(io_requisicao);
                    if (ib_trace) {
                        LOGGER.info("<< {}", ls_mensagem);
                    }
                    Processar(ls_mensagem);
                }
                // The pause also follows a processed request, so two requests are at least half a
                // second apart.
                Thread.sleep(LEITURA_INTERVALO);
            } catch (InterruptedException ex) {
                return;
            } catch (IOException | RuntimeException ex) {
                LOGGER.warn("falha ao ler o arquivo de requisicao {}: {}", io_requisicao, VeSException.MessageGet(ex));
            }
        }
    }

    /** Com a validacao de tags, um texto com tag desconhecida e recusado. */
    @Override
    protected void Processar(String as_mensagem) {
        // getField finds public fields, inherited ones included; the first unknown tag answers an
        // error and the whole text is dropped without reaching the request state.
        if (ib_tags_validar) {
            final Matcher lo_tag = TAG.matcher(as_mensagem);
            while (lo_tag.find()) {
                try {
                    DalbeTorClientToAutomation.class.getField(lo_tag.group(1));
                } catch (NoSuchFieldException ex) {
                    final DalbeTorClientToAutomation lo_erro = new DalbeTorClientToAutomation();
                    lo_erro.retorno = DalbeTorClientUtil.RETURN_CODE_ERROR_INDEFINED;
                    lo_erro.mensagem = new String[]{"Tag desconhecida: " + lo_tag.group(1)};
                    // Raised as RespostaEnviar does, since this reply bypasses it and is not
                    // stored for repeats.
                    ib_responder_aplicacao_comercial = true;
                    try {
                        Send(lo_erro.toString());
                    } catch (IOException | InterruptedException ex2) {
                        LOGGER.warn("falha ao gravar a resposta: {}", ex2.getMessage());
                    }
                    return;
                }
            }
        }
        super.Processar(as_mensagem);
    }

    @Override
    protected void Send(String as_mensagem) throws IOException, InterruptedException {
        final long ln_limite = System.currentTimeMillis() + RESPOSTA_CONSUMO_ESPERA;
        // If the merchant has not removed the previous response within RESPOSTA_CONSUMO_ESPERA,
        // the move below replaces it.
        while (Files.exists(io_resposta) && System.currentTimeMillis() < ln_limite) {
            Thread.sleep(100);
        }
        if (ib_trace) {
            LOGGER.info(">> {}", as_mensagem);
        }
        // Example: a response path resposta.txt is first written as resposta.txt.tmp in the same
        // directory.
        final Path lo_temporario = io_resposta.resolveSibling(io_resposta.getFileName() + ".tmp");
        Files.write(lo_temporario, as_mensagem.getBytes(StandardCharsets.UTF_8));
        Files.move(lo_temporario, io_resposta, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Resposta com as vias configuradas e, sem tag proprietaria, sem o codigo da transacao no client. */
    @Override
    protected DalbeTorClientToAutomation RespostaMontar(DalbeTorTransacao ao_transacao) {
        final DalbeTorClientToAutomation lo_resposta = super.RespostaMontar(ao_transacao);
        // "1" drops the second copy, "2" drops the first, any other value keeps both.
        if ("1".equals(is_impressao_via)) {
            lo_resposta.transacao_comprovante_2via = null;
        } else if ("2".equals(is_impressao_via)) {
            lo_resposta.transacao_comprovante_1via = null;
        }
        if (!ib_tag_proprietaria) {
            lo_resposta.transacao_codigo_vspague = null;
        }
        return lo_resposta;
    }

    @Override
    protected boolean DesfazimentoConfirmar(DalbeTorTransacao ao_transacao) {
        // With confirmation configured, a Yes/No dialog defaulting to No is shown; only Yes allows
        // the undo, and otherwise finalizar sends the transaction unchanged.
        return !ib_solicitar_confirmacao_desfazimento
                || VBIWindowMessage.Show(ao_transacao.is_tipo, "Confirma o desfazimento da transa\u00e7\u00e3o?", 0, VBIWindowMessage.YES_NO_OPTIONS, VBIWindowMessage.NO_OPTION) == VBIWindowMessage.YES_OPTION;
    }

    @Override
    public void Finalize() {
        super.Finalize();
        // The flag stops the loop and the interrupt wakes the reader from its sleep, where it
        // returns at once.
        ib_ativo = false;
        io_thd_leitura.interrupt();
    }
}
