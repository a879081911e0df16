package dalbetor.client.graphic;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Atalhos das transacoes mais usadas na janela principal (botoes que fazem o mesmo que o menu). So em modo
 * grafico; habilitados quando o client esta configurado.
 */
public class VSPagueClientShortCut {

    private final DalbeTorClient io_client;
    private final JPanel io_pnl;
    private boolean ib_enable;

    public VSPagueClientShortCut(DalbeTorClient ao_client) {
        io_client = ao_client;
        io_pnl = ao_client.TransactionInteractionGet() != null ? new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10)) : null;
        CreateComponents();
    }

    /** Transacoes dos atalhos (texto e acao do menu); vazio sem a interacao grafica. */
    static Map<String, ActionListener> AcoesGet(DalbeTorClient ao_client) {
        final Map<String, ActionListener> lo_acoes = new LinkedHashMap<>();
        final DalbeTorClient.DalbeTorTransactionInteractionGUI lo_gui = ao_client.TransactionInteractionGet();
        if (lo_gui != null) {
            lo_acoes.put("Vender", lo_gui.io_al_card_sell_request);
            lo_acoes.put("Digital", lo_gui.io_acl_digital_pagar);
            lo_acoes.put("Cancelar", lo_gui.io_al_administration_cancel_request);
            lo_acoes.put("Reimprimir", lo_gui.io_al_administration_voucher_reprint);
            lo_acoes.put("Pendente", lo_gui.io_al_administration_pending_request);
        }
        return lo_acoes;
    }

    /** Painel dos atalhos; null fora do modo grafico. */
    public Component getComponent() {
        return io_pnl;
    }

    /** Cria de novo os botoes dos atalhos. */
    public void CreateComponents() {
        if (io_pnl == null) {
            return;
        }
        io_pnl.removeAll();
        for (Map.Entry<String, ActionListener> lo_acao : AcoesGet(io_client).entrySet()) {
            final JButton lo_bt = new JButton(lo_acao.getKey());
            lo_bt.addActionListener(lo_acao.getValue());
            lo_bt.setEnabled(ib_enable);
            io_pnl.add(lo_bt);
        }
        io_pnl.revalidate();
        io_pnl.repaint();
    }

    public void EnableSet(boolean ab_enable) {
        ib_enable = ab_enable;
        if (io_pnl != null) {
            for (Component lo_bt : io_pnl.getComponents()) {
                lo_bt.setEnabled(ab_enable);
            }
        }
    }
}
