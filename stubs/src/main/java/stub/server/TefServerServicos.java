// Stand-in for the TEF server, which can't be had, written for this project: the answers to the
// client's services, worked out from each request and from the settings file (stubs/server.properties).
package stub.server;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lib.VBIMain;
import lib.VeSUtil;
import lib.comm.structure.VeSCommService;
import lib.comm.structure.VeSCommServiceExecuting;
import lib.type.VBIDatetime;
import lib.type.VeSInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorServerException;
import dalbetor.structure.DalbeTorActivate;
import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorConfiguracaoParametro;
import dalbetor.structure.DalbeTorConfiguracaoTerminal;
import dalbetor.structure.DalbeTorParametroComunicacao;
import dalbetor.structure.DalbeTorParametroInfo;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorTransacaoKeyword;
import dalbetor.structure.DalbeTorValorLojaRedeConfiguracao;
import dalbetor.structure.VSPagueConfiguracaoChavesCriptograficas;

/**
 * Services of the stand-in. Terminals, store, networks and the decline rules come from the
 * settings; transactions are kept in memory (authorised, confirmed, undone, cancelled).
 */
public class TefServerServicos {

    private static final Logger LOGGER = LoggerFactory.getLogger(TefServerServicos.class);
    private static final String[] LOJA_DADOS = { "razao", "cnpj", "fantasia", "endereco", "numero", "cep", "bairro", "cidade", "estado",
            "pais", "fone", "email", "site", "complemento", "mensagem" };

    private final Properties io_settings;
    private final AtomicLong in_nsu;
    private final AtomicLong in_autorizacao;
    private final AtomicLong in_sequencial = new AtomicLong();
    /** transactions by terminal + client sequence, and by NSU */
    private final Map<String, Registro> io_por_sequencial = new ConcurrentHashMap<>();
    private final Map<Long, Registro> io_por_nsu = new ConcurrentHashMap<>();

    private static final class Registro {
        final DalbeTorTransacao io_transacao;
        volatile String is_situacao;

        Registro(DalbeTorTransacao ao_transacao, String as_situacao) {
            io_transacao = ao_transacao;
            is_situacao = as_situacao;
        }
    }

    public TefServerServicos(Properties ao_settings) {
        io_settings = ao_settings;
        in_nsu = new AtomicLong(Long.parseLong(Valor("nsu.inicial", "1")) - 1);
        in_autorizacao = new AtomicLong(Long.parseLong(Valor("autorizacao.inicial", "1")) - 1);
    }

    public Object Executar(VeSCommServiceExecuting ao_executing) throws Exception {
        VeSCommService lo_service = ao_executing.io_service;
        LOGGER.info("{} de {} ({})", lo_service, ao_executing.is_host, ao_executing.is_mac);
        if (DalbeTorClientUtil.SERVICE_IDENTIFY.equals(lo_service)) {
            return Identificar((String[]) ao_executing.io_object);
        } else if (DalbeTorClientUtil.SERVICE_ACTIVE.equals(lo_service)) {
            return Ativar((DalbeTorParametroInfo) ao_executing.io_object);
        } else if (DalbeTorClientUtil.SERVICE_CONFIGURA_TRANSACAO.equals(lo_service)) {
            return TransacaoConfigurar(new DalbeTorTransacaoKeyword((String) ao_executing.io_object).toTransaction());
        } else if (DalbeTorClientUtil.SERVICE_DALBETOR_TRANSACAO.equals(lo_service)) {
            return new DalbeTorTransacaoKeyword(Transacionar(new DalbeTorTransacaoKeyword((String) ao_executing.io_object).toTransaction())).toString();
        } else if (DalbeTorClientUtil.SERVICE_TRATAMENTO_TIMEOUT_CLIENT.equals(lo_service)) {
            return Desfazer(new DalbeTorTransacaoKeyword((String) ao_executing.io_object).toTransaction());
        }
        throw new UnsupportedOperationException("Servi\u00e7o " + lo_service + " n\u00e3o atendido por este servidor");
    }

    // ----- terminals

    /** Settings prefix of the terminal known for the host, MACs ("-" joined) and optional CNPJ/CPF; null when unknown. */
    private String TerminalPorComputador(String as_host, String as_macs, String as_cnpj_cpf) {
        List<String> lo_macs = as_macs == null ? List.of() : Arrays.asList(as_macs.toUpperCase().split("-"));
        for (String ls_prefixo : Terminais()) {
            boolean lb_host = Aceita(Valor(ls_prefixo + "host", "*"), as_host);
            boolean lb_mac = "*".equals(Valor(ls_prefixo + "mac", "*"))
                    || Arrays.stream(Valor(ls_prefixo + "mac", "").toUpperCase().split(",")).anyMatch(ls -> lo_macs.contains(ls.trim()));
            boolean lb_cnpj = as_cnpj_cpf == null || Digitos(as_cnpj_cpf).equals(Digitos(Valor("loja.cnpj", "")));
            if (lb_host && lb_mac && lb_cnpj) {
                return ls_prefixo;
            }
        }
        return null;
    }

    private String TerminalPorCodigo(String as_estabelecimento, String as_loja, String as_terminal) {
        for (String ls_prefixo : Terminais()) {
            if (Valor(ls_prefixo + "estabelecimento", "").equals(as_estabelecimento) && Valor(ls_prefixo + "loja", "").equals(as_loja)
                    && Valor(ls_prefixo + "terminal", "").equals(as_terminal)) {
                return ls_prefixo;
            }
        }
        return null;
    }

    private List<String> Terminais() {
        List<String> lo_prefixos = new ArrayList<>();
        for (int ln_terminal = 1; io_settings.containsKey("terminal." + ln_terminal + ".terminal"); ln_terminal++) {
            lo_prefixos.add("terminal." + ln_terminal + ".");
        }
        return lo_prefixos;
    }

    /**
     * Reply: establishment, store, terminal, the four working keys in hex (pin, data, data crypt, pin DES) and the
     * layout; asked with a CNPJ/CPF it goes on with company name, CNPJ and the store's address data (items 10 to 22).
     * An unknown terminal gets empty ids.
     */
    private String[] Identificar(String[] as_identificacao) throws Exception {
        String ls_cnpj_cpf = as_identificacao.length > 3 ? as_identificacao[3] : null;
        String ls_prefixo = TerminalPorComputador(as_identificacao[0], as_identificacao[1], ls_cnpj_cpf);
        if (ls_prefixo == null) {
            LOGGER.warn("terminal desconhecido: {}", Arrays.toString(as_identificacao));
            return new String[] { "", "", "" };
        }
        String[] ls_terminal = Codigos(ls_prefixo);
        List<String> lo_resposta = new ArrayList<>(Arrays.asList(ls_terminal));
        for (String ls_chave : new String[] { "pin", "dados", "dados-cripto", "pin-des" }) {
            lo_resposta.add(VeSUtil.ByteToHexa(Chave(ls_terminal, ls_chave)));
        }
        lo_resposta.add(Valor("layout", String.valueOf(DalbeTorClientUtil.LAYOUT_CONF.layoutDefault().layout())));
        if (ls_cnpj_cpf != null) {
            for (String ls_dado : LOJA_DADOS) {
                lo_resposta.add(Valor("loja." + ls_dado, ""));
            }
        }
        return lo_resposta.toArray(new String[0]);
    }

    /** Activation: the terminal's state and, when the client's parameter version is not the current one, its configuration. */
    private DalbeTorActivate Ativar(DalbeTorParametroInfo ao_info) throws Exception {
        String ls_prefixo = ao_info.is_terminal != null ? TerminalPorCodigo(ao_info.is_estabelecimento, ao_info.is_loja, ao_info.is_terminal)
                : TerminalPorComputador(ao_info.is_computador_nome, ao_info.is_computador_endereco == null ? null
                        : VeSUtil.ArrayToString((String[]) VeSUtil.ArrayNullRemove(ao_info.is_computador_endereco), "-"), ao_info.is_cnpj_cpf);
        String ls_versao = Valor("servidor.versao", VBIMain.ApplicationVersionGet().toString());
        if (ls_prefixo == null) {
            LOGGER.warn("ativacao de terminal desconhecido {}/{}/{}", ao_info.is_estabelecimento, ao_info.is_loja, ao_info.is_terminal);
            return new DalbeTorActivate(null, false, ls_versao);
        }
        boolean lb_ativo = Boolean.parseBoolean(Valor(ls_prefixo + "ativo", "true"));
        String ls_parametros = Valor("parametros.versao", "1");
        DalbeTorConfiguracaoData lo_cfg = null;
        if (lb_ativo && !ls_parametros.equals(ao_info.is_parametro_versao)) {
            lo_cfg = Configuracao(ls_prefixo, ao_info.getLayout() > 0 ? ao_info.getLayout() : Integer.parseInt(Valor("layout", "2")));
        }
        LOGGER.info("terminal {} {}, configuracao {}", Arrays.toString(Codigos(ls_prefixo)), lb_ativo ? "ativo" : "inativo",
                lo_cfg == null ? "em dia (" + ao_info.is_parametro_versao + ")" : "enviada (" + ls_parametros + ")");
        return new DalbeTorActivate(lo_cfg, lb_ativo, ls_versao);
    }

    private DalbeTorConfiguracaoData Configuracao(String as_prefixo, int an_layout) throws Exception {
        String[] ls_codigos = Codigos(as_prefixo);
        DalbeTorConfiguracaoData lo_cfg = new DalbeTorConfiguracaoData();
        lo_cfg.setLayout(an_layout);
        lo_cfg.io_cfg_terminal = new DalbeTorConfiguracaoTerminal();
        lo_cfg.io_cfg_terminal.is_estabelecimento = ls_codigos[0];
        lo_cfg.io_cfg_terminal.is_loja = ls_codigos[1];
        lo_cfg.io_cfg_terminal.is_terminal = ls_codigos[2];
        lo_cfg.io_cfg_terminal.is_parametros_versao = Valor("parametros.versao", "1");
        lo_cfg.io_cfg_terminal.in_timeout = new VeSInteger(Valor(as_prefixo + "timeout", "60"));
        lo_cfg.io_cfg_terminal.ib_toolbar_habilitar = Boolean.parseBoolean(Valor(as_prefixo + "toolbar", "false"));
        lo_cfg.io_cfg_loja = new DalbeTorConfiguracaoData.Loja();
        lo_cfg.io_cfg_loja.is_cnpj_cpf = Valor("loja.cnpj", "");
        lo_cfg.is_cfg_estabelecimento = "<ib_trayicon_exibir>" + Valor("loja.trayicon", "true") + "</ib_trayicon_exibir>";
        DalbeTorParametroComunicacao lo_comunicacao = new DalbeTorParametroComunicacao("");
        lo_comunicacao.DalbeTorAutomationConfiguracao.in_interface = new VeSInteger(Valor(as_prefixo + "interface", "3"));
        lo_comunicacao.DalbeTorAutomationConfiguracao.in_port = new VeSInteger(Valor(as_prefixo + "porta", "60906"));
        lo_comunicacao.DalbeTorAutomationConfiguracao.is_path_request = io_settings.getProperty(as_prefixo + "arquivo.pedido");
        lo_comunicacao.DalbeTorAutomationConfiguracao.is_path_response = io_settings.getProperty(as_prefixo + "arquivo.resposta");
        lo_cfg.is_cfg_comunicacao = lo_comunicacao.XmlGet();
        lo_cfg.io_cfg_parametro = Parametros();
        return lo_cfg;
    }

    /** One entry per network: AIDs, EMV id, one combination per transaction type and card type, one store parameter per type. */
    private DalbeTorConfiguracaoParametro[] Parametros() {
        List<DalbeTorConfiguracaoParametro> lo_redes = new ArrayList<>();
        int ln_bits = 0, ln_parametro = 0;
        for (int ln_rede = 1; io_settings.containsKey("rede." + ln_rede + ".nome"); ln_rede++) {
            String ls_prefixo = "rede." + ln_rede + ".";
            DalbeTorConfiguracaoParametro lo_parametro = new DalbeTorConfiguracaoParametro();
            DalbeTorValorLojaRedeConfiguracao lo_rede = lo_parametro.io_valor_loja_rede = new DalbeTorValorLojaRedeConfiguracao();
            lo_rede.is_rede = Valor(ls_prefixo + "nome", "");
            lo_rede.is_rede_versao = Valor(ls_prefixo + "versao", "1");
            lo_rede.io_configuracao = new DalbeTorValorLojaRedeConfiguracao.Configuracao();
            lo_rede.io_configuracao.in_emv_identificacao = new VeSInteger(Valor(ls_prefixo + "emv", String.valueOf(ln_rede)));
            List<DalbeTorValorLojaRedeConfiguracao.Chip> lo_chips = new ArrayList<>();
            for (String ls_aid : Lista(ls_prefixo + "aids")) {
                String[] ls_campos = ls_aid.split(":");
                DalbeTorValorLojaRedeConfiguracao.Chip lo_chip = new DalbeTorValorLojaRedeConfiguracao.Chip();
                lo_chip.is_application_identifier = ls_campos[0];
                lo_chip.is_tipo_cartao = ls_campos[1];
                lo_chip.in_aid_index = new VeSInteger(ls_campos[2]);
                lo_chips.add(lo_chip);
            }
            lo_rede.io_chip = lo_chips.toArray(new DalbeTorValorLojaRedeConfiguracao.Chip[0]);
            List<DalbeTorConfiguracaoParametro.ValorLojaBits> lo_bits = new ArrayList<>();
            List<DalbeTorConfiguracaoParametro.ValorLojaParametro> lo_loja = new ArrayList<>();
            for (String ls_tipo : Lista(ls_prefixo + "transacoes")) {
                for (String ls_cartao : Lista(ls_prefixo + "cartoes")) {
                    DalbeTorConfiguracaoParametro.ValorLojaBits lo_bit = new DalbeTorConfiguracaoParametro.ValorLojaBits();
                    lo_bit.in_bits_sequencial = new VeSInteger(++ln_bits);
                    lo_bit.is_transacao_tipo = ls_tipo;
                    lo_bit.is_tipo_cartao = ls_cartao;
                    lo_bits.add(lo_bit);
                }
                DalbeTorConfiguracaoParametro.ValorLojaParametro lo_par = new DalbeTorConfiguracaoParametro.ValorLojaParametro();
                lo_par.in_parametro_sequencial = new VeSInteger(++ln_parametro);
                lo_par.is_rede = lo_rede.is_rede;
                lo_par.is_transacao_tipo = ls_tipo;
                lo_loja.add(lo_par);
            }
            lo_parametro.io_valor_loja_bits = lo_bits.toArray(new DalbeTorConfiguracaoParametro.ValorLojaBits[0]);
            lo_parametro.io_valor_loja_parametro = lo_loja.toArray(new DalbeTorConfiguracaoParametro.ValorLojaParametro[0]);
            lo_redes.add(lo_parametro);
        }
        return lo_redes.toArray(new DalbeTorConfiguracaoParametro[0]);
    }

    /**
     * Configuration for one transaction: the networks that have a combination for its type (and its network, when
     * already chosen), the indices of the matching combinations and store parameters, the working keys, and the
     * request to download the configuration again when the client's parameter version is not the current one.
     */
    private DalbeTorConfiguracaoData TransacaoConfigurar(DalbeTorTransacao ao_transacao) throws Exception {
        String ls_prefixo = TerminalPorCodigo(ao_transacao.is_estabelecimento, ao_transacao.is_loja, ao_transacao.is_terminal);
        if (ls_prefixo == null) {
            throw new DalbeTorServerException("Terminal n\u00e3o cadastrado", 20019);
        }
        DalbeTorConfiguracaoData lo_cfg = new DalbeTorConfiguracaoData();
        DalbeTorParametroInfo lo_info = ao_transacao.io_parametros_info;
        lo_cfg.setLayout(lo_info != null && lo_info.getLayout() > 0 ? lo_info.getLayout() : Integer.parseInt(Valor("layout", "2")));
        lo_cfg.setBaixarConfiguracao(lo_info != null && !Valor("parametros.versao", "1").equals(lo_info.is_parametro_versao));
        List<DalbeTorConfiguracaoParametro> lo_redes = new ArrayList<>();
        List<int[]> lo_bits = new ArrayList<>(), lo_parametros = new ArrayList<>();
        for (DalbeTorConfiguracaoParametro lo_rede : Parametros()) {
            if (ao_transacao.is_rede != null && !ao_transacao.is_rede.equalsIgnoreCase(lo_rede.io_valor_loja_rede.is_rede)) {
                continue;
            }
            int ln_bits = lo_bits.size();
            for (int ln_bit = 0; ln_bit < lo_rede.io_valor_loja_bits.length; ln_bit++) {
                if (lo_rede.io_valor_loja_bits[ln_bit].is_transacao_tipo.equalsIgnoreCase(ao_transacao.is_tipo)) {
                    lo_bits.add(new int[] { lo_redes.size(), ln_bit });
                }
            }
            if (lo_bits.size() > ln_bits) {
                for (int ln_par = 0; ln_par < lo_rede.io_valor_loja_parametro.length; ln_par++) {
                    if (lo_rede.io_valor_loja_parametro[ln_par].is_transacao_tipo.equalsIgnoreCase(ao_transacao.is_tipo)) {
                        lo_parametros.add(new int[] { lo_redes.size(), ln_par });
                    }
                }
                lo_redes.add(lo_rede);
            }
        }
        lo_cfg.io_cfg_parametro = lo_redes.toArray(new DalbeTorConfiguracaoParametro[0]);
        lo_cfg.in_bits_index = lo_bits.toArray(new int[0][]);
        lo_cfg.in_parametros_index = lo_parametros.toArray(new int[0][]);
        String[] ls_codigos = Codigos(ls_prefixo);
        lo_cfg.setChavesCriptograficas(new VSPagueConfiguracaoChavesCriptograficas(Chave(ls_codigos, "pin"), Chave(ls_codigos, "pin-des"),
                Chave(ls_codigos, "dados"), Chave(ls_codigos, "dados-cripto")));
        lo_cfg.setValorTaxa(io_settings.getProperty("taxa." + ao_transacao.is_tipo));
        LOGGER.info("configuracao de \"{}\": {} rede(s), {} combinacao(oes)", ao_transacao.is_tipo, lo_redes.size(), lo_bits.size());
        return lo_cfg;
    }

    // ----- transactions

    /**
     * Authorises or declines from the transaction's own values and the settings' rules; a cancellation needs the
     * original NSU of an authorised transaction; a confirmation marks it confirmed. The reply keeps the client's
     * sequence and carries the server sequence, NSU, authorisation code and receipts.
     */
    private DalbeTorTransacao Transacionar(DalbeTorTransacao ao_transacao) {
        DalbeTorTransacao lo_resposta = ao_transacao.clone();
        lo_resposta.ib_tem_resposta = true;
        lo_resposta.in_sequencial = new VeSInteger(in_sequencial.incrementAndGet());
        String ls_prefixo = TerminalPorCodigo(ao_transacao.is_estabelecimento, ao_transacao.is_loja, ao_transacao.is_terminal);
        if (ls_prefixo == null || !Boolean.parseBoolean(Valor(ls_prefixo + "ativo", "true"))) {
            lo_resposta.io_problem = new DalbeTorServerException("Terminal desativado", 20019);
            return lo_resposta;
        }
        String ls_tipo = ao_transacao.is_tipo == null ? "" : ao_transacao.is_tipo;
        BigDecimal lo_valor = ao_transacao.in_valor == null ? null : new BigDecimal(ao_transacao.in_valor.toString());
        if (lo_resposta.is_rede == null) {
            lo_resposta.is_rede = RedeEscolher(ao_transacao);
        }
        String ls_negativa = null;
        Registro lo_original = null;
        if (DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONFIRMAR.equals(ls_tipo)) {
            lo_original = RegistroProcurar(ao_transacao);
            if (lo_original == null) {
                ls_negativa = "56:TRANSACAO NAO ENCONTRADA";
            } else {
                lo_original.is_situacao = "confirmada";
            }
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR.equals(ls_tipo)) {
            Long ln_nsu = ao_transacao.in_nsu_original != null ? Long.valueOf(ao_transacao.in_nsu_original.longValue())
                    : ao_transacao.in_nsu != null ? Long.valueOf(ao_transacao.in_nsu.longValue()) : null;
            lo_original = ln_nsu == null ? null : io_por_nsu.get(ln_nsu);
            if (lo_original == null || lo_original.io_transacao.in_valor == null) {
                ls_negativa = "56:NSU NAO ENCONTRADO";
            } else if ("cancelada".equals(lo_original.is_situacao) || "desfeita".equals(lo_original.is_situacao)) {
                ls_negativa = "57:TRANSACAO ORIGINAL " + lo_original.is_situacao.toUpperCase();
            } else if (lo_valor != null && lo_valor.compareTo(new BigDecimal(lo_original.io_transacao.in_valor.toString())) != 0) {
                ls_negativa = "13:VALOR DIFERENTE DO ORIGINAL";
            } else {
                lo_original.is_situacao = "cancelada";
                lo_resposta.in_nsu_original = lo_original.io_transacao.in_nsu;
                lo_valor = new BigDecimal(lo_original.io_transacao.in_valor.toString());
            }
        } else if (lo_valor != null) {
            ls_negativa = Negativa(lo_valor);
        }
        if (ls_negativa != null) {
            lo_resposta.is_resposta = ls_negativa.substring(0, ls_negativa.indexOf(':'));
            lo_resposta.is_resposta_mensagem = ls_negativa.substring(ls_negativa.indexOf(':') + 1);
            lo_resposta.is_comprovante_primeira_via = lo_resposta.is_comprovante_segunda_via = lo_resposta.is_comprovante_resumido = null;
        } else {
            boolean lb_confirmar = DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONFIRMAR.equals(ls_tipo);
            long ln_nsu = lb_confirmar ? lo_original.io_transacao.in_nsu.longValue() : in_nsu.incrementAndGet();
            lo_resposta.in_nsu = new VeSInteger(ln_nsu);
            lo_resposta.is_autorizacao = lb_confirmar ? lo_original.io_transacao.is_autorizacao : String.format("%06d", in_autorizacao.incrementAndGet());
            lo_resposta.is_resposta = "00";
            lo_resposta.is_resposta_mensagem = lb_confirmar ? "TRANSACAO CONFIRMADA" : "TRANSACAO AUTORIZADA";
            if (!lb_confirmar) {
                lo_resposta.is_comprovante_primeira_via = Comprovante(lo_resposta, lo_valor, "VIA CLIENTE");
                lo_resposta.is_comprovante_segunda_via = Comprovante(lo_resposta, lo_valor, "VIA ESTABELECIMENTO");
                lo_resposta.is_comprovante_resumido = lo_resposta.is_rede + " " + ls_tipo.toUpperCase() + (lo_valor == null ? "" : " R$ " + Moeda(lo_valor))
                        + " NSU:" + String.format("%06d", ln_nsu) + " AUT:" + lo_resposta.is_autorizacao + "\n";
            }
            if (lo_original == null) {
                Registro lo_registro = new Registro(lo_resposta, "autorizada");
                io_por_nsu.put(ln_nsu, lo_registro);
                if (ao_transacao.in_sequencial_client != null) {
                    io_por_sequencial.put(Chave(ao_transacao), lo_registro);
                }
            }
        }
        lo_resposta.is_resposta_video = lo_resposta.is_resposta_mensagem;
        LOGGER.info("{} {} seq.client {}: {} {}", ls_tipo, lo_valor == null ? "" : Moeda(lo_valor), ao_transacao.in_sequencial_client, lo_resposta.is_resposta,
                lo_resposta.is_resposta_mensagem);
        return lo_resposta;
    }

    /** Rules: an amount listed in regra.negar.valores is declined, one above regra.limite.valor exceeds the limit. */
    private String Negativa(BigDecimal ao_valor) {
        if (ao_valor.signum() <= 0) {
            return "12:VALOR INVALIDO";
        }
        for (String ls_valor : Lista("regra.negar.valores")) {
            if (ao_valor.compareTo(new BigDecimal(ls_valor)) == 0) {
                return "05:TRANSACAO NAO AUTORIZADA";
            }
        }
        String ls_limite = io_settings.getProperty("regra.limite.valor");
        if (ls_limite != null && ao_valor.compareTo(new BigDecimal(ls_limite.trim())) > 0) {
            return "61:VALOR EXCEDE O LIMITE";
        }
        return null;
    }

    /** Client-side timeout: the authorised transaction with that client sequence is undone. */
    private Boolean Desfazer(DalbeTorTransacao ao_transacao) {
        Registro lo_registro = RegistroProcurar(ao_transacao);
        if (lo_registro != null && "autorizada".equals(lo_registro.is_situacao)) {
            lo_registro.is_situacao = "desfeita";
            LOGGER.info("transacao NSU {} desfeita (tempo excedido no client, seq.client {})", lo_registro.io_transacao.in_nsu, ao_transacao.in_sequencial_client);
            return Boolean.TRUE;
        }
        LOGGER.info("tempo excedido no client, seq.client {}: nada a desfazer", ao_transacao.in_sequencial_client);
        return Boolean.FALSE;
    }

    private Registro RegistroProcurar(DalbeTorTransacao ao_transacao) {
        if (ao_transacao.in_nsu != null && io_por_nsu.containsKey(ao_transacao.in_nsu.longValue())) {
            return io_por_nsu.get(ao_transacao.in_nsu.longValue());
        }
        return ao_transacao.in_sequencial_client == null ? null : io_por_sequencial.get(Chave(ao_transacao));
    }

    private static String Chave(DalbeTorTransacao ao_transacao) {
        return ao_transacao.is_estabelecimento + "/" + ao_transacao.is_loja + "/" + ao_transacao.is_terminal + "/" + ao_transacao.in_sequencial_client;
    }

    /** The network whose AIDs or card types match the card, else the first with the transaction type. */
    private String RedeEscolher(DalbeTorTransacao ao_transacao) {
        DalbeTorTransacao.TransacaoCartao lo_cartao = ao_transacao.TransacaoCartaoGet();
        String ls_primeira = null;
        for (DalbeTorConfiguracaoParametro lo_rede : Parametros()) {
            if (Arrays.stream(lo_rede.io_valor_loja_bits).noneMatch(lo_bit -> lo_bit.is_transacao_tipo.equalsIgnoreCase(ao_transacao.is_tipo))) {
                continue;
            }
            ls_primeira = ls_primeira == null ? lo_rede.io_valor_loja_rede.is_rede : ls_primeira;
            if (lo_cartao != null && Arrays.stream(lo_rede.io_valor_loja_rede.io_chip).anyMatch(lo_chip -> lo_chip.is_application_identifier.equals(lo_cartao.is_aid)
                    || lo_chip.is_tipo_cartao.equalsIgnoreCase(lo_cartao.is_tipo))) {
                return lo_rede.io_valor_loja_rede.is_rede;
            }
        }
        return ls_primeira;
    }

    private String Comprovante(DalbeTorTransacao ao_transacao, BigDecimal ao_valor, String as_via) {
        DalbeTorTransacao.TransacaoCartao lo_cartao = ao_transacao.TransacaoCartaoGet();
        String ls_cartao = lo_cartao == null || lo_cartao.is_cartao_numero == null || lo_cartao.is_cartao_numero.length() < 4 ? null
                : "************" + lo_cartao.is_cartao_numero.substring(lo_cartao.is_cartao_numero.length() - 4);
        StringBuilder lo_texto = new StringBuilder()
                .append(Valor("loja.fantasia", "")).append('\n')
                .append("CNPJ: ").append(Valor("loja.cnpj", "")).append('\n')
                .append(Valor("loja.endereco", "")).append(", ").append(Valor("loja.numero", "")).append(" - ").append(Valor("loja.cidade", ""))
                .append('/').append(Valor("loja.estado", "")).append('\n')
                .append("EST:").append(ao_transacao.is_estabelecimento).append(" LJ:").append(ao_transacao.is_loja).append(" TERM:").append(ao_transacao.is_terminal).append('\n')
                .append(new VBIDatetime().toString("dd/MM/yyyy HH:mm:ss")).append('\n')
                .append(String.valueOf(ao_transacao.is_rede).toUpperCase()).append(" - ").append(ao_transacao.is_tipo.toUpperCase())
                .append(lo_cartao != null && lo_cartao.is_tipo != null ? " " + lo_cartao.is_tipo.toUpperCase() : "").append('\n');
        if (ls_cartao != null) {
            lo_texto.append("CARTAO: ").append(ls_cartao).append('\n');
        }
        if (ao_valor != null) {
            lo_texto.append("VALOR: R$ ").append(Moeda(ao_valor)).append('\n');
        }
        if (ao_transacao.in_parcelas != null && ao_transacao.in_parcelas.intValue() > 1) {
            lo_texto.append("PARCELAS: ").append(ao_transacao.in_parcelas).append('\n');
        }
        if (ao_transacao.in_nsu_original != null) {
            lo_texto.append("NSU ORIGINAL: ").append(String.format("%06d", ao_transacao.in_nsu_original.longValue())).append('\n');
        }
        return lo_texto.append("NSU: ").append(String.format("%06d", ao_transacao.in_nsu.longValue())).append("  AUT: ").append(ao_transacao.is_autorizacao).append('\n')
                .append(as_via).append('\n').toString();
    }

    // ----- settings

    private String[] Codigos(String as_prefixo) {
        return new String[] { Valor(as_prefixo + "estabelecimento", ""), Valor(as_prefixo + "loja", ""), Valor(as_prefixo + "terminal", "") };
    }

    /** Working key of the terminal: 16 bytes of HMAC-SHA256(chave.mestra, est/loja/terminal/kind). */
    private byte[] Chave(String[] as_codigos, String as_tipo) throws Exception {
        Mac lo_mac = Mac.getInstance("HmacSHA256");
        lo_mac.init(new SecretKeySpec(VeSUtil.HexaToByte(Valor("chave.mestra", "")), "HmacSHA256"));
        return Arrays.copyOf(lo_mac.doFinal(String.join("/", as_codigos[0], as_codigos[1], as_codigos[2], as_tipo).getBytes(StandardCharsets.UTF_8)), 16);
    }

    private String Valor(String as_chave, String as_padrao) {
        String ls_valor = io_settings.getProperty(as_chave);
        return ls_valor == null || ls_valor.isBlank() ? as_padrao : ls_valor.trim();
    }

    private List<String> Lista(String as_chave) {
        List<String> lo_lista = new ArrayList<>();
        for (String ls_item : Valor(as_chave, "").split(",")) {
            if (!ls_item.isBlank()) {
                lo_lista.add(ls_item.trim());
            }
        }
        return lo_lista;
    }

    private static boolean Aceita(String as_configurado, String as_valor) {
        return "*".equals(as_configurado) || as_configurado.equalsIgnoreCase(as_valor);
    }

    private static String Digitos(String as_texto) {
        return as_texto.replaceAll("[^0-9A-Za-z]", "");
    }

    private static String Moeda(BigDecimal ao_valor) {
        return String.format("%,.2f", ao_valor).replace(',', '#').replace('.', ',').replace('#', '.');
    }
}
