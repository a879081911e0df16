// Example merchant program, written for this project: it plays the merchant's point-of-sale application against
// the driver service (dalbetor.client.VSPagueClientMain started with -tls, i.e. a plain socket): START, one card
// sale, the answers to the client's prompts, the result with its receipts, and FINISH.
package stub.merchant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Properties;

import lib.type.VeSDecimal;
import lib.type.VeSInteger;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.lib.comm.VSPagueClientCommAplicacaoComercial;

/**
 * Arguments are "name=value" pairs: host (127.0.0.1), porta (60906), computador (caixa01), endereco (MAC,
 * 00-1A-2B-3C-4D-5E), estabelecimento, loja, terminal, token, transacao (its V$Pague name, "Cartao Vender"), valor
 * (10.00; empty for none), nsu (of the original transaction), pagamento (e.g. "A vista"), financiado (e.g. "Cliente"),
 * parcelas, documento (fiscal document), respostas (answers to the client's questions in order, separated by
 * "|"; when they run out the first option offered is chosen, or an empty text when none is offered), espera
 * (seconds to wait for each message, 180).
 * Each message is the keyword/value text of DalbeTorClientToAutomation (one tag="value" per line) ended by
 * VSPagueClientCommAplicacaoComercial.MESSAGE_END, in UTF-8.
 */
public class MerchantExample {

    private final Properties io_cfg = new Properties();
    private final Deque<String> io_respostas = new ArrayDeque<>();
    private Socket io_socket;
    private InputStream io_entrada;
    private OutputStream io_saida;
    private final ByteArrayOutputStream io_pendente = new ByteArrayOutputStream();
    private long in_sequencial;

    public MerchantExample(String[] aa_argumentos) {
        for (String ls_argumento : aa_argumentos) {
            int ln_igual = ls_argumento.indexOf('=');
            if (ln_igual > 0) {
                io_cfg.setProperty(ls_argumento.substring(0, ln_igual), ls_argumento.substring(ln_igual + 1));
            }
        }
        String ls_respostas = io_cfg.getProperty("respostas");
        if (ls_respostas != null && !ls_respostas.isEmpty()) {
            io_respostas.addAll(Arrays.asList(ls_respostas.split("\\|", -1)));
        }
    }

    private String Cfg(String as_nome, String as_padrao) {
        return io_cfg.getProperty(as_nome, as_padrao);
    }

    public static void main(String[] args) throws Exception {
        new MerchantExample(args).Executar();
    }

    private void Executar() throws IOException {
        io_socket = new Socket(Cfg("host", "127.0.0.1"), Integer.parseInt(Cfg("porta", "60906")));
        io_socket.setSoTimeout(Integer.parseInt(Cfg("espera", "180")) * 1000);
        io_entrada = io_socket.getInputStream();
        io_saida = io_socket.getOutputStream();
        try {
            //# START: identifies the point of sale (computer, and the pre-configured establishment/store/terminal)
            DalbeTorClientToAutomation lo_iniciar = Requisicao("iniciar");
            lo_iniciar.aplicacao = "MerchantExample";
            lo_iniciar.versao = "1.0";
            lo_iniciar.computador_nome = Cfg("computador", "caixa01");
            lo_iniciar.computador_endereco = Cfg("endereco", "00-1A-2B-3C-4D-5E");
            lo_iniciar.estabelecimento = Cfg("estabelecimento", null);
            lo_iniciar.loja = Cfg("loja", null);
            lo_iniciar.terminal = Cfg("terminal", null);
            lo_iniciar.pdv_token = Cfg("token", null);
            Imprimir("START", Processar(lo_iniciar));

            //# EXECUTE: one card sale
            DalbeTorClientToAutomation lo_venda = Requisicao("executar");
            lo_venda.transacao = new String[]{Cfg("transacao", "Cartao Vender")};
            lo_venda.transacao_valor = Cfg("valor", "10.00").isEmpty() ? null : new VeSDecimal(Cfg("valor", "10.00"));
            lo_venda.transacao_nsu = io_cfg.containsKey("nsu") ? new VeSInteger(Cfg("nsu", null)) : null;
            lo_venda.transacao_financiado = Cfg("financiado", null);
            lo_venda.transacao_pagamento = Cfg("pagamento", null);
            lo_venda.transacao_parcela = io_cfg.containsKey("parcelas") ? new VeSInteger(Cfg("parcelas", null)) : null;
            lo_venda.transacao_documento_fiscal = Cfg("documento", null);
            Imprimir("EXECUTE", Processar(lo_venda));
        } finally {
            //# FINISH, then the connection is closed
            try {
                Imprimir("FINISH", Processar(Requisicao("finalizar")));
            } catch (IOException ex) {
                System.out.println("FINISH sem resposta: " + ex.getMessage());
            }
            io_socket.close();
        }
    }

    private DalbeTorClientToAutomation Requisicao(String as_servico) {
        DalbeTorClientToAutomation lo_requisicao = new DalbeTorClientToAutomation();
        lo_requisicao.servico = as_servico;
        lo_requisicao.sequencial = new VeSInteger(++in_sequencial);
        return lo_requisicao;
    }

    /** Sends the request and answers the client's prompts until the reply (a message with retorno) arrives. */
    private DalbeTorClientToAutomation Processar(DalbeTorClientToAutomation ao_requisicao) throws IOException {
        Enviar(ao_requisicao);
        while (true) {
            DalbeTorClientToAutomation lo_mensagem = Receber();
            if (lo_mensagem.retorno != null) {
                return lo_mensagem;
            }
            if (lo_mensagem.automacao_coleta_sequencial != null) {
                Coletar(lo_mensagem);
            }
        }
    }

    /** A prompt of the client: shows it and answers with the same automacao_coleta_sequencial. */
    private void Coletar(DalbeTorClientToAutomation ao_coleta) throws IOException {
        System.out.println("  cliente [" + ao_coleta.automacao_coleta_sequencial + "] retorno=" + ao_coleta.automacao_coleta_retorno
                + " tipo=" + ao_coleta.automacao_coleta_tipo + ": " + Linhas(ao_coleta.automacao_coleta_mensagem)
                + (ao_coleta.automacao_coleta_opcao != null ? " opcoes=" + Arrays.toString(ao_coleta.automacao_coleta_opcao) : ""));
        if (ao_coleta.automacao_coleta_tipo == null && ao_coleta.automacao_coleta_opcao == null) {
            return; // display only, nothing to answer
        }
        DalbeTorClientToAutomation lo_resposta = new DalbeTorClientToAutomation();
        lo_resposta.automacao_coleta_sequencial = ao_coleta.automacao_coleta_sequencial;
        lo_resposta.automacao_coleta_retorno = ao_coleta.automacao_coleta_retorno;
        lo_resposta.automacao_coleta_informacao = !io_respostas.isEmpty() ? io_respostas.poll()
                : ao_coleta.automacao_coleta_opcao != null && ao_coleta.automacao_coleta_opcao.length > 0 ? ao_coleta.automacao_coleta_opcao[0] : "";
        System.out.println("  resposta: " + lo_resposta.automacao_coleta_informacao);
        Enviar(lo_resposta);
    }

    private void Enviar(DalbeTorClientToAutomation ao_mensagem) throws IOException {
        byte[] lh_texto = ao_mensagem.toString().getBytes(StandardCharsets.UTF_8);
        byte[] lh_mensagem = Arrays.copyOf(lh_texto, lh_texto.length + 1);
        lh_mensagem[lh_texto.length] = VSPagueClientCommAplicacaoComercial.MESSAGE_END;
        io_saida.write(lh_mensagem);
        io_saida.flush();
    }

    /** Next whole message (up to MESSAGE_END). */
    private DalbeTorClientToAutomation Receber() throws IOException {
        byte[] lh_bloco = new byte[4096];
        while (true) {
            byte[] lh_pendente = io_pendente.toByteArray();
            for (int ln_i = 0; ln_i < lh_pendente.length; ln_i++) {
                if (lh_pendente[ln_i] == VSPagueClientCommAplicacaoComercial.MESSAGE_END) {
                    io_pendente.reset();
                    io_pendente.write(lh_pendente, ln_i + 1, lh_pendente.length - ln_i - 1);
                    return new DalbeTorClientToAutomation(new String(lh_pendente, 0, ln_i, StandardCharsets.UTF_8));
                }
            }
            int ln_lidos = io_entrada.read(lh_bloco);
            if (ln_lidos < 0) {
                throw new IOException("conexao encerrada pelo cliente");
            }
            io_pendente.write(lh_bloco, 0, ln_lidos);
        }
    }

    private static void Imprimir(String as_etapa, DalbeTorClientToAutomation ao_resposta) {
        System.out.println(as_etapa + ": retorno=" + ao_resposta.retorno + " sequencial=" + ao_resposta.sequencial + " " + Linhas(ao_resposta.mensagem));
        if (ao_resposta.transacao_nsu != null || ao_resposta.transacao_autorizacao != null) {
            System.out.println("  nsu=" + ao_resposta.transacao_nsu + " autorizacao=" + ao_resposta.transacao_autorizacao
                    + " rede=" + ao_resposta.transacao_rede + " administradora=" + ao_resposta.transacao_administradora);
        }
        if (ao_resposta.transacao_comprovante_1via != null) {
            System.out.println("  --- comprovante 1a via ---\r\n" + ao_resposta.transacao_comprovante_1via);
        }
        if (ao_resposta.transacao_comprovante_2via != null) {
            System.out.println("  --- comprovante 2a via ---\r\n" + ao_resposta.transacao_comprovante_2via);
        }
    }

    private static String Linhas(String[] aa_linhas) {
        return aa_linhas == null ? "" : String.join(" / ", aa_linhas);
    }
}
