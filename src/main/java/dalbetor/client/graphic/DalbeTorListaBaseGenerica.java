/*
 * Wraps a single-selection JList of option strings and turns one chosen option into a DadoSet call
 * on the subclass. A choice can come from three places: the subclass's fixed value, the operator
 * (double-click or Enter signals the window, then DadoConsistir reads the selection), or the
 * commercial application through DadoColetar. The ib_coleta_encerrada flag ties these together.
 * ComponenteIniciar clears it, and each path sets it just before DadoSet. ColetaFazer and
 * DadoConsistir check it, so a choice already applied is not asked for again.
 */
package dalbetor.client.graphic;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

import lib.type.VeSException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.graphic.transacao.DalbeTorWindowProcessar;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorTransacao;

/**
 * Lista de opcoes da janela de processamento. Na tela o operador escolhe (duplo clique ou Enter); sem tela a
 * escolha vem da aplicacao comercial, com as opcoes em automacao_coleta_opcao. A escolha vai a DadoSet.
 */
public abstract class DalbeTorListaBaseGenerica extends JScrollPane
        implements DalbeTorTransacaoComponenteManipular {

    private static final long serialVersionUID = 1L;
    protected static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorListaBaseGenerica.class);

    /**
     * Holds the options. ComponenteIniciar empties it, so options must be loaded after that call,
     * or isCollect stays false.
     */
    public final JList<String> io_lt_list = new JList<>();
    protected final String is_titulo;
    public transient DalbeTorClientTransactionManager io_transaction_manager;
    protected transient DalbeTorWindowProcessar io_wn_processar;
    /**
     * Becomes true once a choice has been applied in the current cycle and returns to false only
     * in ComponenteIniciar.
     */
    protected boolean ib_coleta_encerrada;

    public DalbeTorListaBaseGenerica(String as_titulo) {
        super();
        is_titulo = as_titulo;
        setBorder(new TitledBorder(as_titulo));
        setViewportView(io_lt_list);
        setSize(200, 120);
        // With a single selection, getSelectedValue in DadoConsistir yields the one chosen option.
        io_lt_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        io_lt_list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent ao_event) {
                // Only a double click confirms; a single click merely moves the selection.
                if (ao_event.getClickCount() == 2) {
                    AcaoSinalizar();
                }
            }
        });
        io_lt_list.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ao_event) {
                if (ao_event.getKeyCode() == KeyEvent.VK_ENTER) {
                    AcaoSinalizar();
                }
            }
        });
    }

    /**
     * Both the mouse and the key listener end here. Events that arrive before ComponenteIniciar
     * has bound a window are dropped.
     */
    private void AcaoSinalizar() {
        if (io_wn_processar != null) {
            io_wn_processar.AcaoSinalizar(this);
        }
    }

    /** Aplica a opcao escolhida a transacao. */
    protected abstract void DadoSet(String as_dado);

    /** Valor ja definido na transacao (nao coleta), ou null. */
    protected abstract Object FixedValueGet();

    @Override
    public Component[] ComponenteUsuarioInteracaoGet() {
        // Only the inner JList is returned, so the font and the focus go to the list rather than
        // to the scroll pane.
        return new Component[] { io_lt_list };
    }

    @Override
    public void ComponenteIniciar(DalbeTorClientTransactionManager ao_transaction_manager, DalbeTorWindowProcessar ao_window) {
        io_transaction_manager = ao_transaction_manager;
        io_wn_processar = ao_window;
        ib_coleta_encerrada = false;
        // Drops the options from the previous transaction so stale entries cannot be chosen.
        io_lt_list.setListData(new String[0]);
    }

    public DalbeTorTransacao ParametersGet() {
        return io_transaction_manager.TransactionGet();
    }

    /** Ends the transaction with the error: recorded on it, shown, and the processing window aborted and closed. */
    protected void TransactionCancel(Throwable ao_problem) {
        // The problem is stored on the transaction before the window is told to abort.
        ParametersGet().io_problem = ao_problem;
        io_transaction_manager.io_client.new V$PagueClientWindowException(ao_problem);
        // The command is routed to whichever processing window contains this component.
        DalbeTorWindowProcessar.ComponentSendCommandToItsWindow(this, DalbeTorWindowProcessar.COMMAND_ABORT_AND_CLOSE_WINDOW);
    }

    /** Com valor fixo a escolha ja esta feita; senao a primeira opcao fica marcada. */
    @Override
    public void PreConsistenciaFazer() throws DalbeTorProcessamentoException {
        // A fixed value takes precedence over the list, even when the list has options.
        if (FixedValueGet() != null) {
            FixedValueSet();
        } else if (io_lt_list.getModel().getSize() > 0) {
            // The first option is preselected so that a bare Enter accepts it.
            io_lt_list.setSelectedIndex(0);
        }
    }

    @Override
    public boolean isCollect() {
        // An empty list means there is nothing for the operator to choose.
        return io_lt_list.getModel().getSize() > 0;
    }

    public void FixedValueSet() {
        ib_coleta_encerrada = true;
        // The fixed value is passed as text; for example, an Integer 2 reaches DadoSet as "2".
        DadoSet(String.valueOf(FixedValueGet()));
    }

    /**
     * Pede a escolha a aplicacao comercial.
     *
     * @param as_palavra_chave palavra chave da coleta (ex.: "transacao_tipo_cartao").
     * @param ao_throwable erro a informar junto (a mensagem vem antes do titulo).
     */
    public void DadoColetar(String as_palavra_chave, Throwable ao_throwable) throws DalbeTorProcessamentoException {
        // Copies the options in display order into the array sent as automacao_coleta_opcao.
        final String[] ls_opcoes = new String[io_lt_list.getModel().getSize()];
        for (int ln_1 = 0; ln_1 < ls_opcoes.length; ln_1++) {
            ls_opcoes[ln_1] = io_lt_list.getModel().getElementAt(ln_1);
        }
        final DalbeTorClientToAutomation lo_send = new DalbeTorClientToAutomation();
        lo_send.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
        lo_send.automacao_coleta_tipo = "X";
        lo_send.automacao_coleta_palavra_chave = as_palavra_chave;
        // With an error the message is "error message\ntitle"; without one it is just the title.
        lo_send.automacao_coleta_mensagem = new String[] { ao_throwable != null ? VeSException.MessageGet(ao_throwable) + "\n" + is_titulo : is_titulo };
        lo_send.automacao_coleta_opcao = ls_opcoes;
        io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(lo_send, 120000, true, ParametersGet(), ao_throwable);
        try {
            // The reply is checked against the request's sequence number and the success code. A
            // DalbeTorClientException becomes a DalbeTorProcessamentoException, and the flag stays
            // false.
            final DalbeTorClientToAutomation lo_receive = io_transaction_manager.io_client_to_server.io_client_automation_interaction
                    .RespostaAplicacaoComercialConsistir(lo_send.automacao_coleta_sequencial, DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION);
            // The flag is set before DadoSet, so the collection counts as ended even if DadoSet
            // throws.
            ib_coleta_encerrada = true;
            DadoSet(lo_receive.automacao_coleta_informacao);
        } catch (DalbeTorClientException ex) {
            throw new DalbeTorProcessamentoException(ex);
        }
    }

    @Override
    public void ColetaFazer() throws Exception {
        // Skips when PreConsistenciaFazer has already applied a fixed value.
        if (!ib_coleta_encerrada) {
            if (FixedValueGet() != null) {
                FixedValueSet();
            } else {
                // Asks the commercial application without a keyword or an error.
                DadoColetar(null, null);
            }
        }
    }

    @Override
    public boolean ColetaEncerradaGet() {
        return ib_coleta_encerrada;
    }

    /** Na tela: aplica a opcao marcada; sem opcao marcada o foco fica na lista. */
    @Override
    public void DadoConsistir() throws Exception {
        if (!ib_coleta_encerrada) {
            // This is null when no option is selected.
            final String ls_dado = io_lt_list.getSelectedValue();
            if (ls_dado == null) {
                // This exception keeps the focus on the list and leaves the flag false, so the
                // next attempt checks again.
                throw new DalbeTorNoFocusChangeSign("Selecione uma op\u00e7\u00e3o: " + is_titulo);
            }
            ib_coleta_encerrada = true;
            DadoSet(ls_dado);
        }
    }

    @Override
    public void DadoGravar() throws DalbeTorProcessamentoException {
        // Without a datastore nothing is recorded.
        if (io_transaction_manager.DatastoreGet() != null) {
            io_transaction_manager.DatastoreGet().TransacaoFinalizar();
        }
    }
}
