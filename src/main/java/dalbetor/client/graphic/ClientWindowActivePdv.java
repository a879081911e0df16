/*
 * Runs the modal dialog that activates this point of sale. The user picks CNPJ or CPF, types the
 * document and a subscription code, and presses the activate button. The button checks the input
 * and calls activeClient.getTerminalSubscription, then opens a nested modal dialog that shows the
 * identifier and social reason and offers a processing mode. Once a mode is confirmed,
 * activeClient.postActiveTerminal registers the host, and the result is kept in
 * activeDataIntegration. Because the constructor blocks in setVisible(true) until the dialog is
 * disposed, callers read getActiveData() right after construction.
 */
package dalbetor.client.graphic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.text.ParseException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.MaskFormatter;

import lib.VBIMain;
import lib.graphic.window.VBIWindowMain;

import dalbetor.client.active.ActiveDataIntegration;
import dalbetor.client.active.ActiveResponse;
import dalbetor.client.active.IActiveTerminalIntegration;
import dalbetor.client.lib.graphic.window.ClientGui;
import dalbetor.client.lib.graphic.window.VBIWindowMessage;
import dalbetor.common.DalbeTorUtil;

/**
 * Janela para ativação de PDV.
 * 
 * Esta janela permite ao usuário inserir os dados necessários para ativação de um PDV,
 * incluindo tipo de documento (CNPJ/CPF), número do documento e código de assinatura.
 * Após confirmação, permite configurar o modo de integração.
 * 
 */
public class ClientWindowActivePdv extends JDialog {

    private final JComboBox<String> tipoDocumentoCombo;
    
    /**
     * Its formatter factory is swapped by the combo listener, so the mask always follows the
     * chosen document type.
     */
    private final JFormattedTextField campoDocumento;

    private final JTextField campoCodigoAssinatura;
    
    /**
     * Stays null if the dialog closes through Cancel, the title bar, or a confirmation closed
     * without a mode; otherwise one of the three branches of the activate handler sets it.
     */
    ActiveDataIntegration activeDataIntegration;

    /**
     * Instância gráfica de ativação de PDV.
     * 
     * @param frameParent Janela parente para esta instância dialog.
     * @param activeClient Objeto para comunicação com o servidor.
     */
    public ClientWindowActivePdv(JFrame frameParent, IActiveTerminalIntegration activeClient) {
    	
        // Passing true makes the dialog modal, which is why setVisible(true) at the end of the
        // constructor blocks until dispose.
        super(frameParent,VBIMain.ApplicationTitleGet(), true);
        
        setSize(
        	ClientGui.dimensionWindowPdvActiveMessageDefault.width, 
		    ClientGui.dimensionWindowPdvActiveMessageDefault.height
		    );
        // Closing from the title bar disposes the dialog without setting activeDataIntegration, so
        // the caller gets null.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setResizable(false);
    	setUndecorated(false);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
    	
        // configura a logo no icone da janela
        setIconImage(VBIWindowMain.ImageGet()==null?null:VBIWindowMain.ImageGet().getImage());

        JPanel painel = new JPanel();
        // Four rows of two columns are filled in add order, row by row: three label/field pairs,
        // then the Cancel and Ativar buttons.
        painel.setLayout(new GridLayout(4, 2, 10, 10));
        painel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        JLabel labelTipoDocumento = new JLabel("Tipo de Documento:");
        tipoDocumentoCombo = new JComboBox<>(new String[]{"CNPJ", "CPF"});

        JLabel labelDocumento = new JLabel("Documento:");
        // Starts with the CNPJ mask to match "CNPJ", the combo's first and default item. In
        // MaskFormatter 'A' takes a letter or digit and '#' only a digit, so the last two
        // positions must be digits.
        campoDocumento = new JFormattedTextField(createFormatter("AA.AAA.AAA/AAAA-##"));

        JLabel labelCodigo = new JLabel("C\u00f3digo de Assinatura:");
        campoCodigoAssinatura = new JTextField();

        campoDocumento.setFont(ClientGui.fontComponentWindowPdvActiveTextDefault);
        campoCodigoAssinatura.setFont(ClientGui.fontComponentWindowPdvActiveTextDefault);
        tipoDocumentoCombo.setFont(ClientGui.fontComponentWindowPdvActiveTextDefault);
        
    	labelTipoDocumento.setFont(ClientGui.fontComponentWindowPdvActiveLabelDefault);
    	labelTipoDocumento.setHorizontalAlignment(SwingConstants.LEFT);
        
        labelDocumento.setFont(ClientGui.fontComponentWindowPdvActiveLabelDefault);
        labelDocumento.setHorizontalAlignment(SwingConstants.LEFT);
        
        labelCodigo.setFont(ClientGui.fontComponentWindowPdvActiveLabelDefault);
        labelCodigo.setHorizontalAlignment(SwingConstants.LEFT);        
        
        // Both factories are built once and reused each time the combo selection changes.
        DefaultFormatterFactory defaultFormatterFactoryCNPJ = new DefaultFormatterFactory(createFormatter("AA.AAA.AAA/AAAA-##"));
        DefaultFormatterFactory defaultFormatterFactoryCPF = new DefaultFormatterFactory(createFormatter("###.###.###-##"));
        
        tipoDocumentoCombo.addActionListener(e -> {
            String tipoDocumento = (String) tipoDocumentoCombo.getSelectedItem();
            assert tipoDocumento != null;
            
            // Clears the value before swapping masks so text typed under one mask is not carried
            // into the other.
            campoDocumento.setValue(null);
            if (tipoDocumento.equals("CNPJ"))
                campoDocumento.setFormatterFactory(defaultFormatterFactoryCNPJ);
            else
            	campoDocumento.setFormatterFactory(defaultFormatterFactoryCPF);
        });

        painel.add(labelTipoDocumento);
        painel.add(tipoDocumentoCombo);
        painel.add(labelDocumento);
        painel.add(campoDocumento);
        painel.add(labelCodigo);
        painel.add(campoCodigoAssinatura);       

        JButton botaoAtivar = new JButton("Ativar");
        botaoAtivar.addActionListener(e -> {
            // An empty masked field still holds placeholder spaces and separators, so stripping
            // reduces it to "" and the isEmpty checks below work. Under CPF, "123.456.789-09"
            // becomes "12345678909".
            String documento = campoDocumento.getText().replaceAll("[^0-9]", "");

            if ("CNPJ".equals(tipoDocumentoCombo.getSelectedItem())) {
                // CNPJ keeps letters too, because its mask accepts them: "12.ABC.345/0001-90"
                // becomes "12ABC345000190".
                documento = campoDocumento.getText().replaceAll("[^0-9A-Za-z]", "");
            }
            
            // If both fields are empty, one general message is shown. Otherwise each field is
            // checked on its own: an empty one turns yellow with its own message, and a filled one
            // goes back to white.
            if (documento.isEmpty() && campoCodigoAssinatura.getText().isEmpty()) {
            	VBIWindowMessage.ErrorShow("Informe os dados para ativa\u00e7\u00e3o.");
            }
            else {
            	if (documento.isEmpty()) {
            		campoDocumento.setBackground(Color.YELLOW);
            		VBIWindowMessage.ErrorShow("Informe CNPJ/CPF");
            	}
            	else
            		campoDocumento.setBackground(Color.WHITE);
            	if (campoCodigoAssinatura.getText().isEmpty()) {
            		campoCodigoAssinatura.setBackground(Color.YELLOW);
            		VBIWindowMessage.ErrorShow("Informe o c\u00f3digo de assinatura");
            	}
            	else
            		campoCodigoAssinatura.setBackground(Color.WHITE);
            }
            
            // Server calls happen only when both values are present; otherwise the dialog stays
            // open for correction.
            if (!documento.isEmpty() && !campoCodigoAssinatura.getText().isEmpty()){
            	ActiveResponse activeResponse = activeClient.getTerminalSubscription(documento, campoCodigoAssinatura.getText());
	            // Confirmation needs both an identifier and a list of processing types. Without
	            // them, only the identifier and the server message are stored, with every other
	            // value null or false.
	            if (activeResponse.getIdentifier() != null && activeResponse.getProcessingTypes() != null) {
	            	// The constructor blocks until the confirm button hides the dialog; dispose
	            	// then frees it while getModoProcessamento still returns the selection kept in
	            	// its field.
	            	ConfirmacaoAtivacao confirmacaoAtivacao = new ConfirmacaoAtivacao(this, 
	            			activeResponse.getIdentifier(), 
	            			activeResponse.getSocialReason(), 
	            			activeResponse.getProcessingTypes());
	            	confirmacaoAtivacao.dispose();
	            	
	            	String modoProcessamento = confirmacaoAtivacao.getModoProcessamento();
	            	// Null when the confirmation was closed without confirming or its combo had no
	            	// item; then no activation request is sent and activeDataIntegration is not
	            	// assigned.
	            	if (modoProcessamento != null) {
	            		String hostName = VBIMain.HOST_NAME;
	            		List<String> listMac = DalbeTorUtil.getPhysicalMacAddresses();
	            		String hostMac = listMac.get(0);
	                    activeResponse = activeClient.postActiveTerminal(
	                    		documento, 
	                    		campoCodigoAssinatura.getText(),
	                    		hostName, 
	                    		hostMac,
	                    		VBIMain.OS_NAME,
	                    		"PDV",                		
	                    		modoProcessamento,
	                    		VBIMain.ApplicationVersionGet().toString());
	                    
	                    // Full data, including public key, token and the host MAC, is stored only
	                    // when merchant, store and terminal all came back; otherwise only the mode
	                    // and the server message are kept.
	                    if (activeResponse.getMerchant() != null 
	                    		&& activeResponse.getStore() != null 
	                    		&& activeResponse.getTerminal() != null)
	                    {
		                    activeDataIntegration = new ActiveDataIntegration(
		                    		activeResponse.getIdentifier(),
		                    		activeResponse.getMerchant(), 
		                    		activeResponse.getStore(), 
		                    		activeResponse.getTerminal(), 
		                    		modoProcessamento,
		                    		activeResponse.isRequireActivation(),
		                    		activeResponse.getMessage(), 
		                    		true,
                                    activeResponse.getPublicKey(),
                                    activeResponse.getToken());  
		                    
		                    activeDataIntegration.hostMac(hostMac);
	                    }
	                    else
		                    activeDataIntegration = new ActiveDataIntegration(
		                    		null, null, null, null, modoProcessamento, false,
		                    		activeResponse.getMessage(), false, null, null);
	            	}
	            } else {
	                activeDataIntegration = new ActiveDataIntegration(
	                		activeResponse.getIdentifier(), null, null, null, null, false,
	                		activeResponse.getMessage(), false, null, null);
	            }
	            // Disposing ends the modal block, so the constructor returns and the caller can
	            // read getActiveData().
	            this.dispose();
            }
        });

        JButton botaoCancelar = new JButton("Cancelar");
        // Cancel disposes without touching activeDataIntegration.
        botaoCancelar.addActionListener(e -> this.dispose());

        painel.add(botaoCancelar);
        painel.add(botaoAtivar);

        this.add(painel);

        // Centralização
        ClientWindowActivePdv.toCenter(this, this.getWidth(), this.getHeight());
        // Must be the last step: the modal dialog blocks here, so everything it shows and every
        // listener has to be in place first.
        setVisible(true);
    }

	/**
	 * Returns null when the mask string fails to parse, because the ParseException is swallowed.
	 */
	private MaskFormatter createFormatter(String s) {
        MaskFormatter formatter = null;
        try {
            formatter = new MaskFormatter(s);
        } catch (ParseException e) {
        }
        return formatter;
    }

    /**
     * Obtém os dados obtidos na ativação.
     * @return Dados de ativação.
     */
    public final ActiveDataIntegration getActiveData() {
		// Meaningful only after the constructor has returned, since the dialog fills it during the
		// modal run.
		return activeDataIntegration;
	}

	/**
	 * Modal second step that shows what the server returned and collects the processing mode
	 * chosen by the user.
	 */
	private static class ConfirmacaoAtivacao extends JDialog {
        private JTextField campoIdentificador;
        private JTextField campoRazaoSocial;
        private JComboBox<String> modoProcessamentoCombo;
        /**
         * Set only by the confirm button, so it stays null if the dialog is closed any other way.
         */
        private String modoProcessamentoSelecionado;

    	public ConfirmacaoAtivacao(JDialog owner, 
    			String identificador, 
    			String razaoSocial,
    			List<String> modoProcessamento) {
            // Its owner is the activation dialog, so it opens modal over it and blocks that
            // dialog's handler.
            super(owner, VBIMain.ApplicationTitleGet(), true);
    		
    		setSize(
    	        	ClientGui.dimensionWindowPdvActiveMessageDefault.width, 
    			    ClientGui.dimensionWindowPdvActiveMessageDefault.height
    			    );
            setResizable(false);
        	setUndecorated(false);
            getRootPane().setWindowDecorationStyle(JRootPane.NONE);
        	
            // configura a logo no icone da janela
            setIconImage(VBIWindowMain.ImageGet()==null?null:VBIWindowMain.ImageGet().getImage());
            
            JPanel painel = new JPanel(new GridLayout(4, 2, 10, 10));
    		painel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

            JLabel labelIdentificador = new JLabel("Documento:");
    		campoIdentificador = new JTextField();
    		campoIdentificador.setText(identificador);
            campoIdentificador.setEditable(false);
            
            JLabel labelRazaoSocial = new JLabel("Raz\u00e3o Social:");
    		campoRazaoSocial = new JTextField();
    		campoRazaoSocial.setText(razaoSocial);
            campoRazaoSocial.setEditable(false);
            
            JLabel labelModoProcessamento = new JLabel("Modo de Integra\u00e7\u00e3o:");
            // The combo is created only for a non-null list; null entries are skipped and every
            // other entry is added through toString. The activation handler opens this dialog only
            // with a non-null list.
            if (modoProcessamento != null) {
            	modoProcessamentoCombo = new JComboBox<>();
            	for(Object toAdd: modoProcessamento.toArray()) 
            		if (toAdd != null)
            			modoProcessamentoCombo.addItem(toAdd.toString());
            }
            
            campoIdentificador.setFont(ClientGui.fontComponentWindowPdvActiveTextDefault);
            campoRazaoSocial.setFont(ClientGui.fontComponentWindowPdvActiveTextDefault);
            modoProcessamentoCombo.setFont(ClientGui.fontComponentWindowPdvActiveTextDefault);
            
            labelIdentificador.setFont(ClientGui.fontComponentWindowPdvActiveLabelDefault);
            labelIdentificador.setHorizontalAlignment(SwingConstants.LEFT);
            
            labelRazaoSocial.setFont(ClientGui.fontComponentWindowPdvActiveLabelDefault);
            labelRazaoSocial.setHorizontalAlignment(SwingConstants.LEFT);
            
            labelModoProcessamento.setFont(ClientGui.fontComponentWindowPdvActiveLabelDefault);
            labelModoProcessamento.setHorizontalAlignment(SwingConstants.LEFT);        
            

	    	painel.add(labelIdentificador);
            painel.add(campoIdentificador);
            painel.add(labelRazaoSocial);
            painel.add(campoRazaoSocial);
            painel.add(labelModoProcessamento);
            painel.add(modoProcessamentoCombo);
            
	    	JButton botaoOk = new JButton("Confirmar");
	    	botaoOk.addActionListener(e -> {
	    		// getSelectedItem returns null when the combo has no items.
	    		modoProcessamentoSelecionado = (String) modoProcessamentoCombo.getSelectedItem();
	    		// Hiding rather than disposing ends the modal block in the constructor and leaves
	    		// disposal to the caller.
	    		setVisible(false);
	        });
	
	    	// An empty panel takes the left cell of the last row, so Confirmar sits on the right
	    	// like Ativar.
	    	painel.add(new JPanel());
	    	painel.add(botaoOk);
	    	
	    	this.add(painel);
	    	
	    	this.toFront();
	    	// centraliza na janela
	    	ClientWindowActivePdv.toCenter(
	    			this, 
	    			this.getWidth(), 
	    			this.getHeight());
    		// Blocks here until Confirmar hides the dialog or the user closes it.
    		setVisible(true);
    	}
    	
    	public String getModoProcessamento() {
    		return modoProcessamentoSelecionado;
    	}
    	
    }

    /**
     * Centraliza janela.
     * @param window Instância nova janela.
     * @param width Largura.
     * @param height Altura.
     */
    public static void toCenter(JDialog window, int width, int height) {
	    Dimension lo_dm_screen_size = Toolkit.getDefaultToolkit().getScreenSize();    
	    // Centers by screen size: on a 1920x1080 screen, a 400x300 dialog goes to (760, 390).
	    window.setBounds((lo_dm_screen_size.width-width)/2, (lo_dm_screen_size.height-height)/2,width,height);
    }
}
