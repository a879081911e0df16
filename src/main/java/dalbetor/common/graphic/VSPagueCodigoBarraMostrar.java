package dalbetor.common.graphic;

import java.awt.BorderLayout;
import java.awt.Font;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import image.VBIImage;

import lib.VBIMain;
import lib.graphic.window.VBIWindowMain;
import lib.graphic.window.VeSWindowProgress;
import lib.type.VeSInteger;
import lib.type.VeSMethod;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.graphic.DalbeTorClient;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.structure.DalbeTorTransacao;

/**
 * Mostra o QR Code (e o codigo para copiar) de um pagamento digital com a contagem do tempo restante,
 * enquanto a consulta do pagamento roda. Cancelar (botao ou Cancel()) interrompe a consulta.
 */
public class VSPagueCodigoBarraMostrar
        extends VeSWindowProgress {

    private final long in_timeout_ms;
    private volatile long in_inicio_ms;
    private JLabel io_lbl_qrcode;
    private Timer io_timer;

    /**
     * @param an_timeout tempo de espera do pagamento, em segundos.
     * @param ab_cancelar permite cancelar pelo botao "Cancelar".
     * @param ao_qrcode imagem do QR Code.
     */
    public VSPagueCodigoBarraMostrar(DalbeTorClientTransactionManager ao_manager, VeSInteger an_timeout, boolean ab_cancelar, VBIImage ao_qrcode) {
        super(ao_manager.TransactionGet() != null ? ao_manager.TransactionGet().is_tipo : VBIMain.ApplicationTitleGet(), VBIWindowMain.ImageGet(),
                "Aguardando o pagamento. Leia o QR Code.", ab_cancelar, DalbeTorClient.VISIBLE && !ao_manager.isTefOculto());
        in_timeout_ms = an_timeout.intValue() * 1000L;
        in_inicio_ms = System.currentTimeMillis();
        final DalbeTorTransacao lo_transacao = ao_manager.TransactionGet();
        final String ls_codigo = lo_transacao == null ? null : lo_transacao.is_codigo_barra != null ? lo_transacao.is_codigo_barra
                : lo_transacao.in_codigo_barra != null ? lo_transacao.in_codigo_barra.toString() : null;
        if (io_dialog == null) {
            // sem janela o codigo vai a aplicacao comercial, que o mostra ao consumidor
            final DalbeTorClientToAutomation lo_coleta = new DalbeTorClientToAutomation();
            lo_coleta.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
            lo_coleta.automacao_coleta_mensagem = new String[] { "Aguardando o pagamento. Leia o QR Code." };
            lo_coleta.transacao_codigo_barras = ls_codigo;
            ao_manager.io_client_to_server.io_client_automation_interaction.Send(lo_coleta, null, true, lo_transacao);
            return;
        }
        io_lbl_qrcode = new JLabel(ao_qrcode, SwingConstants.CENTER);
        io_pnl_content.add(io_lbl_qrcode, BorderLayout.CENTER);
        if (ls_codigo != null) {
            final JTextArea lo_codigo = new JTextArea(ls_codigo, 3, 30);
            lo_codigo.setEditable(false);
            lo_codigo.setLineWrap(true);
            lo_codigo.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
            io_pnl_content.add(lo_codigo, BorderLayout.SOUTH);
        }
        io_progress.setIndeterminate(false);
        io_progress.setMaximum((int) (in_timeout_ms / 1000));
        io_progress.setValue(io_progress.getMaximum());
        io_progress.setStringPainted(true);
        io_timer = new Timer(1000, e -> {
            final long ln_segundos = getContadorTimeout() / 1000;
            io_progress.setValue((int) ln_segundos);
            io_progress.setString(ln_segundos + " s");
        });
    }

    /**
     * Executa o metodo (a consulta do pagamento) com a janela aberta e retorna quando ele termina.
     * Um erro do metodo sai como DalbeTorClientException; o cancelamento como VeSWindowProgressException.
     */
    public void Run(VeSMethod ao_method, Object[] ao_args, DalbeTorClientTransactionManager ao_manager, VBIImage ao_qrcode)
            throws VeSWindowProgressException, DalbeTorClientException {
        in_inicio_ms = System.currentTimeMillis();
        if (io_lbl_qrcode != null && ao_qrcode != null) {
            SwingUtilities.invokeLater(() -> io_lbl_qrcode.setIcon(ao_qrcode));
        }
        if (io_timer != null) {
            io_timer.start();
        }
        final AtomicReference<Throwable> lo_erro = new AtomicReference<>();
        try {
            ThreadExecute(() -> {
                try {
                    ao_method.Invoke(ao_args);
                } catch (Throwable th) {
                    lo_erro.set(th);
                }
            });
        } finally {
            if (io_timer != null) {
                io_timer.stop();
            }
        }
        final Throwable lo_th = lo_erro.get();
        if (lo_th instanceof DalbeTorClientException) {
            throw (DalbeTorClientException) lo_th;
        } else if (lo_th != null) {
            throw new DalbeTorClientException(lo_th);
        }
    }

    /**
     * Tempo que falta para o fim da espera, em milissegundos (0 quando esgotado).
     */
    public long getContadorTimeout() {
        return Math.max(0L, in_timeout_ms - (System.currentTimeMillis() - in_inicio_ms));
    }
}
