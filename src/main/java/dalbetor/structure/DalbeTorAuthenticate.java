/*
 * Serializable request carrying the establishment, store, terminal, user name, password and user
 * type for authentication on the server; the constructor only copies its arguments, with no
 * checks, so null or empty values travel as given.
 */
package dalbetor.structure;

import java.io.Serializable;

/**
 * Pedido de autenticacao de um usuario (lojista) no servidor.
 */
public class DalbeTorAuthenticate
        implements Serializable {

    private static final long serialVersionUID = 1L;

    public String is_estabelecimento;
    public String is_loja;
    public String is_terminal;
    public String is_usuario;
    public String is_senha;
    public int in_usuario_tipo;

    public DalbeTorAuthenticate(String as_estabelecimento, String as_loja, String as_terminal, String as_usuario, String as_senha, int an_usuario_tipo) {
        is_estabelecimento = as_estabelecimento;
        is_loja = as_loja;
        is_terminal = as_terminal;
        is_usuario = as_usuario;
        is_senha = as_senha;
        in_usuario_tipo = an_usuario_tipo;
    }
}
