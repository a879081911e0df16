package dalbetor.structure;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import lib.type.VeSInteger;

import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.common.type.DalbeTorMessageOld;

/**
 * Datastore da transacao: filtra as combinacoes da configuracao ("bits") pelos dados coletados
 * (tipo, cartao, entrada, produto, pagamento...) ate sobrar a rede e o parametro que a transacao usa.
 * Um campo null numa combinacao aceita qualquer valor.
 */
public class DalbeTorConfiguracaoClient
        extends DalbeTorConfiguracaoPesquisar {

    /** Estado guardado numa copia feita por getState. */
    private DalbeTorConfiguracaoPesquisarState io_state;

    public DalbeTorConfiguracaoClient(DalbeTorConfiguracaoData ao_cfg_data) {
        super(ao_cfg_data);
    }

    public String ParametroVersionGet() {
        return io_cfg_data.io_cfg_terminal != null ? io_cfg_data.io_cfg_terminal.is_parametros_versao : null;
    }

    public DalbeTorConfiguracaoTerminal getConfiguracaoTerminal() {
        return io_cfg_data.io_cfg_terminal;
    }

    public DalbeTorTransacao TransacaoGet() {
        return io_transacao;
    }

    /** Nova transacao (o gerenciador a informa ao iniciar a transacao ou trocar o datastore): volta as combinacoes iniciais. */
    public void Reset(DalbeTorTransacao ao_transacao) {
        io_transacao = ao_transacao;
        io_aids_primeira_leitura = null;
        IndexInicializar();
    }

    public DalbeTorConfiguracaoClient getState() {
        try {
            DalbeTorConfiguracaoClient lo_copia = (DalbeTorConfiguracaoClient) clone();
            lo_copia.io_state = StateGet();
            lo_copia.StateRecovery(lo_copia.io_state);
            return lo_copia;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void stateRecovery(DalbeTorConfiguracaoClient ao_state) {
        if (ao_state != null) {
            StateRecovery(ao_state.io_state != null ? ao_state.io_state : new DalbeTorConfiguracaoPesquisarState(ao_state, false));
        }
    }

    public int[][] BitIndexGet() {
        return io_bits_index.toArray(new int[0][]);
    }

    public void BitsIndexSet(ArrayList<int[]> ao_bits_index) {
        io_bits_index = new ArrayList<>(ao_bits_index);
    }

    public int[][] ParametrosIndexGet() {
        return io_parametros_index.toArray(new int[0][]);
    }

    /** Mantem so os parametros das redes que ainda tem combinacoes, e do tipo da transacao. */
    public void IndexOrganizar() throws DalbeTorConfiguracaoPesquisarException {
        if (io_bits_index.isEmpty()) {
            throw new DalbeTorConfiguracaoPesquisarException("Nenhuma configura\u00e7\u00e3o encontrada para a opera\u00e7\u00e3o");
        }
        Set<Integer> lo_redes = RedesGet();
        io_parametros_index.removeIf(ln_par -> !lo_redes.contains(ln_par[0]) || !Aceita(Parametro(ln_par).is_transacao_tipo, io_transacao == null ? null : io_transacao.is_tipo));
    }

    /** Indices (em io_cfg_parametro) das redes que ainda tem combinacoes, na ordem da configuracao. */
    public int[] RedeIndexGet() {
        return RedesGet().stream().mapToInt(Integer::intValue).toArray();
    }

    public VeSInteger[] getAcquirerEMVIdentifyList() {
        return RedesGet().stream().map(ln_rede -> Rede(ln_rede).io_configuracao == null ? null : Rede(ln_rede).io_configuracao.in_emv_identificacao)
                .filter(ln_emv -> ln_emv != null).toArray(VeSInteger[]::new);
    }

    public String RedeNomeCapturar() {
        int[] ln_redes = RedeIndexGet();
        return ln_redes.length > 0 ? Rede(ln_redes[0]).is_rede : null;
    }

    public DalbeTorValorLojaRedeConfiguracao ValorLojaRedeConfiguracaoGet() {
        int[] ln_redes = RedeIndexGet();
        return ln_redes.length > 0 ? Rede(ln_redes[0]) : null;
    }

    public boolean UniqueAcquirer(String as_rede) {
        int[] ln_redes = RedeIndexGet();
        return ln_redes.length == 1 && as_rede != null && as_rede.equals(Rede(ln_redes[0]).is_rede);
    }

    /** Indice da rede com a identificacao EMV do pinpad (de preferencia a que tem o registro de AID). */
    public int EMVIndexToNet(int an_emv_identificacao, int an_aid_index) throws DalbeTorConfiguracaoPesquisarException {
        int ln_encontrada = -1;
        for (int ln_rede = 0; ln_rede < io_cfg_data.io_cfg_parametro.length; ln_rede++) {
            DalbeTorValorLojaRedeConfiguracao lo_rede = Rede(ln_rede);
            if (lo_rede.io_configuracao != null && lo_rede.io_configuracao.in_emv_identificacao != null
                    && lo_rede.io_configuracao.in_emv_identificacao.intValue() == an_emv_identificacao) {
                if (ChipIndex(lo_rede, an_aid_index) >= 0) {
                    return ln_rede;
                }
                ln_encontrada = ln_encontrada < 0 ? ln_rede : ln_encontrada;
            }
        }
        if (ln_encontrada < 0) {
            throw new DalbeTorConfiguracaoPesquisarException("Rede EMV " + an_emv_identificacao + " n\u00e3o configurada");
        }
        return ln_encontrada;
    }

    public int AIDIndexToArrayIndex(int an_rede, int an_aid_index) throws DalbeTorConfiguracaoPesquisarException {
        int ln_chip = ChipIndex(Rede(an_rede), an_aid_index);
        if (ln_chip < 0) {
            throw new DalbeTorConfiguracaoPesquisarException("AID " + an_aid_index + " n\u00e3o configurado na rede " + Rede(an_rede).is_rede);
        }
        return ln_chip;
    }

    public void TransacaoTipoFiltrar(String as_tipo) throws DalbeTorConfiguracaoPesquisarException {
        BitsFiltrar("a transa\u00e7\u00e3o", as_tipo, ln_bits -> Bits(ln_bits).is_transacao_tipo);
    }

    public void TipoCartaoFiltrar(String as_tipo_cartao) throws DalbeTorConfiguracaoPesquisarException {
        BitsFiltrar("o tipo de cart\u00e3o", as_tipo_cartao, ln_bits -> Bits(ln_bits).is_tipo_cartao);
    }

    public void ProdutoFiltrar(String as_produto) throws DalbeTorConfiguracaoPesquisarException {
        BitsFiltrar("o produto", as_produto, ln_bits -> Bits(ln_bits).is_transacao_produto);
    }

    public void TransacaoPagamentoFormaFiltrar(String as_pagamento) throws DalbeTorConfiguracaoPesquisarException {
        BitsFiltrar("o pagamento", as_pagamento, ln_bits -> Bits(ln_bits).is_pagamento);
    }

    public void TransacaoFinanciadorFiltrar(String as_financiado) throws DalbeTorConfiguracaoPesquisarException {
        BitsFiltrar("o financiador", as_financiado, ln_bits -> Bits(ln_bits).is_financiado);
    }

    /** Filtra pela forma de entrada do cartao; a estatistica do pinpad, o chip e o pinpad nao mudam a escolha. */
    public void CartaoEntradaTipoFiltrar(String as_entrada, Object ao_estatistica, boolean ab_chip, DalbeTorPinpad ao_pinpad) throws DalbeTorConfiguracaoPesquisarException {
        BitsFiltrar("a entrada", as_entrada, ln_bits -> Bits(ln_bits).is_cartao_entrada);
    }

    /** Mantem as combinacoes cuja faixa de BIN contem o cartao; sem nenhuma, gera erro se pedido. */
    public void CartaoNumeroFiltrar(String as_cartao_numero, boolean ab_erro_gerar) throws DalbeTorConfiguracaoPesquisarException {
        if (as_cartao_numero == null) {
            return;
        }
        ArrayList<int[]> lo_index = new ArrayList<>();
        for (int[] ln_bits : io_bits_index) {
            DalbeTorConfiguracaoParametro.ValorLojaBits lo_bits = Bits(ln_bits);
            if (BinAceita(as_cartao_numero, lo_bits.is_cartao_bin_inicial, true) && BinAceita(as_cartao_numero, lo_bits.is_cartao_bin_final, false)) {
                lo_index.add(ln_bits);
            }
        }
        if (!lo_index.isEmpty()) {
            io_bits_index = lo_index;
            IndexOrganizar();
        } else if (ab_erro_gerar) {
            throw new DalbeTorConfiguracaoPesquisarException("Cart\u00e3o n\u00e3o aceito");
        }
    }

    /** No cancelamento so vale a rede da transacao original. */
    public void TransacaoCancelamentoFiltrarBits(DalbeTorTransacao ao_transacao) throws DalbeTorConfiguracaoPesquisarException {
        BitsFiltrar("a rede", ao_transacao.is_rede, ln_bits -> Rede(ln_bits[0]).is_rede);
    }

    /** Pagamento de contas: so os parametros da loja do tipo da transacao. */
    public void TransacaoTipoContaParametroFiltrar() throws DalbeTorConfiguracaoPesquisarException {
        if (io_transacao == null) {
            return;
        }
        ArrayList<int[]> lo_index = new ArrayList<>(io_parametros_index);
        lo_index.removeIf(ln_par -> !Aceita(Parametro(ln_par).is_transacao_tipo, io_transacao.is_tipo));
        if (lo_index.isEmpty()) {
            throw new DalbeTorConfiguracaoPesquisarException("Nenhum par\u00e2metro da loja para " + io_transacao.is_tipo);
        }
        io_parametros_index = lo_index;
    }

    public boolean TransacaoConsultaVinculadaVerificar() throws DalbeTorConfiguracaoPesquisarException {
        if (io_bits_index.isEmpty()) {
            throw new DalbeTorConfiguracaoPesquisarException("Nenhuma configura\u00e7\u00e3o encontrada para a opera\u00e7\u00e3o");
        }
        return io_bits_index.stream().anyMatch(ln_bits -> Bits(ln_bits).ib_consulta_vinculada);
    }

    /** Ha combinacao, nas redes da transacao, para a consulta de moeda com esta entrada, tipo de cartao e pagamento. */
    public boolean TransacaoConsultaMoedaVerificar(String as_tipo, String as_entrada, String as_tipo_cartao, String as_pagamento) {
        for (int ln_rede : RedeIndexGet()) {
            DalbeTorConfiguracaoParametro.ValorLojaBits[] lo_bits = io_cfg_data.io_cfg_parametro[ln_rede].io_valor_loja_bits;
            for (int ln_bits = 0; lo_bits != null && ln_bits < lo_bits.length; ln_bits++) {
                if (as_tipo.equals(lo_bits[ln_bits].is_transacao_tipo) && Aceita(lo_bits[ln_bits].is_cartao_entrada, as_entrada)
                        && Aceita(lo_bits[ln_bits].is_tipo_cartao, as_tipo_cartao) && Aceita(lo_bits[ln_bits].is_pagamento, as_pagamento)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Tipos de cartao distintos das combinacoes atuais, para o operador escolher. */
    public String[] TransacaoTipoCartaoColetaVerificar() {
        return io_bits_index.stream().map(ln_bits -> Bits(ln_bits).is_tipo_cartao).filter(ls_tipo -> ls_tipo != null).distinct().toArray(String[]::new);
    }

    public void setAidsPrimeiraLeituraPinpad(List<String> ao_aids) {
        io_aids_primeira_leitura = ao_aids;
    }

    /** Texto proprio da rede da transacao para a mensagem, senao o texto do catalogo; com ab_codigo, precedido de "[codigo] ". */
    public String RedeMensagemEspecificaGet(DalbeTorMessageOld ao_mensagem, boolean ab_codigo) {
        String ls_texto = ao_mensagem.toString();
        int[] ln_redes = RedeIndexGet();
        DalbeTorValorLojaRedeConfiguracao.Mensagem[] lo_mensagens = ln_redes.length == 1 ? Rede(ln_redes[0]).io_mensagem : null;
        for (int ln_msg = 0; lo_mensagens != null && ln_msg < lo_mensagens.length; ln_msg++) {
            if (lo_mensagens[ln_msg].in_codigo == ao_mensagem.CodeGet()) {
                ls_texto = lo_mensagens[ln_msg].is_mensagem;
                break;
            }
        }
        return ab_codigo ? "[" + ao_mensagem.CodeGet() + "] " + ls_texto : ls_texto;
    }

    /**
     * Debito especial (saque domestico) na rede com a identificacao EMV dada: a rede precisa habilita-lo e a tag 9F07
     * (Application Usage Control) do cartao permitir "domestic cashback" (byte 2, bit 8). Null sem a tag.
     */
    public Boolean TransacaoDebitoEspecialHabilitar(String as_cartao_numero, VeSInteger an_rede, String as_tag_9f07) {
        if (as_tag_9f07 == null || as_tag_9f07.length() < 4) {
            return null;
        }
        for (int ln_rede = 0; an_rede != null && ln_rede < io_cfg_data.io_cfg_parametro.length; ln_rede++) {
            DalbeTorValorLojaRedeConfiguracao.Configuracao lo_cfg = Rede(ln_rede).io_configuracao;
            if (lo_cfg != null && lo_cfg.in_emv_identificacao != null && lo_cfg.in_emv_identificacao.compareTo(an_rede) == 0) {
                return Boolean.TRUE.equals(lo_cfg.ib_debito_especial) && (Integer.parseInt(as_tag_9f07.substring(2, 4), 16) & 0x80) != 0;
            }
        }
        return Boolean.FALSE;
    }

    /** Grava na transacao a rede, a combinacao e o parametro escolhidos, quando ja sao unicos. */
    public void TransacaoFinalizar() {
        if (io_transacao == null) {
            return;
        }
        int[] ln_redes = RedeIndexGet();
        if (ln_redes.length == 1) {
            io_transacao.is_rede = Rede(ln_redes[0]).is_rede;
            io_transacao.is_rede_versao = Rede(ln_redes[0]).is_rede_versao;
        }
        if (io_bits_index.size() == 1) {
            io_transacao.in_bits_sequencial = Bits(io_bits_index.get(0)).in_bits_sequencial;
        }
        if (io_parametros_index.size() == 1) {
            io_transacao.in_parametro_sequencial = Parametro(io_parametros_index.get(0)).in_parametro_sequencial;
        }
    }

    /** Finaliza e, com rede unica, passa ao pinpad a identificacao EMV dela. */
    public void TransacaoFinalizar(DalbeTorClient ao_client, DalbeTorPinpad ao_pinpad) {
        TransacaoFinalizar();
        int[] ln_redes = RedeIndexGet();
        if (ao_pinpad != null && ln_redes.length == 1 && Rede(ln_redes[0]).io_configuracao != null && Rede(ln_redes[0]).io_configuracao.in_emv_identificacao != null) {
            ao_pinpad.in_cartao_rede_adquirente = Rede(ln_redes[0]).io_configuracao.in_emv_identificacao;
        }
    }

    /** Mantem as combinacoes cujo campo aceita o valor (valor null nao filtra); sem nenhuma, gera erro. */
    private void BitsFiltrar(String as_descricao, String as_valor, Function<int[], String> ao_campo) throws DalbeTorConfiguracaoPesquisarException {
        if (as_valor == null) {
            return;
        }
        ArrayList<int[]> lo_index = new ArrayList<>();
        for (int[] ln_bits : io_bits_index) {
            if (Aceita(ao_campo.apply(ln_bits), as_valor)) {
                lo_index.add(ln_bits);
            }
        }
        if (lo_index.isEmpty()) {
            throw new DalbeTorConfiguracaoPesquisarException("Nenhuma configura\u00e7\u00e3o para " + as_descricao + " \"" + as_valor + "\"");
        }
        io_bits_index = lo_index;
        IndexOrganizar();
    }

    private static boolean Aceita(String as_configurado, String as_valor) {
        return as_configurado == null || as_configurado.equalsIgnoreCase(as_valor);
    }

    /** Compara o inicio do cartao com o limite da faixa, no tamanho do limite. */
    private static boolean BinAceita(String as_cartao_numero, String as_limite, boolean ab_inicial) {
        if (as_limite == null) {
            return true;
        }
        String ls_bin = as_cartao_numero.length() > as_limite.length() ? as_cartao_numero.substring(0, as_limite.length()) : as_cartao_numero;
        int ln_comparacao = ls_bin.compareTo(as_limite);
        return ab_inicial ? ln_comparacao >= 0 : ln_comparacao <= 0;
    }

    private static int ChipIndex(DalbeTorValorLojaRedeConfiguracao ao_rede, int an_aid_index) {
        for (int ln_chip = 0; ao_rede.io_chip != null && ln_chip < ao_rede.io_chip.length; ln_chip++) {
            if (ao_rede.io_chip[ln_chip].in_aid_index != null && ao_rede.io_chip[ln_chip].in_aid_index.intValue() == an_aid_index) {
                return ln_chip;
            }
        }
        return -1;
    }

    private Set<Integer> RedesGet() {
        Set<Integer> lo_redes = new LinkedHashSet<>();
        io_bits_index.forEach(ln_bits -> lo_redes.add(ln_bits[0]));
        return lo_redes;
    }

    private DalbeTorValorLojaRedeConfiguracao Rede(int an_rede) {
        return io_cfg_data.io_cfg_parametro[an_rede].io_valor_loja_rede;
    }

    private DalbeTorConfiguracaoParametro.ValorLojaBits Bits(int[] an_index) {
        return io_cfg_data.io_cfg_parametro[an_index[0]].io_valor_loja_bits[an_index[1]];
    }

    private DalbeTorConfiguracaoParametro.ValorLojaParametro Parametro(int[] an_index) {
        return io_cfg_data.io_cfg_parametro[an_index[0]].io_valor_loja_parametro[an_index[1]];
    }
}
