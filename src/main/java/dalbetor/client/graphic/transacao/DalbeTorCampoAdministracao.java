package dalbetor.client.graphic.transacao;

/**
 * Campo da troca de senha (usuario, senha atual, nova senha): o operador digita e tecla Enter; sem tela o valor vem da
 * aplicacao comercial. O botao da administracao le os campos na ordem da coleta.
 */
public class DalbeTorCampoAdministracao extends DalbeTorCampoTransacaoDado {

    private static final long serialVersionUID = 1L;

    private String is_valor;

    static final class Usuario extends DalbeTorCampoAdministracao {
        private static final long serialVersionUID = 1L;

        Usuario() {
            super("Usu\u00e1rio", "transacao_administracao_usuario");
        }
    }

    static final class SenhaAtual extends DalbeTorCampoAdministracao {
        private static final long serialVersionUID = 1L;

        SenhaAtual() {
            super("Senha atual", "transacao_administracao_senha");
            setEchoChar('*');
        }
    }

    static final class SenhaNova extends DalbeTorCampoAdministracao {
        private static final long serialVersionUID = 1L;

        SenhaNova() {
            super("Nova senha", "transacao_administracao_senha");
            setEchoChar('*');
        }
    }

    protected DalbeTorCampoAdministracao(String as_titulo, String as_palavra_chave) {
        super(as_titulo, as_palavra_chave, as_titulo, "A");
    }

    /** Texto digitado ou recebido. */
    public String ValorGet() {
        return is_valor;
    }

    @Override
    protected Object FixedValueGet() {
        return null;
    }

    @Override
    public boolean isCollect() {
        return true;
    }

    @Override
    protected void DadoSet(String as_texto) {
        is_valor = as_texto;
    }
}
