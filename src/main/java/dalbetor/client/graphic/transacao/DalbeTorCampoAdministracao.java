package dalbetor.client.graphic.transacao;

import java.awt.Component;

import javax.swing.JPasswordField;
import javax.swing.border.TitledBorder;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.graphic.DalbeTorTransacaoComponenteManipular;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorProcessamentoException;

/**
 * Campo da troca de senha (usuario, senha atual, nova senha), com o titulo na borda: o operador digita e tecla Enter;
 * sem tela o valor vem da aplicacao comercial. O botao da administracao le os campos na ordem da coleta.
 */
public class DalbeTorCampoAdministracao extends JPasswordField
        implements DalbeTorTransacaoComponenteManipular {

    private static final long serialVersionUID = 1L;

    private final String is_titulo;
    private final String is_palavra_chave;
    public transient DalbeTorClientTransactionManager io_transaction_manager;
    protected transient DalbeTorWindowProcessar io_wn_processar;
    protected boolean ib_coleta_encerrada;

    static final class Usuario extends DalbeTorCampoAdministracao {
        private static final long serialVersionUID = 1L;

        Usuario() {
            super("Usu\u00e1rio", "transacao_administracao_usuario");
            setEchoChar((char) 0);
        }
    }

    static final class SenhaAtual extends DalbeTorCampoAdministracao {
        private static final long serialVersionUID = 1L;

        SenhaAtual() {
            super("Senha atual", "transacao_administracao_senha");
        }
    }

    static final class SenhaNova extends DalbeTorCampoAdministracao {
        private static final long serialVersionUID = 1L;

        SenhaNova() {
            super("Nova senha", "transacao_administracao_senha");
        }
    }

    protected DalbeTorCampoAdministracao(String as_titulo, String as_palavra_chave) {
        super(20);
        is_titulo = as_titulo;
        is_palavra_chave = as_palavra_chave;
        setBorder(new TitledBorder(as_titulo));
        setSize(200, 44);
        addActionListener(e -> {
            if (io_wn_processar != null) {
                io_wn_processar.AcaoSinalizar(this);
            }
        });
    }

    @Override
    public Component[] ComponenteUsuarioInteracaoGet() {
        return new Component[] { this };
    }

    @Override
    public void ComponenteIniciar(DalbeTorClientTransactionManager ao_transaction_manager, DalbeTorWindowProcessar ao_window) {
        io_transaction_manager = ao_transaction_manager;
        io_wn_processar = ao_window;
        ib_coleta_encerrada = false;
        setText("");
    }

    /** Texto digitado ou recebido. */
    public String ValorGet() {
        return new String(getPassword()).trim();
    }

    @Override
    public void PreConsistenciaFazer() throws DalbeTorProcessamentoException {
    }

    @Override
    public boolean isCollect() {
        return true;
    }

    @Override
    public void ColetaFazer() throws Exception {
        final DalbeTorClientToAutomation lo_send = new DalbeTorClientToAutomation();
        lo_send.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
        lo_send.automacao_coleta_tipo = "A";
        lo_send.automacao_coleta_palavra_chave = is_palavra_chave;
        lo_send.automacao_coleta_mensagem = new String[] { is_titulo };
        io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(lo_send, 120000, true, io_transaction_manager.TransactionGet());
        try {
            setText(io_transaction_manager.io_client_to_server.io_client_automation_interaction
                    .RespostaAplicacaoComercialConsistir(lo_send.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION).automacao_coleta_informacao);
        } catch (DalbeTorClientException ex) {
            throw new DalbeTorProcessamentoException(ex);
        }
    }

    @Override
    public boolean ColetaEncerradaGet() {
        return ib_coleta_encerrada;
    }

    @Override
    public void DadoConsistir() throws Exception {
        ib_coleta_encerrada = true;
    }

    @Override
    public void DadoGravar() throws DalbeTorProcessamentoException {
    }
}
