package dalbetor.client.graphic.transacao;

import java.awt.Component;

import javax.swing.JTextField;

import lib.type.VeSInteger;

import dalbetor.automation.DalbeTorClientToAutomation;
import dalbetor.client.graphic.DalbeTorNoFocusChangeSign;
import dalbetor.client.graphic.DalbeTorTransacaoComponenteManipular;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.exception.DalbeTorClientException;
import dalbetor.exception.DalbeTorProcessamentoException;
import dalbetor.structure.DalbeTorTransacao;

/**
 * Campo da quantidade de parcelas, coletado nas vendas financiadas e no crediario (as listas de opcoes de parcela
 * voltam a ele para uma nova simulacao).
 */
public class DalbeTorCampoTransacaoParcelas extends JTextField
        implements DalbeTorTransacaoComponenteManipular {

    private static final long serialVersionUID = 1L;

    public transient DalbeTorClientTransactionManager io_transaction_manager;
    protected transient DalbeTorWindowProcessar io_wn_processar;
    protected boolean ib_coleta_encerrada;

    public DalbeTorCampoTransacaoParcelas() {
        super(3);
        setSize(60, 26);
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

    public DalbeTorTransacao ParametersGet() {
        return io_transaction_manager.TransactionGet();
    }

    /** Quantidade ja informada na transacao. */
    protected Object FixedValueGet() {
        return ParametersGet().in_parcelas;
    }

    @Override
    public void PreConsistenciaFazer() throws DalbeTorProcessamentoException {
        if (FixedValueGet() != null) {
            setText(String.valueOf(FixedValueGet()));
            ib_coleta_encerrada = true;
        }
    }

    /** Parcelas so nas vendas financiadas ou no crediario. */
    @Override
    public boolean isCollect() {
        return ParametersGet().is_financiado != null || DalbeTorClientUtil.TRANSACAO_PAGAMENTO_CREDIARIO.equals(ParametersGet().is_pagamento);
    }

    @Override
    public void ColetaFazer() throws Exception {
        if (ib_coleta_encerrada) {
            return;
        }
        final DalbeTorClientToAutomation lo_send = new DalbeTorClientToAutomation();
        lo_send.automacao_coleta_retorno = DalbeTorClientUtil.RETURN_CODE_SUCESS_CONFIRMATION;
        lo_send.automacao_coleta_tipo = "N";
        lo_send.automacao_coleta_palavra_chave = "transacao_parcela";
        lo_send.automacao_coleta_mensagem = new String[] { "Quantidade de parcelas" };
        io_transaction_manager.io_client_to_server.io_client_automation_interaction.Send(lo_send, 120000, true, ParametersGet());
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

    /** A quantidade deve ser um numero de 1 em diante. */
    @Override
    public void DadoConsistir() throws Exception {
        final String ls_parcelas = getText() == null ? "" : getText().trim();
        if (!ls_parcelas.matches("\\d{1,3}") || Integer.parseInt(ls_parcelas) < 1) {
            ib_coleta_encerrada = false;
            throw new DalbeTorNoFocusChangeSign("Quantidade de parcelas inv\u00e1lida.");
        }
        ParametersGet().in_parcelas = new VeSInteger(ls_parcelas);
        ib_coleta_encerrada = true;
    }

    @Override
    public void DadoGravar() throws DalbeTorProcessamentoException {
        if (io_transaction_manager.DatastoreGet() != null) {
            io_transaction_manager.DatastoreGet().TransacaoFinalizar();
        }
    }
}
