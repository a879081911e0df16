// Stand-in for the TEF server, which can't be had, written for this project: the answers to the
// client's services, worked out from each request and from the settings file (stubs/server.properties).
package stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.imageio.ImageIO;
import javax.crypto.spec.SecretKeySpec;

import lib.VeSUtil;
import lib.comm.structure.VeSCommService;
import lib.comm.structure.VeSCommServiceExecuting;
import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorServerException;
import dalbetor.structure.DalbeTorActivate;
import dalbetor.structure.DalbeTorAuthenticate;
import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorConfiguracaoParametro;
import dalbetor.structure.DalbeTorConfiguracaoTerminal;
import dalbetor.structure.DalbeTorOSConsult;
import dalbetor.structure.DalbeTorParametroComunicacao;
import dalbetor.structure.DalbeTorParametroInfo;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorTransacaoKeyword;
import dalbetor.structure.DalbeTorTransactionConsult;
import dalbetor.structure.DalbeTorUpdate;
import dalbetor.structure.DalbeTorValorLojaRedeConfiguracao;
import dalbetor.structure.VSPagueConfiguracaoChavesCriptograficas;
import dalbetor.structure.VSPagueFileLogGet;
import dalbetor.structure.parcelamento.TransacaoOpcaoParcelamento;
import dalbetor.structure.VSPagueMavenConfiguration;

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
        /** payment queries of a digital payment */
        int in_consultas;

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

    @SuppressWarnings("unchecked")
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
            return new DalbeTorTransacaoKeyword(LoteTransacionar(new DalbeTorTransacaoKeyword((String) ao_executing.io_object).toTransaction())).toString();
        } else if (DalbeTorClientUtil.SERVICE_TRATAMENTO_TIMEOUT_CLIENT.equals(lo_service)) {
            return Desfazer(new DalbeTorTransacaoKeyword((String) ao_executing.io_object).toTransaction());
        } else if (DalbeTorClientUtil.SERVICE_UPDATE.equals(lo_service)) {
            return Atualizar((DalbeTorUpdate) ao_executing.io_object);
        } else if (DalbeTorClientUtil.SERVICE_LOG_GET.equals(lo_service)) {
            return LogReceber((VSPagueFileLogGet) ao_executing.io_object);
        } else if (DalbeTorClientUtil.SERVICE_AUTHENTICATION.equals(lo_service)) {
            return Autenticar((DalbeTorAuthenticate) ao_executing.io_object);
        } else if (DalbeTorClientUtil.SERVICE_PASSWORD_CHANGE.equals(lo_service)) {
            return SenhaAlterar((List<String>) ao_executing.io_object);
        } else if (DalbeTorClientUtil.SERVICE_CONSULTAR_OS.equals(lo_service)) {
            return OrdemServicoConsultar((DalbeTorOSConsult) ao_executing.io_object);
        } else if (DalbeTorClientUtil.SERVICE_TRANSACTION_CONSULT.equals(lo_service)) {
            return TransacaoTipoConsultar((DalbeTorTransactionConsult) ao_executing.io_object);
        } else if (DalbeTorClientUtil.SERVICE_CONSULT_PENDING_UPDATE.equals(lo_service)) {
            return PendenciaConsultar((Object[]) ao_executing.io_object);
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
        String ls_versao = Valor("servidor.versao", new VSPagueMavenConfiguration("V$PagueClient", "servidor").toDalbeTorVersao().getVersion());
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
        lo_cfg.io_cfg_terminal.is_cfg_pinpad = io_settings.getProperty(as_prefixo + "pinpad");
        lo_cfg.io_cfg_terminal.ib_pinpad_impressora = Boolean.parseBoolean(Valor(as_prefixo + "pinpad.impressora", "false"));
        lo_cfg.io_cfg_loja = new DalbeTorConfiguracaoData.Loja();
        lo_cfg.io_cfg_loja.is_cnpj_cpf = Valor("loja.cnpj", "");
        lo_cfg.is_cfg_estabelecimento = "<ib_trayicon_exibir>" + Valor("loja.trayicon", "true") + "</ib_trayicon_exibir>";
        DalbeTorParametroComunicacao lo_comunicacao = new DalbeTorParametroComunicacao("");
        lo_comunicacao.DalbeTorAutomationConfiguracao.in_interface = new VeSInteger(Valor(as_prefixo + "interface", "3"));
        lo_comunicacao.DalbeTorAutomationConfiguracao.in_port = new VeSInteger(Valor(as_prefixo + "porta", "60906"));
        lo_comunicacao.DalbeTorAutomationConfiguracao.is_path_request = io_settings.getProperty(as_prefixo + "arquivo.pedido");
        lo_comunicacao.DalbeTorAutomationConfiguracao.is_path_response = io_settings.getProperty(as_prefixo + "arquivo.resposta");
        lo_comunicacao.DalbeTorAutomationConfiguracao.ib_tags_validar = Boolean.parseBoolean(Valor(as_prefixo + "arquivo.validar", "false"));
        lo_comunicacao.DalbeTorAutomationConfiguracao.ib_websocket = Boolean.parseBoolean(Valor(as_prefixo + "websocket", "false"));
        String ls_impressora = io_settings.getProperty(as_prefixo + "impressora");
        lo_cfg.is_cfg_comunicacao = ls_impressora == null ? lo_comunicacao.XmlGet()
                : lo_comunicacao.XmlGet().replace("</XMLRoot>", "<is_impressora_nome>" + ls_impressora + "</is_impressora_nome></XMLRoot>");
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
            List<String> lo_cartoes = Lista(ls_prefixo + "cartoes");
            if (lo_cartoes.isEmpty()) {
                lo_cartoes.add(null); // a network without cards (digital payment)
            }
            // cardholder currency (DCC) on sales with the card types of dcc.cartoes, in the store's country
            List<String> lo_dcc = Lista(ls_prefixo + "dcc.cartoes");
            lo_rede.io_configuracao.ib_transacao_troca_moeda = !lo_dcc.isEmpty();
            lo_rede.io_configuracao.in_pais_codigo = new VeSInteger(Valor("loja.pais.codigo", "76"));
            for (String ls_cartao : lo_dcc) {
                lo_bits.add(Bit(++ln_bits, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_MOEDA_CONSULTAR, ls_cartao));
            }
            for (String ls_tipo : Lista(ls_prefixo + "transacoes")) {
                for (String ls_cartao : lo_cartoes) {
                    lo_bits.add(Bit(++ln_bits, ls_tipo, ls_cartao));
                    // linked query ("Consultar") before the type for cards of a BIN prefix (consulta.vinculada = type:BIN)
                    for (String ls_vinculada : Lista(ls_prefixo + "consulta.vinculada")) {
                        if (ls_vinculada.startsWith(ls_tipo + ":")) {
                            DalbeTorConfiguracaoParametro.ValorLojaBits lo_bit = Bit(++ln_bits, ls_tipo, ls_cartao);
                            lo_bit.is_cartao_bin_inicial = lo_bit.is_cartao_bin_final = ls_vinculada.substring(ls_tipo.length() + 1);
                            lo_bit.ib_consulta_vinculada = true;
                            lo_bits.add(lo_bit);
                        }
                    }
                }
                DalbeTorConfiguracaoParametro.ValorLojaParametro lo_par = new DalbeTorConfiguracaoParametro.ValorLojaParametro();
                lo_par.in_parametro_sequencial = new VeSInteger(++ln_parametro);
                lo_par.is_rede = lo_rede.is_rede;
                lo_par.is_transacao_tipo = ls_tipo;
                lo_par.ib_transacao_venda_dcc = !lo_dcc.isEmpty() && DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER.equals(ls_tipo);
                lo_loja.add(lo_par);
            }
            lo_parametro.io_valor_loja_bits = lo_bits.toArray(new DalbeTorConfiguracaoParametro.ValorLojaBits[0]);
            lo_parametro.io_valor_loja_parametro = lo_loja.toArray(new DalbeTorConfiguracaoParametro.ValorLojaParametro[0]);
            lo_redes.add(lo_parametro);
        }
        return lo_redes.toArray(new DalbeTorConfiguracaoParametro[0]);
    }

    private static DalbeTorConfiguracaoParametro.ValorLojaBits Bit(int an_sequencial, String as_tipo, String as_cartao) {
        DalbeTorConfiguracaoParametro.ValorLojaBits lo_bit = new DalbeTorConfiguracaoParametro.ValorLojaBits();
        lo_bit.in_bits_sequencial = new VeSInteger(an_sequencial);
        lo_bit.is_transacao_tipo = as_tipo;
        lo_bit.is_tipo_cartao = as_cartao;
        return lo_bit;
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
        lo_resposta.is_resposta = null; // a sale may carry the answer of its linked query
        String ls_prefixo = TerminalPorCodigo(ao_transacao.is_estabelecimento, ao_transacao.is_loja, ao_transacao.is_terminal);
        if (ls_prefixo == null || !Boolean.parseBoolean(Valor(ls_prefixo + "ativo", "true"))) {
            lo_resposta.io_problem = new DalbeTorServerException("Terminal desativado", 20019);
            return lo_resposta;
        }
        String ls_tipo = ao_transacao.is_tipo == null ? "" : ao_transacao.is_tipo;
        BigDecimal lo_valor = ao_transacao.in_valor == null ? null : new BigDecimal(ao_transacao.in_valor.toString());
        if (ao_transacao.in_moeda != null && ao_transacao.in_valor_original != null) {
            lo_valor = new BigDecimal(ao_transacao.in_valor_original.toString()); // DCC: in_valor is in the card's currency
        }
        if (lo_resposta.is_rede == null) {
            lo_resposta.is_rede = RedeEscolher(ao_transacao);
        }
        String ls_negativa = null;
        Registro lo_original = null;
        if (lo_resposta.is_rede == null) {
            ls_negativa = "58:TRANSACAO NAO PERMITIDA"; // no network accepts the type
        } else if (Administrar(ls_tipo, ao_transacao, lo_resposta)) {
            lo_resposta.is_resposta_video = lo_resposta.is_resposta_mensagem;
            LOGGER.info("{} perna {} seq.client {}: {} {}", ls_tipo, ao_transacao.in_perna, ao_transacao.in_sequencial_client, lo_resposta.is_resposta,
                    lo_resposta.is_resposta_mensagem);
            return lo_resposta;
        } else if (lo_resposta.is_resposta != null) {
            ls_negativa = lo_resposta.is_resposta;
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONFIRMAR.equals(ls_tipo)) {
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
        Registro lo_pre = ao_transacao.in_nsu_original == null || !ls_tipo.startsWith("Cartao Pre-autorizacao ") ? null
                : io_por_nsu.get(ao_transacao.in_nsu_original.longValue());
        if (ls_negativa == null && lo_pre != null) {
            lo_resposta.in_nsu_original = lo_pre.io_transacao.in_nsu;
            if (DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_ADICIONAR.equals(ls_tipo)) {
                lo_pre.io_transacao.in_valor = new VeSDecimal(new BigDecimal(lo_pre.io_transacao.in_valor.toString()).add(lo_valor).toPlainString());
            } else {
                lo_pre.is_situacao = "capturada";
            }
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
            if (DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR.equals(ls_tipo)) {
                lo_resposta.is_codigo_barra = Pix(lo_valor, ln_nsu);
                lo_resposta.ih_codigo_barra = QrCode(lo_resposta.is_codigo_barra);
                lo_resposta.is_resposta_mensagem = "LEIA O QR CODE PARA PAGAR";
                lo_resposta.in_timeout = io_settings.containsKey("digital.timeout") ? new VeSInteger(Valor("digital.timeout", "")) : null;
            }
            if (!lb_confirmar) {
                lo_resposta.is_comprovante_primeira_via = Comprovante(lo_resposta, lo_valor, "VIA CLIENTE");
                lo_resposta.is_comprovante_segunda_via = Comprovante(lo_resposta, lo_valor, "VIA ESTABELECIMENTO");
                lo_resposta.is_comprovante_resumido = lo_resposta.is_rede + " " + ls_tipo.toUpperCase() + (lo_valor == null ? "" : " R$ " + Moeda(lo_valor))
                        + " NSU:" + String.format("%06d", ln_nsu) + " AUT:" + lo_resposta.is_autorizacao + "\n";
            }
            if (lo_original == null) {
                Registro lo_registro = new Registro(lo_resposta.clone(), "autorizada");
                lo_registro.io_transacao.in_valor = lo_valor == null ? null : new VeSDecimal(lo_valor.toPlainString()); // DCC: the sale's amount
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

    /**
     * Services answered from the transactions kept: the third leg (confirmation, or undo with answer 078), reprint
     * (of the NSU, else the terminal's last), pending resolution (undoes the terminal's unconfirmed ones), extract,
     * balance (limit less the card's live sales) and pre-authorisation search; true when answered. Adding to and
     * capturing a pre-authorisation check the original here (a refusal goes in is_resposta) and are then authorised.
     */
    private boolean Administrar(String as_tipo, DalbeTorTransacao ao_transacao, DalbeTorTransacao ao_resposta) {
        Registro lo_original = ao_transacao.in_nsu_original == null ? null : io_por_nsu.get(ao_transacao.in_nsu_original.longValue());
        List<Registro> lo_terminal = io_por_nsu.values().stream().filter(lo -> Chave(lo.io_transacao).startsWith(Chave(ao_transacao).substring(0,
                Chave(ao_transacao).lastIndexOf('/') + 1))).sorted((lo_a, lo_b) -> lo_a.io_transacao.in_nsu.compareTo(lo_b.io_transacao.in_nsu)).toList();
        StringBuilder lo_texto = new StringBuilder();
        String ls_mensagem;
        if (ao_transacao.in_perna != null && ao_transacao.in_perna.intValue() == 3) {
            Registro lo_registro = RegistroProcurar(ao_transacao);
            boolean lb_desfazer = !DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(ao_transacao.is_resposta); // 078, or a failure (TO)
            if (lo_registro != null && "autorizada".equals(lo_registro.is_situacao)) {
                lo_registro.is_situacao = lb_desfazer ? "desfeita" : "confirmada";
            }
            ls_mensagem = lo_registro == null ? "56:TRANSACAO NAO ENCONTRADA" : lb_desfazer ? "00:TRANSACAO DESFEITA" : "00:TRANSACAO CONFIRMADA";
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_ENDERECO.equals(as_tipo)) {
            // screen lines with the address registered for the store, for the cardholder to confirm; a sale after it prints them
            ao_resposta.io_transacao_confirmacao_positiva_tela = new String[] { "ENDERECO: " + Valor("loja.endereco", "") + ", " + Valor("loja.numero", "")
                    + " " + Valor("loja.complemento", ""), Valor("loja.bairro", "") + " " + Valor("loja.cidade", "") + "/" + Valor("loja.estado", "") + " CEP " + Valor("loja.cep", "") };
            ls_mensagem = "00:ENDERECO CONSULTADO";
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_MOEDA_CONSULTAR.equals(as_tipo)) {
            // the amount in the card's currency (dcc.moeda) at dcc.taxa reais a unit
            BigDecimal lo_taxa = new BigDecimal(Valor("dcc.taxa", "1"));
            ao_resposta.in_valor = new VeSDecimal(new BigDecimal(ao_transacao.in_valor.toString()).divide(lo_taxa, 2, java.math.RoundingMode.HALF_UP).toPlainString());
            ao_resposta.in_moeda = new VeSInteger(Valor("dcc.moeda", "840"));
            ao_resposta.TransacaoConversaoMoedaSet(new DalbeTorTransacao.TransacaoConversaoMoeda());
            ls_mensagem = "00:MOEDA " + ao_resposta.in_moeda + " VALOR " + Moeda(new BigDecimal(ao_resposta.in_valor.toString())) + " TAXA " + lo_taxa;
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_CONSULTAR.equals(as_tipo)) {
            // the payment is seen at the digital.consultas-th query; before it the reply has another sequence and the client asks again
            VeSInteger ln_nsu = ao_transacao.in_nsu_original != null ? ao_transacao.in_nsu_original : ao_transacao.in_nsu; // merchant's query, or the client's own
            Registro lo_pagar = ln_nsu == null ? null : io_por_nsu.get(ln_nsu.longValue());
            if (lo_pagar == null || !DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR.equals(lo_pagar.io_transacao.is_tipo)) {
                ls_mensagem = "56:PAGAMENTO NAO ENCONTRADO";
            } else if (++lo_pagar.in_consultas < Integer.parseInt(Valor("digital.consultas", "3"))) {
                try { // an unpaid query is held digital.espera seconds (0 = answered at once)
                    Thread.sleep(Long.parseLong(Valor("digital.espera", "0")) * 1000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
                ls_mensagem = "00:AGUARDANDO PAGAMENTO " + lo_pagar.in_consultas;
            } else {
                ao_resposta.in_sequencial = ao_transacao.in_sequencial;
                ao_resposta.in_nsu = lo_pagar.io_transacao.in_nsu;
                ao_resposta.is_autorizacao = lo_pagar.io_transacao.is_autorizacao;
                ao_resposta.is_comprovante_primeira_via = lo_pagar.io_transacao.is_comprovante_primeira_via;
                ao_resposta.is_comprovante_segunda_via = lo_pagar.io_transacao.is_comprovante_segunda_via;
                ao_resposta.is_comprovante_resumido = lo_pagar.io_transacao.is_comprovante_resumido;
                ls_mensagem = "00:PAGAMENTO RECEBIDO NA CONSULTA " + lo_pagar.in_consultas;
            }
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_REIMPRIMIR.equals(as_tipo)) {
            lo_original = lo_original != null ? lo_original : lo_terminal.isEmpty() ? null : lo_terminal.get(lo_terminal.size() - 1);
            if (lo_original == null) {
                ls_mensagem = "56:NSU NAO ENCONTRADO";
            } else {
                ao_resposta.in_nsu = lo_original.io_transacao.in_nsu;
                ao_resposta.is_autorizacao = lo_original.io_transacao.is_autorizacao;
                ao_resposta.is_rede = lo_original.io_transacao.is_rede;
                ao_resposta.is_comprovante_primeira_via = lo_original.io_transacao.is_comprovante_primeira_via;
                ao_resposta.is_comprovante_segunda_via = lo_original.io_transacao.is_comprovante_segunda_via;
                ao_resposta.is_comprovante_resumido = lo_original.io_transacao.is_comprovante_resumido;
                return Responder(ao_resposta, "00:REIMPRESSAO NSU " + String.format("%06d", lo_original.io_transacao.in_nsu.longValue()), null);
            }
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_PENDENTE.equals(as_tipo)) {
            for (Registro lo_registro : lo_terminal) {
                if ("autorizada".equals(lo_registro.is_situacao)) {
                    lo_registro.is_situacao = "desfeita";
                    lo_texto.append("DESFEITA NSU ").append(String.format("%06d", lo_registro.io_transacao.in_nsu.longValue())).append('\n');
                }
            }
            ls_mensagem = "00:PENDENCIAS RESOLVIDAS: " + (lo_texto.length() == 0 ? 0 : lo_texto.toString().split("\n").length);
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_EXTRATO_GERAL.equals(as_tipo)) {
            for (Registro lo_registro : lo_terminal) {
                DalbeTorTransacao lo_transacao = lo_registro.io_transacao;
                lo_texto.append(String.format("%06d", lo_transacao.in_nsu.longValue())).append(' ').append(lo_transacao.is_tipo.toUpperCase())
                        .append(lo_transacao.in_valor == null ? "" : " R$ " + Moeda(new BigDecimal(lo_transacao.in_valor.toString()))).append(' ')
                        .append(lo_registro.is_situacao.toUpperCase()).append('\n');
            }
            ls_mensagem = "00:EXTRATO: " + lo_terminal.size() + " TRANSACAO(OES)";
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_SALDO.equals(as_tipo)) {
            String ls_cartao = ao_transacao.TransacaoCartaoGet() == null ? null : ao_transacao.TransacaoCartaoGet().is_cartao_numero;
            BigDecimal lo_saldo = new BigDecimal(Valor("regra.limite.valor", "0"));
            for (Registro lo_registro : io_por_nsu.values()) {
                DalbeTorTransacao lo_transacao = lo_registro.io_transacao;
                if (lo_transacao.TransacaoCartaoGet() != null && ls_cartao != null && ls_cartao.equals(lo_transacao.TransacaoCartaoGet().is_cartao_numero)
                        && lo_transacao.in_valor != null && !"cancelada".equals(lo_registro.is_situacao) && !"desfeita".equals(lo_registro.is_situacao)
                        && !DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_SOLICITAR.equals(lo_transacao.is_tipo)) {
                    lo_saldo = lo_saldo.subtract(new BigDecimal(lo_transacao.in_valor.toString()));
                }
            }
            ls_mensagem = ls_cartao == null ? "14:CARTAO INVALIDO" : "00:SALDO DISPONIVEL R$ " + Moeda(lo_saldo);
            ao_resposta.in_valor = ls_cartao == null ? null : new VeSDecimal(lo_saldo.toPlainString());
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_FINANCIADO.equals(as_tipo)) {
            // options of 1 to the asked instalments (else parcelas.maximo), Price table at juros.mensal % a month
            int ln_maximo = ao_transacao.in_parcelas != null ? ao_transacao.in_parcelas.intValue() : Integer.parseInt(Valor("parcelas.maximo", "3"));
            BigDecimal lo_valor = new BigDecimal(ao_transacao.in_valor.toString()), lo_juros = new BigDecimal(Valor("juros.mensal", "1.99")).movePointLeft(2);
            TransacaoOpcaoParcelamento.Informacao[] lo_opcoes = new TransacaoOpcaoParcelamento.Informacao[ln_maximo];
            DalbeTorTransacao.TransacaoCrediario lo_crediario = new DalbeTorTransacao.TransacaoCrediario();
            lo_crediario.io_informacao = new DalbeTorTransacao.TransacaoCrediario.Informacoes[ln_maximo];
            for (int ln_n = 1; ln_n <= ln_maximo; ln_n++) {
                BigDecimal lo_parcela = ln_n == 1 ? lo_valor : lo_valor.multiply(lo_juros).divide(BigDecimal.ONE.subtract(BigDecimal.ONE.divide(
                        BigDecimal.ONE.add(lo_juros).pow(ln_n), java.math.MathContext.DECIMAL64)), 2, java.math.RoundingMode.HALF_UP);
                DalbeTorTransacao.TransacaoCrediario.Informacoes lo_informacao = lo_crediario.io_informacao[ln_n - 1] = new DalbeTorTransacao.TransacaoCrediario.Informacoes();
                lo_informacao.is_informacao = ln_n + "x R$ " + Moeda(lo_parcela);
                lo_informacao.is_descricao = ln_n + " PARCELA(S) DE R$ " + Moeda(lo_parcela) + " TOTAL R$ " + Moeda(lo_parcela.multiply(BigDecimal.valueOf(ln_n)));
                lo_informacao.in_quantidade_parcela = new VeSInteger(ln_n);
                lo_opcoes[ln_n - 1] = new TransacaoOpcaoParcelamento.Informacao(lo_informacao.is_informacao, lo_informacao.is_descricao, lo_informacao.in_quantidade_parcela);
            }
            if (DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO.equals(ao_transacao.is_pagamento)) {
                ao_resposta.TransacaoCrediarioSet(lo_crediario);
            } else {
                ao_resposta.setTransacaoOpcaoParcelamento(new TransacaoOpcaoParcelamento());
                ao_resposta.getTransacaoOpcaoParcelamento().setInformacoes(lo_opcoes);
            }
            ls_mensagem = "00:" + ln_maximo + " OPCAO(OES) DE PARCELAMENTO";
            // screen lines with the condition of the asked instalments, for the cardholder to confirm; a sale after it prints them
            ao_resposta.io_transacao_confirmacao_positiva_tela = new String[] { "CONDICAO: " + lo_crediario.io_informacao[ln_maximo - 1].is_descricao };
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_PESQUISAR.equals(as_tipo)
                || DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_ADICIONAR.equals(as_tipo)
                || DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR.equals(as_tipo)) {
            if (lo_original == null || !DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_SOLICITAR.equals(lo_original.io_transacao.is_tipo)) {
                ls_mensagem = "56:PRE-AUTORIZACAO NAO ENCONTRADA";
            } else if (!"autorizada".equals(lo_original.is_situacao) && !"confirmada".equals(lo_original.is_situacao)
                    && !DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_PESQUISAR.equals(as_tipo)) {
                ls_mensagem = "57:PRE-AUTORIZACAO " + lo_original.is_situacao.toUpperCase();
            } else if (DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_CAPTURAR.equals(as_tipo) && ao_transacao.in_valor != null
                    && ao_transacao.in_valor.compareTo(lo_original.io_transacao.in_valor) > 0) {
                ls_mensagem = "13:VALOR SUPERIOR A PRE-AUTORIZACAO";
            } else if (!DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_PESQUISAR.equals(as_tipo)) {
                return false;
            } else {
                ao_resposta.in_nsu = lo_original.io_transacao.in_nsu;
                ao_resposta.in_valor = lo_original.io_transacao.in_valor;
                ls_mensagem = "00:PRE-AUTORIZACAO " + lo_original.is_situacao.toUpperCase() + " R$ "
                        + Moeda(new BigDecimal(lo_original.io_transacao.in_valor.toString()));
            }
            if (!ls_mensagem.startsWith("00:") && !DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_PESQUISAR.equals(as_tipo)) {
                ao_resposta.is_resposta = ls_mensagem;
                return false;
            }
        } else {
            return false;
        }
        return Responder(ao_resposta, ls_mensagem, lo_texto.length() == 0 ? null : lo_texto.toString());
    }

    /** Answer "code:message" of a service without authorisation; the text, when any, is the receipt. */
    private boolean Responder(DalbeTorTransacao ao_resposta, String as_mensagem, String as_texto) {
        ao_resposta.is_resposta = as_mensagem.substring(0, as_mensagem.indexOf(':'));
        ao_resposta.is_resposta_mensagem = as_mensagem.substring(as_mensagem.indexOf(':') + 1);
        if (as_texto != null || !"00".equals(ao_resposta.is_resposta)) {
            ao_resposta.is_comprovante_primeira_via = ao_resposta.is_comprovante_segunda_via = as_texto;
            ao_resposta.is_comprovante_resumido = null;
        }
        return true;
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
        if (ao_transacao.in_nsu_original != null && io_por_nsu.containsKey(ao_transacao.in_nsu_original.longValue())) {
            return io_por_nsu.get(ao_transacao.in_nsu_original.longValue());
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
        if (ao_transacao.in_moeda != null && ao_transacao.in_valor_original != null) {
            lo_texto.append("VALOR NA MOEDA ").append(ao_transacao.in_moeda).append(": ").append(Moeda(new BigDecimal(ao_transacao.in_valor.toString()))).append('\n');
        }
        if (ao_transacao.in_parcelas != null && ao_transacao.in_parcelas.intValue() > 1) {
            lo_texto.append("PARCELAS: ").append(ao_transacao.in_parcelas).append('\n');
        }
        if (ao_transacao.io_transacao_confirmacao_positiva_tela instanceof String[]) {
            lo_texto.append(String.join("\n", (String[]) ao_transacao.io_transacao_confirmacao_positiva_tela)).append('\n');
        }
        if (ao_transacao.in_nsu_original != null) {
            lo_texto.append("NSU ORIGINAL: ").append(String.format("%06d", ao_transacao.in_nsu_original.longValue())).append('\n');
        }
        return lo_texto.append("NSU: ").append(String.format("%06d", ao_transacao.in_nsu.longValue())).append("  AUT: ").append(ao_transacao.is_autorizacao).append('\n')
                .append(as_via).append('\n').toString();
    }

    // ----- update, logs, employee, queries and batch

    private static final int ATUALIZACAO_PARTE = 16384;
    /** service orders by number */
    private final Map<Long, DalbeTorOSConsult> io_ordens = new ConcurrentHashMap<>();
    private final AtomicLong in_ordem = new AtomicLong();
    /** batch items of each terminal since its last batch: {items, with error} */
    private final Map<String, int[]> io_lotes = new ConcurrentHashMap<>();

    /**
     * Next chunk of the update file (atualizacao.arquivo) from the position the client already has; the last chunk
     * carries the MD5 published next to the file (file.md5, hex), else the file's own. No file: no resources.
     */
    private DalbeTorUpdate Atualizar(DalbeTorUpdate ao_update) throws Exception {
        DalbeTorUpdate lo_resposta = new DalbeTorUpdate();
        String ls_arquivo = io_settings.getProperty("atualizacao.arquivo");
        if (ls_arquivo == null || !Files.isRegularFile(Paths.get(ls_arquivo))) {
            LOGGER.warn("atualizacao pedida, nenhum arquivo de atualizacao");
            return lo_resposta;
        }
        byte[] lh_arquivo = Files.readAllBytes(Paths.get(ls_arquivo));
        DalbeTorUpdate.ResourceToUpdate lo_pedido = ao_update.io_resources[0];
        int ln_inicio = (int) Math.max(0, lo_pedido.in_resource_position);
        int ln_fim = Math.min(lh_arquivo.length, ln_inicio + ATUALIZACAO_PARTE);
        byte[] lh_md5 = null;
        if (ln_fim == lh_arquivo.length) {
            Path lo_md5 = Paths.get(ls_arquivo + ".md5");
            lh_md5 = Files.exists(lo_md5) ? VeSUtil.HexaToByte(Files.readString(lo_md5).trim().split("\\s+")[0])
                    : MessageDigest.getInstance("MD5").digest(lh_arquivo);
        }
        lo_resposta.io_resources = new DalbeTorUpdate.ResourceToUpdate[] { lo_resposta.new ResourceToUpdate(lo_pedido.is_resource_path,
                Valor("servidor.versao", lo_pedido.is_resource_version), new VBIDatetime(new File(ls_arquivo).lastModified()),
                lh_arquivo.length, ln_fim, Arrays.copyOfRange(lh_arquivo, ln_inicio, ln_fim), 0, false, lh_md5, lo_pedido.is_terminal_endereco) };
        LOGGER.info("atualizacao {}: {} a {} de {} bytes", lo_pedido.is_resource_path, ln_inicio, ln_fim, lh_arquivo.length);
        return lo_resposta;
    }

    /** A log chunk goes to its place in the file of its name in log.diretorio; on the last one the MD5 is checked. */
    private Boolean LogReceber(VSPagueFileLogGet ao_log) throws Exception {
        DalbeTorUpdate.ResourceToUpdate lo_parte = ao_log.UpdateGet().io_resources[0];
        Path lo_destino = Paths.get(Valor("log.diretorio", ".")).resolve(Paths.get(ao_log.FilenameGet()).getFileName());
        Files.createDirectories(lo_destino.toAbsolutePath().getParent());
        long ln_inicio = lo_parte.in_resource_position - lo_parte.ih_resource_data.length;
        try (RandomAccessFile lo_arquivo = new RandomAccessFile(lo_destino.toFile(), "rw")) {
            if (ln_inicio == 0) {
                lo_arquivo.setLength(0);
            }
            lo_arquivo.seek(ln_inicio);
            lo_arquivo.write(lo_parte.ih_resource_data);
        }
        boolean lb_integro = lo_parte.ih_resource_md5 == null
                || Arrays.equals(lo_parte.ih_resource_md5, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(lo_destino)));
        LOGGER.info("log {} de {}: ate {} de {} bytes{}", ao_log.FilenameGet(), Arrays.toString(ao_log.TerminalLocationGet()), lo_parte.in_resource_position,
                lo_parte.in_resource_total_size, lb_integro ? "" : ", MD5 nao confere");
        return lb_integro;
    }

    /** The user and password of usuario.nome / usuario.senha, on a known terminal. */
    private Boolean Autenticar(DalbeTorAuthenticate ao_pedido) {
        boolean lb_aceito = TerminalPorCodigo(ao_pedido.is_estabelecimento, ao_pedido.is_loja, ao_pedido.is_terminal) != null
                && ao_pedido.is_usuario != null && ao_pedido.is_usuario.equals(io_settings.getProperty("usuario.nome"))
                && ao_pedido.is_senha != null && ao_pedido.is_senha.equals(io_settings.getProperty("usuario.senha"));
        LOGGER.info("autenticacao de {}: {}", ao_pedido.is_usuario, lb_aceito ? "aceita" : "recusada");
        return lb_aceito;
    }

    /** [user, current password, new password]: the new one replaces the current when the first two match. Reply [user, code, message]. */
    private ArrayList<String> SenhaAlterar(List<String> ao_valores) {
        boolean lb_alterada = ao_valores.size() >= 3 && ao_valores.get(0) != null && ao_valores.get(0).equals(io_settings.getProperty("usuario.nome"))
                && ao_valores.get(1) != null && ao_valores.get(1).equals(io_settings.getProperty("usuario.senha"))
                && ao_valores.get(2) != null && !ao_valores.get(2).isBlank();
        if (lb_alterada) {
            io_settings.setProperty("usuario.senha", ao_valores.get(2));
        }
        LOGGER.info("troca de senha de {}: {}", ao_valores.isEmpty() ? null : ao_valores.get(0), lb_alterada ? "feita" : "recusada");
        return new ArrayList<>(Arrays.asList(ao_valores.isEmpty() ? null : ao_valores.get(0), lb_alterada ? "00" : "55", lb_alterada ? "SENHA ALTERADA" : "SENHA INVALIDA"));
    }

    /**
     * Network maintenance order: asked by terminal and network, the open order of that network (opened on the first
     * query); asked by numbers, the first order found (situation NAO ENCONTRADA when none).
     */
    private DalbeTorOSConsult OrdemServicoConsultar(DalbeTorOSConsult ao_pedido) {
        if (ao_pedido.in_sequencial == null) {
            for (DalbeTorOSConsult lo_ordem : io_ordens.values()) {
                if (Arrays.asList(lo_ordem.is_estabelecimento, lo_ordem.is_loja, lo_ordem.is_terminal, lo_ordem.is_rede)
                        .equals(Arrays.asList(ao_pedido.is_estabelecimento, ao_pedido.is_loja, ao_pedido.is_terminal, ao_pedido.is_rede))) {
                    return lo_ordem;
                }
            }
            DalbeTorOSConsult lo_ordem = new DalbeTorOSConsult(ao_pedido.is_estabelecimento, ao_pedido.is_loja, ao_pedido.is_terminal, ao_pedido.is_rede,
                    ao_pedido.is_rede_versao, new VBIDatetime(), null, "ABERTA", "MANUTENCAO DA REDE " + ao_pedido.is_rede + " VERSAO " + ao_pedido.is_rede_versao);
            lo_ordem.in_sequencial = new VeSInteger[] { new VeSInteger(in_ordem.incrementAndGet()) };
            io_ordens.put(lo_ordem.in_sequencial[0].longValue(), lo_ordem);
            LOGGER.info("ordem de servico {} aberta: {}", lo_ordem.in_sequencial[0], lo_ordem.is_descricao);
            return lo_ordem;
        }
        for (VeSInteger ln_ordem : ao_pedido.in_sequencial) {
            if (ln_ordem != null && io_ordens.containsKey(ln_ordem.longValue())) {
                return io_ordens.get(ln_ordem.longValue());
            }
        }
        DalbeTorOSConsult lo_resposta = new DalbeTorOSConsult(ao_pedido.in_sequencial);
        lo_resposta.is_situacao = "NAO ENCONTRADA";
        return lo_resposta;
    }

    /** The terminal's ids and the transaction type when a network of the settings carries it (null otherwise). */
    private DalbeTorTransactionConsult TransacaoTipoConsultar(DalbeTorTransactionConsult ao_pedido) {
        DalbeTorTransactionConsult lo_resposta = new DalbeTorTransactionConsult();
        lo_resposta.is_estabelecimento = ao_pedido.is_estabelecimento;
        lo_resposta.is_loja = ao_pedido.is_loja;
        lo_resposta.is_terminal = ao_pedido.is_terminal;
        if (TerminalPorCodigo(ao_pedido.is_estabelecimento, ao_pedido.is_loja, ao_pedido.is_terminal) != null && Arrays.stream(Parametros())
                .anyMatch(lo_rede -> Arrays.stream(lo_rede.io_valor_loja_bits).anyMatch(lo_bit -> lo_bit.is_transacao_tipo.equalsIgnoreCase(ao_pedido.is_tipo_transacao)))) {
            lo_resposta.is_tipo_transacao = ao_pedido.is_tipo_transacao;
        }
        return lo_resposta;
    }

    /** {establishment, store, terminal, NSU}: true when that transaction of the terminal is no longer pending (confirmed, undone, cancelled). */
    private Boolean PendenciaConsultar(Object[] ao_dados) {
        Registro lo_registro = ao_dados.length < 4 || ao_dados[3] == null ? null : io_por_nsu.get(Long.valueOf(ao_dados[3].toString().trim()));
        boolean lb_resolvida = lo_registro != null && !"autorizada".equals(lo_registro.is_situacao)
                && Arrays.asList(lo_registro.io_transacao.is_estabelecimento, lo_registro.io_transacao.is_loja, lo_registro.io_transacao.is_terminal)
                        .equals(Arrays.asList(String.valueOf(ao_dados[0]), String.valueOf(ao_dados[1]), String.valueOf(ao_dados[2])));
        LOGGER.info("pendencia {}: {}", Arrays.toString(ao_dados), lo_registro == null ? "desconhecida" : lo_registro.is_situacao);
        return lb_resolvida;
    }

    /**
     * Batch: an item (type of origin Lote Processar) that comes back with the error of its collection is declined with
     * it, the others go through Transacionar; the batch transaction itself answers the count of the terminal's items
     * since its last batch.
     */
    private DalbeTorTransacao LoteTransacionar(DalbeTorTransacao ao_transacao) {
        String ls_lote = DalbeTorClientUtil.TRANSACAO_TIPO_LOTE_PROCESSAR;
        if (!ls_lote.equals(ao_transacao.is_tipo) && !ls_lote.equals(ao_transacao.is_tipo_original)) {
            return Transacionar(ao_transacao);
        }
        String ls_terminal = ao_transacao.is_estabelecimento + "/" + ao_transacao.is_loja + "/" + ao_transacao.is_terminal;
        DalbeTorTransacao lo_resposta;
        if (ls_lote.equals(ao_transacao.is_tipo)) {
            int[] ln_itens = io_lotes.getOrDefault(ls_terminal, new int[2]);
            io_lotes.remove(ls_terminal);
            lo_resposta = ao_transacao.clone();
            lo_resposta.in_sequencial = new VeSInteger(in_sequencial.incrementAndGet());
            lo_resposta.is_resposta = "00";
            lo_resposta.is_resposta_mensagem = "LOTE PROCESSADO: " + ln_itens[0] + " TRANSACAO(OES), " + ln_itens[1] + " COM ERRO";
            lo_resposta.is_comprovante_resumido = lo_resposta.is_resposta_mensagem + "\n";
        } else if (ao_transacao.is_resposta == null && ao_transacao.is_resposta_mensagem != null) {
            lo_resposta = ao_transacao.clone();
            lo_resposta.in_sequencial = new VeSInteger(in_sequencial.incrementAndGet());
            lo_resposta.is_resposta = "06";
            lo_resposta.is_resposta_mensagem = "ERRO NA COLETA: " + ao_transacao.is_resposta_mensagem;
        } else {
            lo_resposta = Transacionar(ao_transacao);
        }
        lo_resposta.is_resposta_video = lo_resposta.is_resposta_mensagem;
        if (!ls_lote.equals(ao_transacao.is_tipo)) {
            int[] ln_itens = io_lotes.computeIfAbsent(ls_terminal, ls -> new int[2]);
            ln_itens[0]++;
            ln_itens[1] += "00".equals(lo_resposta.is_resposta) ? 0 : 1;
        }
        LOGGER.info("lote {} {}: {} {}", ls_terminal, ao_transacao.is_tipo, lo_resposta.is_resposta, lo_resposta.is_resposta_mensagem);
        return lo_resposta;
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

    /** PIX copy-and-paste code (EMV BR Code): store key (digital.chave, else the CNPJ), amount, name, city, NSU, CRC16. */
    private String Pix(BigDecimal ao_valor, long an_nsu) {
        String ls_pix = Tlv("00", "01") + Tlv("26", Tlv("00", "br.gov.bcb.pix") + Tlv("01", Valor("digital.chave", Digitos(Valor("loja.cnpj", "")))))
                + Tlv("52", "0000") + Tlv("53", "986") + Tlv("54", ao_valor.setScale(2).toPlainString()) + Tlv("58", "BR")
                + Tlv("59", Valor("loja.fantasia", "")) + Tlv("60", Valor("loja.cidade", "")) + Tlv("62", Tlv("05", String.format("NSU%06d", an_nsu))) + "6304";
        int ln_crc = 0xFFFF;
        for (byte lb_byte : ls_pix.getBytes(StandardCharsets.UTF_8)) {
            ln_crc ^= (lb_byte & 0xFF) << 8;
            for (int ln_bit = 0; ln_bit < 8; ln_bit++) {
                ln_crc = (ln_crc & 0x8000) != 0 ? (ln_crc << 1) ^ 0x1021 : ln_crc << 1;
            }
        }
        return ls_pix + String.format("%04X", ln_crc & 0xFFFF);
    }

    private static String Tlv(String as_id, String as_valor) {
        return as_id + String.format("%02d", as_valor.length()) + as_valor;
    }

    /** PNG (in Base64) of the QR code that encodes the copy-and-paste code. */
    private static byte[] QrCode(String as_codigo) {
        BufferedImage lo_imagem;
        try {
            com.google.zxing.common.BitMatrix lo_qr = new com.google.zxing.qrcode.QRCodeWriter().encode(as_codigo, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
            lo_imagem = new BufferedImage(lo_qr.getWidth(), lo_qr.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int ln_y = 0; ln_y < lo_qr.getHeight(); ln_y++) {
                for (int ln_x = 0; ln_x < lo_qr.getWidth(); ln_x++) {
                    lo_imagem.setRGB(ln_x, ln_y, lo_qr.get(ln_x, ln_y) ? 0 : 0xFFFFFF);
                }
            }
        } catch (com.google.zxing.WriterException ex) {
            throw new IllegalArgumentException(ex);
        }
        ByteArrayOutputStream lo_png = new ByteArrayOutputStream();
        try {
            ImageIO.write(lo_imagem, "png", lo_png);
        } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
        return java.util.Base64.getEncoder().encode(lo_png.toByteArray());
    }

    private static String Moeda(BigDecimal ao_valor) {
        return String.format("%,.2f", ao_valor).replace(',', '#').replace('.', ',').replace('#', '.');
    }
}
