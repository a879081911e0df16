/*
 * Holds the client's shared constants (server services, transaction type, product and network
 * names, approving response codes, return codes sent to the commercial automation, processing
 * modes and the .conf layout) plus helpers that act on a transaction. TransactionEncript and
 * TransactionDecript share the static CARTAO_CLARO map, keyed by the client sequential. Encript
 * runs before a send and moves the plain card number and tracks out of the transaction when an
 * encrypted form is present. Decript copies them back into a request or reply with the same
 * sequential, and only a call with ab_finalizar true drops the saved entry. AidAbecsStrToIntGet
 * turns a PIN-Pad AID record index into a number, and ConfigurationToFile writes configuration
 * data through VBIFile.
 */
package dalbetor.common;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lib.comm.structure.VeSCommService;
import lib.file.VBIFile;
import lib.type.VeSInteger;

import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorTransacao;

/**
 * Constantes do client (tipos de transacao, servicos do servidor, codigos de retorno) e rotinas
 * sobre a transacao.
 */
public class DalbeTorClientUtil {

    // Servicos do servidor
    public static final VeSCommService SERVICE_IDENTIFY = new VeSCommService(1, "Identificar");
    /**
     * Each service pairs a number with a readable name, and the numbers run 1 to 12 with no gap or
     * repeat.
     */
    public static final VeSCommService SERVICE_ACTIVE = new VeSCommService(2, "Ativar");
    /**
     * VeSCommClient sends both TransactionSend and TransactionSendReceive through this service.
     */
    public static final VeSCommService SERVICE_DALBETOR_TRANSACAO = new VeSCommService(3, "Transacao");
    public static final VeSCommService SERVICE_TRATAMENTO_TIMEOUT_CLIENT = new VeSCommService(4, "Tratamento Timeout Client");
    public static final VeSCommService SERVICE_LOG_GET = new VeSCommService(5, "Log Obter");
    public static final VeSCommService SERVICE_UPDATE = new VeSCommService(6, "Atualizar");
    public static final VeSCommService SERVICE_AUTHENTICATION = new VeSCommService(7, "Autenticar");
    public static final VeSCommService SERVICE_CONSULTAR_OS = new VeSCommService(8, "Consultar OS");
    public static final VeSCommService SERVICE_TRANSACTION_CONSULT = new VeSCommService(9, "Transacao Consultar");
    public static final VeSCommService SERVICE_CONSULT_PENDING_UPDATE = new VeSCommService(10, "Pendencia Atualizacao Consultar");
    public static final VeSCommService SERVICE_PASSWORD_CHANGE = new VeSCommService(11, "Senha Alterar");
    public static final VeSCommService SERVICE_CONFIGURA_TRANSACAO = new VeSCommService(12, "Transacao Configurar");

    // Tipos de transacao
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR = "Administracao Cancelar";
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_CARTAO_CONSULTAR = "Administracao Cartao Consultar";
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO = "Administracao Extrato";
    /**
     * The constant's name and its text differ ("Extrato Geral" versus "Administracao Extrato
     * Transacao"), so code that compares text must use the value, not the name.
     */
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL = "Administracao Extrato Transacao";
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_ATUALIZAR = "Administracao Manutencao Atualizar";
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_CARTAO = "Administracao Manutencao Cartao";
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_REDE = "Administracao Manutencao Rede";
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_MANUTENCAO_REDE_CONSULTAR = "Administracao Manutencao Rede Consultar";
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE = "Administracao Pendente";
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR = "Administracao Reimprimir";
    public static final String TRANSACAO_TIPO_ADMINISTRACAO_SENHA_ALTERAR = "Administracao Senha Alterar";
    public static final String TRANSACAO_TIPO_CARTAO_CONFIRMAR = "Cartao Confirmar";
    public static final String TRANSACAO_TIPO_CARTAO_CONSULTAR_ENDERECO = "Cartao Consultar Endereco";
    public static final String TRANSACAO_TIPO_CARTAO_CONSULTAR_FINANCIADO = "Cartao Consultar Financiado";
    public static final String TRANSACAO_TIPO_CARTAO_CONSULTAR_SALDO = "Cartao Consultar Saldo";
    public static final String TRANSACAO_TIPO_CARTAO_MOEDA_CONSULTAR = "Cartao Moeda Consultar";
    public static final String TRANSACAO_TIPO_CARTAO_PAGAR = "Cartao Pagar";
    public static final String TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_SOLICITAR = "Cartao Pre-autorizacao Solicitar";
    public static final String TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR = "Cartao Pre-autorizacao Capturar";
    public static final String TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_ADICIONAR = "Cartao Pre-autorizacao Adicionar";
    public static final String TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_PESQUISAR = "Cartao Pre-autorizacao Pesquisar";
    public static final String TRANSACAO_TIPO_CARTAO_RECARREGAR = "Cartao Recarregar";
    public static final String TRANSACAO_TIPO_CARTAO_SACAR = "Cartao Sacar";
    public static final String TRANSACAO_TIPO_CARTAO_SENHA_TROCAR = "Cartao Senha Trocar";
    public static final String TRANSACAO_TIPO_CARTAO_VENDER = "Cartao Vender";
    public static final String TRANSACAO_TIPO_CHEQUE_CONSULTAR = "Cheque Consultar";
    public static final String TRANSACAO_TIPO_CHEQUE_GARANTIR = "Cheque Garantir";
    public static final String TRANSACAO_TIPO_CONTA_BOLETO_GERAR = "Conta Boleto Gerar";
    public static final String TRANSACAO_TIPO_CONTA_CARNE_PAGAR = "Conta Carne Pagar";
    public static final String TRANSACAO_TIPO_CONTA_CARTAO_CONSULTAR = "Conta Cartao Consultar";
    public static final String TRANSACAO_TIPO_CONTA_PAGAR = "Conta Pagar";
    public static final String TRANSACAO_TIPO_DIGITAL_CONSULTAR = "Digital Consultar";
    public static final String TRANSACAO_TIPO_DIGITAL_PAGAR = "Digital Pagar";
    public static final String TRANSACAO_TIPO_FIDELIDADE_CADASTRAR = "Fidelidade Cadastrar";
    public static final String TRANSACAO_TIPO_FIDELIDADE_PONTOS_ACUMULAR = "Fidelidade Pontos Acumular";
    public static final String TRANSACAO_TIPO_FIDELIDADE_PONTOS_ESTORNAR = "Fidelidade Pontos Estornar";
    public static final String TRANSACAO_TIPO_FIDELIDADE_PONTOS_RESGATAR = "Fidelidade Pontos Resgatar";
    public static final String TRANSACAO_TIPO_LOTE_PROCESSAR = "Lote Processar";
    public static final String TRANSACAO_TIPO_REDE_STATUS_CONSULTAR = "Rede Status Consultar";
    public static final String TRANSACAO_TIPO_TELEFONE_CONSULTAR = "Telefone Consultar";
    public static final String TRANSACAO_TIPO_TELEFONE_RECARREGAR = "Telefone Recarregar";

    // Produto, pagamento, financiamento, tipo de cartao e redes
    public static final String TRANSACAO_PRODUTO_TIPO_CONSULTA_PARCELAS = "Consulta Parcelas";
    public static final String TRANSACAO_PRODUTO_TIPO_CREDIARIO = "Crediario";
    /**
     * Product type CREDIARIO and payment CREDIARIO hold the same text, so the value alone does not
     * tell which field it came from.
     */
    public static final String TRANSACAO_PAGAMENTO_CREDIARIO = "Crediario";
    public static final String TRANSACAO_FINANCIADO_CLIENTE = "Cliente";
    public static final String TRANSACAO_CARTAO_TIPO_DEBITO = "Debito";
    public static final String TRANSACAO_CARTAO_TIPO_VOUCHER = "Voucher";
    public static final String TRANSACAO_REDE_CIELO = "Cielo";
    public static final String TRANSACAO_REDE_EDENRED = "Edenred";
    public static final String TRANSACAO_REDE_SHIPAY = "Shipay";

    /** Respostas do autorizador que aprovam a transacao. */
    public static final Set<String> TRANSACAO_RESPOSTA_OK_GRUPO = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("000", "00")));

    // Retorno das coletas enviadas a automacao comercial
    public static final VeSInteger RETURN_CODE_SUCESS_CONFIRMATION = new VeSInteger(0L);
    /**
     * The two return codes are 0 for success and 9 for an undefined error.
     */
    public static final VeSInteger RETURN_CODE_ERROR_INDEFINED = new VeSInteger(9L);

    /** AIDs Mastercard usados na primeira leitura do PIN-Pad quando nao ha lista configurada. */
    public static final Collection<String> AID_ESTENDIDO_MASTERCARD = Collections.unmodifiableList(Arrays.asList(
            "A0000000041010", "A0000000042203", "A0000000043060", "A0000000046000"));

    /** Modos de processamento aceitos na ativacao, com o codigo do modo do client. */
    public static final Map<String, Integer> MODO_PROCESSAMENTO;

    static {
        // A LinkedHashMap keeps insertion order, so iterating the modes yields STANDALONE,
        // FOREGROUND, BACKGROUND, FILE, DRIVER; the codes are 1, 2, 3, 4 and 6, and no mode maps
        // to 5.
        final Map<String, Integer> lo_modo = new LinkedHashMap<>();
        lo_modo.put("STANDALONE", 1);
        lo_modo.put("FOREGROUND", 2);
        lo_modo.put("BACKGROUND", 3);
        lo_modo.put("FILE", 4);
        lo_modo.put("DRIVER", 6);
        // The unmodifiable wrapper makes put or remove on MODO_PROCESSAMENTO throw
        // UnsupportedOperationException.
        MODO_PROCESSAMENTO = Collections.unmodifiableMap(lo_modo);
    }

    /** Tipo de usuario na autenticacao de funcionario. */
    public static final int USUARIO_LOJISTA = 1;

    /** Layout do arquivo de configuracao (.conf). */
    public enum LAYOUT_CONF {
        /**
         * layout() returns the number given here: 1 partial, 2 complete, 3 server.
         */
        CONFIGURACAO_PARCIAL(1),
        CONFIGURACAO_COMPLETA(2),
        CONFIGURACAO_SERVER(3);

        private final int in_layout;

        LAYOUT_CONF(int an_layout) {
            in_layout = an_layout;
        }

        public int layout() {
            return in_layout;
        }

        /**
         * With no layout chosen, the complete layout (number 2) is used.
         */
        public static LAYOUT_CONF layoutDefault() {
            return CONFIGURACAO_COMPLETA;
        }
    }

    /** Dados do cartao em claro retirados da transacao enviada, por sequencial do client. */
    private static final Map<VeSInteger, DalbeTorTransacao.TransacaoCartao> CARTAO_CLARO = new ConcurrentHashMap<>();

    /**
     * Antes do envio: quando o PIN-Pad ja cifrou numero/trilhas, a forma em claro sai da transacao
     * e fica guardada no client ate a resposta.
     */
    public static void TransactionEncript(DalbeTorTransacao ao_transacao) {
        // A transaction without card data has nothing to strip.
        final DalbeTorTransacao.TransacaoCartao lo_cartao = ao_transacao.TransacaoCartaoGet();
        // Without a sequential there is no key to save under, so the plain data stays in the
        // transaction and is sent as it is.
        if (lo_cartao == null || ao_transacao.in_sequencial_client == null) {
            return;
        }
        // computeIfAbsent reuses an existing entry for the same sequential, so a second call adds
        // to the saved fields instead of replacing them. For example, a first call saves the
        // number and a later one saves track 2, and the entry then holds both.
        final DalbeTorTransacao.TransacaoCartao lo_claro = CARTAO_CLARO.computeIfAbsent(ao_transacao.in_sequencial_client, k -> new DalbeTorTransacao.TransacaoCartao());
        // A field moves only when both its encrypted and plain forms are set; with no encrypted
        // form, the plain value stays in the transaction.
        if (lo_cartao.ih_cartao_numero_criptografado != null && lo_cartao.is_cartao_numero != null) {
            lo_claro.is_cartao_numero = lo_cartao.is_cartao_numero;
            // Clearing after the copy leaves only the encrypted form in the transaction being
            // sent.
            lo_cartao.is_cartao_numero = null;
        }
        if (lo_cartao.ih_cartao_trilha1_criptografada != null && lo_cartao.ih_cartao_trilha1 != null) {
            lo_claro.ih_cartao_trilha1 = lo_cartao.ih_cartao_trilha1;
            lo_cartao.ih_cartao_trilha1 = null;
        }
        if (lo_cartao.ih_cartao_trilha2_criptografada != null && lo_cartao.ih_cartao_trilha2 != null) {
            lo_claro.ih_cartao_trilha2 = lo_cartao.ih_cartao_trilha2;
            lo_cartao.ih_cartao_trilha2 = null;
        }
    }

    /**
     * Devolve os dados em claro guardados no envio a transacao (pedido ou resposta) do mesmo
     * sequencial; ab_finalizar descarta a guarda.
     */
    public static void TransactionDecript(DalbeTorTransacao ao_transacao, boolean ab_finalizar) {
        if (ao_transacao == null || ao_transacao.in_sequencial_client == null) {
            return;
        }
        // remove both returns the entry and frees the map slot. get leaves the entry in place, so
        // a request and then its reply can both be restored, and an entry never finalized stays in
        // the static map.
        final DalbeTorTransacao.TransacaoCartao lo_claro = ab_finalizar ? CARTAO_CLARO.remove(ao_transacao.in_sequencial_client) : CARTAO_CLARO.get(ao_transacao.in_sequencial_client);
        final DalbeTorTransacao.TransacaoCartao lo_cartao = ao_transacao.TransacaoCartaoGet();
        // When finalizing, the entry is already removed even if the transaction has no card data
        // to restore into.
        if (lo_claro == null || lo_cartao == null) {
            return;
        }
        // Only saved, non-null fields overwrite, so fields that were never stripped keep whatever
        // the transaction now holds.
        if (lo_claro.is_cartao_numero != null) lo_cartao.is_cartao_numero = lo_claro.is_cartao_numero;
        if (lo_claro.ih_cartao_trilha1 != null) lo_cartao.ih_cartao_trilha1 = lo_claro.ih_cartao_trilha1;
        if (lo_claro.ih_cartao_trilha2 != null) lo_cartao.ih_cartao_trilha2 = lo_claro.ih_cartao_trilha2;
    }

    /** Grava a configuracao recebida no arquivo .conf. */
    public static void ConfigurationToFile(String as_arquivo, DalbeTorConfiguracaoData ao_cfg_data, boolean ab_compactar)
            throws VBIFile.VBIFileFileNotFoundException, VBIFile.VBIFileInputOutputException {
        // ab_compactar is passed straight to VBIFile, and its file and I/O exceptions reach the
        // caller unchanged.
        VBIFile.ObjectToFile(as_arquivo, ao_cfg_data, ab_compactar);
    }

    /** Indice do registro AID devolvido pelo PIN-Pad ABECS ("01".."99"; hexadecimal quando nao decimal). */
    public static VeSInteger AidAbecsStrToIntGet(String as_aid) {
        // Null or blank input gives null, not zero.
        if (as_aid == null || as_aid.isBlank()) {
            return null;
        }
        final String ls_aid = as_aid.trim();
        // Text made only of digits is read as decimal and anything else as hexadecimal. For
        // example, "12" gives 12 and "0A" gives 10, but "10" gives 10, never 16. Text that is
        // neither form throws NumberFormatException.
        return new VeSInteger(ls_aid.chars().allMatch(Character::isDigit) ? Long.parseLong(ls_aid) : Long.parseLong(ls_aid, 16));
    }
}
