/*
 * Carries one service-order query to the server and the reply to it. The first constructor fills
 * the search and result fields (network and its version, opening and closing times, status,
 * description) and leaves in_sequencial null. The second fills only the sequential numbers and
 * leaves every other field null, so each object holds one of the two kinds of query.
 */
package dalbetor.structure;

import java.io.Serializable;

import lib.type.VBIDatetime;
import lib.type.VeSInteger;

/**
 * Consulta de ordens de servico (manutencao de rede): pedido por terminal/rede ou por sequenciais, e a resposta do servidor.
 */
public class DalbeTorOSConsult
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public String is_estabelecimento;
    public String is_loja;
    public String is_terminal;
    public String is_rede;
    public String is_rede_versao;
    public VBIDatetime id_abertura;
    public VBIDatetime id_encerramento;
    public String is_situacao;
    public String is_descricao;
    /**
     * Set only by the sequential-number constructor; the array is stored as given, not copied, so
     * later changes to the caller's array show up here.
     */
    public VeSInteger[] in_sequencial;

    public DalbeTorOSConsult(String as_estabelecimento, String as_loja, String as_terminal, String as_rede, String as_rede_versao,
            VBIDatetime ad_abertura, VBIDatetime ad_encerramento, String as_situacao, String as_descricao) {
        is_estabelecimento = as_estabelecimento;
        is_loja = as_loja;
        is_terminal = as_terminal;
        is_rede = as_rede;
        is_rede_versao = as_rede_versao;
        id_abertura = ad_abertura;
        id_encerramento = ad_encerramento;
        is_situacao = as_situacao;
        is_descricao = as_descricao;
    }

    public DalbeTorOSConsult(VeSInteger[] an_sequencial) {
        in_sequencial = an_sequencial;
    }
}
