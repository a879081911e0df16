/*
 * Runs the collection of one transaction on the calling thread. It builds the component list, then
 * steps through it index by index. When the window is shown, it blocks on io_lock until the
 * operator acts or another thread changes the state. Components reach their window through the
 * static COMPONENTES map, and use it to signal actions, step back to an earlier component, finish
 * or abort. A step back removes the components shown from that index on and repeats their steps.
 * The finally block always closes the dialog and unregisters the components.
 */
package dalbetor.client.graphic.transacao;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import lib.VBIMain;
import lib.graphic.window.VBIWindow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.graphic.ClientComponentMovement;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.graphic.DalbeTorNoFocusChangeSign;
import dalbetor.client.graphic.DalbeTorTransacaoComponenteManipular;
import dalbetor.client.graphic.transacao.cartao.DalbeTorBotaoCartaoProcessar;
import dalbetor.client.graphic.transacao.cartao.DalbeTorCampoCartaoNumero;
import dalbetor.client.graphic.transacao.cartao.VSPagueCampoBotaoConsultarGenerico;
import dalbetor.client.graphic.transacao.cartao.VSPagueCampoCartaoNumero;
import dalbetor.client.graphic.transacao.cartao.VSPagueClientBotaoTransacaoCartaoConsultaOpcaoParcelamento;
import dalbetor.client.graphic.transacao.cartao.VSPagueClientTransacaoCartaoConsultaCrediarioParcelas;
import dalbetor.client.graphic.transacao.cartao.VSPagueClientTransacaoCartaoConversaoMoeda;
import dalbetor.client.graphic.transacao.cartao.VSPagueClientTransacaoCartaoListaOpcoesParcelas;
import dalbetor.client.graphic.transacao.cartao.VSPagueListaTransacaoTipoCartao;
import dalbetor.client.graphic.transacao.lote.DalbeTorWindowLoteColetar;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorConfiguracaoPesquisar;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.VBIMensagem;

/**
 * Janela de processamento da transacao. Cria os componentes do tipo da transacao (cada um decide por isCollect, com
 * a configuracao, se coleta), posiciona-os com ClientComponentMovement e executa em ordem, para cada um:
 * PreConsistenciaFazer, isCollect, a coleta (o operador na tela; sem tela ColetaFazer: valor fixo ou a aplicacao
 * comercial), DadoConsistir e DadoGravar. O ultimo componente e o botao que envia a transacao ao servidor.
 */
public class DalbeTorWindowProcessar {

    private static final Logger LOGGER = LoggerFactory.getLogger(DalbeTorWindowProcessar.class);

    /** Comando ao componente: cancela a transacao e fecha a janela. */
    public static final int COMMAND_ABORT_AND_CLOSE_WINDOW = 1;

    /**
     * These are written from the dialog and component threads and read by the collection thread,
     * hence volatile fields and a wake-up through AcaoSinalizar after each change.
     */
    public static final int ESTADO_COLETANDO = 1;
    public static final int ESTADO_ABORTADO = 4;
    public static final int ESTADO_FINALIZADO = 8;

    /** Tipos de transacao com cartao e os seus componentes, na ordem da coleta. */
    private static final List<String> TIPOS_CARTAO = Arrays.asList(DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_VENDER,
            DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SACAR, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PAGAR,
            DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_RECARREGAR, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_SOLICITAR,
            DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_PREAUTORIZACAO_ADICIONAR, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_SALDO,
            DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_FINANCIADO, DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_CONSULTAR_ENDERECO,
            DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SENHA_TROCAR);
    /**
     * Each class needs a no-arg constructor, and the list order is the collection order. The
     * processing button is last, so it runs only after every earlier data step has been
     * consistent.
     */
    private static final Class<?>[] COMPONENTES_CARTAO = { VSPagueListaTransacaoTipoCartao.class, VSPagueCampoCartaoNumero.class,
            VSPagueCampoBotaoConsultarGenerico.class, VSPagueClientTransacaoCartaoConversaoMoeda.class, DalbeTorCampoTransacaoParcelas.class,
            VSPagueClientBotaoTransacaoCartaoConsultaOpcaoParcelamento.class, VSPagueClientTransacaoCartaoConsultaCrediarioParcelas.class,
            VSPagueClientTransacaoCartaoListaOpcoesParcelas.class, DalbeTorBotaoCartaoProcessar.class };
    /** Botao do pagamento digital (classe do pacote digital, criada pelo nome). */
    private static final String BOTAO_DIGITAL = "dalbetor.client.graphic.transacao.digital.VSPagueBotaoDigitalProcessar";

    /** Janela de cada componente criado, para os comandos enviados pelos componentes. */
    private static final Map<Component, DalbeTorWindowProcessar> COMPONENTES = Collections.synchronizedMap(new WeakHashMap<>());

    private final DalbeTorClientTransactionManager io_transaction_manager;
    /** Componentes da transacao, na ordem da coleta (o botao da administracao le os seus campos). */
    final List<DalbeTorTransacaoComponenteManipular> io_componentes = new ArrayList<>();
    /** Indices dos componentes postos na janela, o ultimo no topo. */
    private final Deque<Integer> io_adicionados = new ArrayDeque<>();
    /**
     * Guards io_acao, the handoff between AcaoSinalizar, called by components, and AcaoAguardar,
     * run by the collection thread.
     */
    private final Object io_lock = new Object();
    private ClientComponentMovement io_movement;
    private JDialog io_dialog;
    private JPanel io_pnl;
    /**
     * It starts as FINALIZADO, so Continuar is false until TransacaoProcessar sets COLETANDO.
     */
    private volatile int in_estado = ESTADO_FINALIZADO;
    /**
     * -1 means no step back is pending; otherwise it holds the index that collection should
     * restart from.
     */
    private volatile int in_retroceder = -1;
    /**
     * This is compared by identity with the component being waited on, so a null signal only wakes
     * the waiter.
     */
    private Object io_acao;

    public DalbeTorWindowProcessar(DalbeTorClientTransactionManager ao_transaction_manager) {
        io_transaction_manager = ao_transaction_manager;
    }

    /** Coleta e processa a transacao; ao fim o resultado esta na transacao do gerenciador. */
    public void TransacaoProcessar(DalbeTorTransacao ao_transacao) throws Exception {
        // Without a window, every component that still needs data goes through ColetaFazer.
        final boolean lb_visivel = DalbeTorClient.VISIBLE && !io_transaction_manager.isTefOculto() && VBIMain.Graphic();
        in_estado = ESTADO_COLETANDO;
        in_retroceder = -1;
        // The same instance is reused per transaction, so entries shown in a previous run must not
        // remain.
        io_adicionados.clear();
        ComponentesCriar(ao_transacao.is_tipo);
        // The card components expect a TransacaoCartao in the transaction before they run.
        if (TIPOS_CARTAO.contains(ao_transacao.is_tipo) && ao_transacao.TransacaoCartaoGet() == null) {
            ao_transacao.TransacaoCartaoSet(new DalbeTorTransacao.TransacaoCartao());
        }
        // Administration types skip this configuration filter.
        if (io_transaction_manager.DatastoreGet() != null && !DalbeTorBotaoAdministracaoProcessar.COMPONENTES.containsKey(ao_transacao.is_tipo)) {
            try {
                io_transaction_manager.DatastoreGet().TransacaoTipoFiltrar(ao_transacao.is_tipo);
            } catch (DalbeTorConfiguracaoPesquisar.DalbeTorConfiguracaoPesquisarException ex) {
                LOGGER.info("{} {}", io_transaction_manager.getTransactionId(), ex.getMessage());
                // a type the terminal's configuration does not hold: the transaction ends with the refusal
                ao_transacao.io_problem = ex;
                io_transaction_manager.io_client.new V$PagueClientWindowException(ex);
                // Setting ABORTADO here means the loop below never runs. The finally block still
                // closes the window and unregisters the components.
                in_estado = ESTADO_ABORTADO;
            }
        }
        if (DalbeTorClientUtil.TRANSACAO_TIPO_LOTE_PROCESSAR.equals(ao_transacao.is_tipo_original)) {
            DalbeTorWindowLoteColetar.Iniciar(ao_transacao);
        }
        if (lb_visivel) {
            JanelaAbrir(ao_transacao.is_tipo);
        }
        try {
            int ln_indice = 0;
            // Ends at the end of the list, or as soon as a component or a command moves the state
            // away from COLETANDO.
            while (ln_indice < io_componentes.size() && in_estado == ESTADO_COLETANDO) {
                try {
                    ComponenteColetar(ln_indice, lb_visivel);
                } catch (Exception ex) {
                    LOGGER.info("{} coleta interrompida", io_transaction_manager.getTransactionId(), ex);
                    final DalbeTorTransacao lo_transacao = io_transaction_manager.TransactionGet();
                    // Only the first problem is kept, so one already set by a component or by the
                    // window close is not overwritten.
                    if (lo_transacao != null && lo_transacao.io_problem == null) {
                        lo_transacao.io_problem = ex;
                    }
                    io_transaction_manager.io_client.new V$PagueClientWindowException(ex);
                    in_estado = ESTADO_ABORTADO;
                }
                // A pending step back replaces the normal advance. For example, if Parcelas is at
                // index 6 of a card sale, the next step runs index 6 again.
                if (in_retroceder >= 0) {
                    ln_indice = Retroceder();
                } else {
                    ln_indice++;
                }
            }
            // Reaching the end of the list still collecting counts as a normal finish.
            if (in_estado == ESTADO_COLETANDO) {
                in_estado = ESTADO_FINALIZADO;
            }
        } finally {
            JanelaFechar();
            // Removing the entries stops later commands from reaching this finished window.
            for (DalbeTorTransacaoComponenteManipular lo_componente : io_componentes) {
                COMPONENTES.remove((Component) lo_componente);
            }
            if (DalbeTorClientUtil.TRANSACAO_TIPO_LOTE_PROCESSAR.equals(ao_transacao.is_tipo_original)) {
                DalbeTorWindowLoteColetar.Finalizar();
            }
        }
    }

    /** Componentes do tipo de transacao: os dados do pedido, e cartao, digital, administracao, ou so o botao de processamento. */
    private void ComponentesCriar(String as_tipo) throws Exception {
        io_componentes.clear();
        // The amount and NSU come first for every type; each decides through isCollect whether it
        // applies.
        final List<Class<?>> lo_classes = new ArrayList<>(Arrays.asList(DalbeTorCampoTransacaoValor.class, DalbeTorCampoTransacaoNsu.class));
        if (TIPOS_CARTAO.contains(as_tipo)) {
            lo_classes.addAll(Arrays.asList(COMPONENTES_CARTAO));
        } else if (DalbeTorClientUtil.TRANSACAO_TIPO_DIGITAL_PAGAR.equals(as_tipo)) {
            lo_classes.add(Class.forName(BOTAO_DIGITAL));
        } else if (DalbeTorBotaoAdministracaoProcessar.COMPONENTES.containsKey(as_tipo)) {
            lo_classes.addAll(DalbeTorBotaoAdministracaoProcessar.COMPONENTES.get(as_tipo));
        } else {
            lo_classes.add(DalbeTorBotaoBaseProcessarGenerico.class);
        }
        for (Class<?> lo_classe : lo_classes) {
            // setAccessible lets the collection create classes whose no-arg constructor is not
            // public, such as the nested administration fields.
            final Constructor<?> lo_construtor = lo_classe.getDeclaredConstructor();
            lo_construtor.setAccessible(true);
            final DalbeTorTransacaoComponenteManipular lo_componente = (DalbeTorTransacaoComponenteManipular) lo_construtor.newInstance();
            io_componentes.add(lo_componente);
            COMPONENTES.put((Component) lo_componente, this);
        }
    }

    /** Executa os passos de um componente; sai quando a coleta para (retroceder, finalizar, abortar). */
    private void ComponenteColetar(int an_indice, boolean ab_visivel) throws Exception {
        final DalbeTorTransacaoComponenteManipular lo_componente = io_componentes.get(an_indice);
        final Component lo_component = (Component) lo_componente;
        // Every pass resets the component, so a step back collects it again from an empty text.
        lo_componente.ComponenteIniciar(io_transaction_manager, this);
        lo_componente.PreConsistenciaFazer();
        // When isCollect is false the component is skipped whole, including DadoConsistir and
        // DadoGravar.
        if (!Continuar() || !lo_componente.isCollect()) {
            return;
        }
        if (ab_visivel) {
            ComponenteMostrar(an_indice, lo_componente);
        }
        while (true) {
            // The operator is waited on only for a component that is visible and enabled.
            // Otherwise, with the window shown and collection not ended, control goes straight to
            // DadoConsistir.
            final boolean lb_operador = ab_visivel && lo_component.isVisible() && lo_component.isEnabled();
            if (!lo_componente.ColetaEncerradaGet()) {
                if (lb_operador) {
                    lo_componente.ComponenteUsuarioInteracaoGet()[0].requestFocusInWindow();
                    if (!AcaoAguardar(lo_componente)) {
                        return;
                    }
                } else if (!ab_visivel) {
                    lo_componente.ColetaFazer();
                }
            }
            if (!Continuar()) {
                return;
            }
            // Invalid input from the operator shows the message and loops back to wait again.
            // Without an operator the exception propagates, and TransacaoProcessar aborts the
            // transaction.
            try {
                lo_componente.DadoConsistir();
                break;
            } catch (DalbeTorNoFocusChangeSign ex) {
                if (!lb_operador) {
                    throw ex;
                }
                final VBIMensagem lo_mensagem = new VBIMensagem(2, VBIWindowMessage.OK_OPTIONS);
                lo_mensagem.setMensagem(ex.getMessage());
                io_transaction_manager.io_client_to_server.getAutomationInteraction().mensagemOperador(lo_mensagem);
            }
        }
        // DadoGravar is skipped when DadoConsistir triggered a step back or an abort, as
        // TransactionCancel does on the processing button.
        if (Continuar()) {
            lo_componente.DadoGravar();
        }
    }

    private boolean Continuar() {
        return in_estado == ESTADO_COLETANDO && in_retroceder < 0;
    }

    /** Espera a acao do operador no componente (Enter, escolha, clique; tambem a feita antes da espera); false quando a coleta parou. */
    private boolean AcaoAguardar(DalbeTorTransacaoComponenteManipular ao_componente) throws InterruptedException {
        synchronized (io_lock) {
            // The 250 ms timeout re-checks the conditions periodically. The wait also ends when
            // the component closes its own collection.
            while (io_acao != ao_componente && !ao_componente.ColetaEncerradaGet() && Continuar()) {
                io_lock.wait(250);
            }
            // The signal is consumed, so an old action cannot satisfy the wait for the next
            // component.
            io_acao = null;
            return Continuar();
        }
    }

    /** Acao do operador no componente (chamada pelo componente). */
    public void AcaoSinalizar(Object ao_componente) {
        synchronized (io_lock) {
            io_acao = ao_componente;
            io_lock.notifyAll();
        }
    }

    /** Volta a coleta ao primeiro componente da classe dada (nova simulacao, voltar). */
    public void ComponenteRetroceder(Class<?> ac_componente) {
        // The search starts from index 0, so the first component of that class is the one chosen.
        for (int ln_1 = 0; ln_1 < io_componentes.size(); ln_1++) {
            if (ac_componente.isInstance(io_componentes.get(ln_1))) {
                in_retroceder = ln_1;
                // This wakes a collection thread that is blocked in AcaoAguardar, so it sees the
                // step back.
                AcaoSinalizar(null);
                return;
            }
        }
        LOGGER.warn("{} componente {} nao existe na transacao", io_transaction_manager.getTransactionId(), ac_componente.getSimpleName());
    }

    /** Tira da janela os componentes a partir do indice a retroceder e devolve esse indice. */
    private int Retroceder() {
        final int ln_indice = in_retroceder;
        // Indices are pushed in increasing order, so the top is the latest shown. With pushes 2,
        // 3, 5, 6, stepping back to 3 pops 6, 5 and 3, and removes three components from the
        // panel. Without a window the deque stays empty.
        while (!io_adicionados.isEmpty() && io_adicionados.peek() >= ln_indice) {
            io_adicionados.pop();
            io_movement.ComponentRemove(io_pnl);
        }
        JanelaAjustar();
        in_retroceder = -1;
        return ln_indice;
    }

    /** Encerra a coleta dos componentes: a transacao termina como esta. */
    public void TransacaoComponentesFinalizar() {
        EstadoAtualSet(ESTADO_FINALIZADO);
    }

    public void EstadoAtualSet(int an_estado) {
        // The state is set before the wake-up, so the woken thread reads the new value in
        // Continuar.
        in_estado = an_estado;
        AcaoSinalizar(null);
    }

    /** Comando de um componente a sua janela. */
    public static void ComponentSendCommandToItsWindow(Component ao_component, int an_command) {
        // A component that is not registered, or whose window has finished, is ignored.
        final DalbeTorWindowProcessar lo_window = COMPONENTES.get(ao_component);
        if (lo_window != null) {
            lo_window.CommandExecute(an_command);
        }
    }

    private void CommandExecute(int an_command) {
        if (an_command == COMMAND_ABORT_AND_CLOSE_WINDOW) {
            EstadoAtualSet(ESTADO_ABORTADO);
            // The finally block in TransacaoProcessar calls JanelaFechar again; the field is
            // already null by then, so the dialog is disposed only once.
            JanelaFechar();
        }
    }

    /** Titulo ao lado do campo (as listas tem o titulo na borda, os botoes o texto). */
    private static String TituloGet(DalbeTorTransacaoComponenteManipular ao_componente) {
        if (ao_componente instanceof DalbeTorCampoCartaoNumero) {
            return "N\u00famero do Cart\u00e3o";
        }
        // Other components get null, meaning they have no title beside them.
        return ao_componente instanceof DalbeTorCampoTransacaoDado ? ((DalbeTorCampoTransacaoDado) ao_componente).is_titulo : null;
    }

    private void JanelaAbrir(String as_titulo) {
        io_movement = new ClientComponentMovement(true);
        io_pnl = new JPanel(null);
        io_pnl.setSize(560, 40);
        // The dialog is not modal, so setVisible returns and the collection thread goes on to its
        // loop.
        io_dialog = new JDialog(io_transaction_manager.io_client.VBIWindowMainGet(), as_titulo, false);
        // Closing the window is left to the listener, which records the cancellation before
        // aborting.
        io_dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        io_dialog.setAlwaysOnTop(VBIWindow.ALWAYS_ON_TOP);
        io_dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ao_event) {
                final DalbeTorTransacao lo_transacao = io_transaction_manager.TransactionGet();
                if (lo_transacao != null && lo_transacao.io_problem == null) {
                    lo_transacao.io_problem = new DalbeTorProcessamentoException("Opera\u00e7\u00e3o cancelada pelo operador");
                }
                CommandExecute(COMMAND_ABORT_AND_CLOSE_WINDOW);
            }
        });
        io_dialog.setContentPane(io_pnl);
        JanelaAjustar();
        io_dialog.setLocationRelativeTo(null);
        io_dialog.setVisible(true);
    }

    private void ComponenteMostrar(int an_indice, DalbeTorTransacaoComponenteManipular ao_componente) {
        final String ls_titulo = TituloGet(ao_componente);
        io_movement.ComponentAdd(io_pnl, (Component) ao_componente, 305, -1, ls_titulo == null ? null : new String[] { ls_titulo }, new int[] { 8 });
        // The index is pushed after the add, so Retroceder removes components in reverse order of
        // display.
        io_adicionados.push(an_indice);
        JanelaAjustar();
    }

    private void JanelaAjustar() {
        if (io_dialog != null) {
            // The panel's current size becomes its preferred size, so pack fits the dialog to it.
            io_pnl.setPreferredSize(new Dimension(io_pnl.getWidth(), io_pnl.getHeight()));
            io_dialog.pack();
            io_pnl.revalidate();
            io_pnl.repaint();
        }
    }

    private void JanelaFechar() {
        // Clearing the field before dispose makes any later call a no-op.
        final JDialog lo_dialog = io_dialog;
        io_dialog = null;
        if (lo_dialog != null) {
            lo_dialog.dispose();
        }
    }
}
