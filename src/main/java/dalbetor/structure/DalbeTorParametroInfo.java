/*
 * Bundles the caller's identity for the server: computer name, addresses and port, merchant, store
 * and terminal codes, parameter and client versions, tax id and an active flag, all set once
 * through the constructor as public fields.
 */
package dalbetor.structure;

import java.io.Serializable;

import lib.type.VeSInteger;

/**
 * Identificacao do computador e do terminal enviada ao servidor (ativacao e transacoes).
 */
public class DalbeTorParametroInfo
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public Boolean ib_active;
    public String is_computador_nome;
    public String[] is_computador_endereco;
    public VeSInteger in_computador_porta;
    public String is_estabelecimento;
    public String is_loja;
    public String is_terminal;
    public String is_parametro_versao;
    public String is_client_version;
    public String is_cnpj_cpf;
    /**
     * The constructor does not set this, so it stays 0 until setLayout is called; being private,
     * it is reached only through getLayout and setLayout.
     */
    private int in_layout;

    public DalbeTorParametroInfo(Boolean ab_active, String as_computador_nome, String[] as_computador_endereco, VeSInteger an_computador_porta,
            String as_estabelecimento, String as_loja, String as_terminal, String as_parametro_versao, String as_client_version, String as_cnpj_cpf) {
        ib_active = ab_active;
        is_computador_nome = as_computador_nome;
        // The address array is stored by reference, so later changes to the caller's array show up
        // in this object.
        is_computador_endereco = as_computador_endereco;
        in_computador_porta = an_computador_porta;
        is_estabelecimento = as_estabelecimento;
        is_loja = as_loja;
        is_terminal = as_terminal;
        is_parametro_versao = as_parametro_versao;
        is_client_version = as_client_version;
        is_cnpj_cpf = as_cnpj_cpf;
    }

    public int getLayout() {
        return in_layout;
    }

    public void setLayout(int an_layout) {
        in_layout = an_layout;
    }
}
