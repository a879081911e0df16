/*
 * Implements a card pinpad driver over the Abecs command set. It builds tagged request buffers
 * with VBIPinpadAbecs.Montar for GCX, GOX, FCX, GTK, CEX, CLX, GIX and GED, parses the tagged
 * replies into card and transaction fields inherited from DalbeTorPinpad, and decodes magnetic
 * track 1 and track 2 text. Several builders leave their request in sendData before calling the
 * superclass method of the same name, and the overridden SendReceive sends that buffer in place of
 * its argument until Receive clears it. When pinpadSecurity is non-null, PP_Open trades a public
 * key over OPN for a session key, and the packet formatting hooks then encrypt and decrypt
 * traffic. mapLeitura keeps the acquirer and AID groups read by GCX for the later routing and
 * contactless-limit queries.
 */
package dalbetor.client.device;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lib.VeSUtil;
import lib.comm.VeSComm;
import lib.device.DeviceProgressCallback;
import lib.device.pinpad.VBIPinpadAbecs;
import lib.device.pinpad.VeSPinpadCompartilhado;
import lib.emv.VBIEmv;
import lib.security.VBISecurity;
import lib.type.VBIDatetime;
import lib.type.VBIPeriod;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;
import lib.type.VeSNumber;
import lib.type.VeSString;

import dalbetor.client.device.pinpad.PinpadSecurity;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;
import dalbetor.common.DalbeTorClientUtil;
import dalbetor.common.type.DalbeTorMessageOld;
import dalbetor.structure.DalbeTorConfiguracaoData;
import dalbetor.structure.DalbeTorTransacao;
import dalbetor.structure.DalbeTorValorLojaRedeConfiguracao;

/**
 * Classe específica para leitores VeS com protocolo Abecs (Pinpad padrão).
 */
public class VSPaguePinpadAbecs extends DalbeTorPinpad {

	/**
	 * Static helper that fits free text into a grid of maxLinhas rows by maxColunas columns. It
	 * splits the text on "\n", wraps each line to the column width, places the block of rows
	 * vertically, pads each row horizontally with spaces, and joins the rows with "\r".
	 */
	public static class FormatadorVisor {

		public enum AlinhamentoVertical {TOPO, CENTRO, BASE}
		public enum AlinhamentoHorizontal {ESQUERDA, CENTRO, DIREITA}

		/**
		 * Vai recortar a mensagem na quantidade de colunas informada, para que a mensagem seja exibida corretamente no Visor do Pinpad.
		 * Deixa a mensagem centralizada Horizontal e Vertical.
		 *
		 * @param mensagem    A mensagem a ser exibida.
		 * @param maxLinhas   A quantidade de linhas (altura) do Visor.
		 * @param maxColunas  A quantidade de colunas (largura) do Visor.
		 *
		 * @return            A mensagem formatada.
		 */
		public static String montaDisplay(String mensagem, int maxLinhas, int maxColunas) {
			// Delegates with both axes centred.
			return montaDisplay(mensagem, maxLinhas, maxColunas, AlinhamentoVertical.CENTRO, AlinhamentoHorizontal.CENTRO);
		}


		/**
		 * Vai recortar a mensagem na quantidade de colunas informada, para que a mensagem seja exibida corretamente no Visor do Pinpad.
		 * Deixa a mensagem no tamanho certo do Pinpad.
		 * <p>
		 * Trata todos os tipos de alinhamento também.
		 * </p>
		 *
		 * @param mensagem       A mensagem a ser exibida.
		 * @param maxLinhas      A quantidade de linhas (altura) do Visor.
		 * @param maxColunas     A quantidade de colunas (largura) do Visor.
		 * @param alignVert      Posicionamento Vertical do Texto a ser exibido.
		 * @param alignHoriz     Posicionamento Horizontal do Texto a ser exibido.
		 *
		 * @return               A mensagem formatada.
		 */
		public static String montaDisplay(String mensagem, int maxLinhas, int maxColunas, AlinhamentoVertical alignVert, AlinhamentoHorizontal alignHoriz) {
			// A null alignment falls back to CENTRO, so the switch expressions below never receive
			// null.
			final AlinhamentoVertical vAlign = alignVert != null ? alignVert : AlinhamentoVertical.CENTRO;         // Seta Alignment para não ficar nulo
			final AlinhamentoHorizontal hAlign = alignHoriz != null ? alignHoriz : AlinhamentoHorizontal.CENTRO;

			// An empty message splits into one empty line, and quebrarTextoPorColuna returns no
			// parts for it. textoArr therefore stays empty, every row takes the else branch, and
			// the result is maxLinhas-1 bare "\r" separators with no spaces.
			if (mensagem == null || mensagem.isEmpty()) mensagem = ""; // Caso a mensagem esteja vazia, ainda sim vinha ser tratada para o texto no Visor

			// Cria um Array com a quantidade total de linhas que serão exibidas no Pinpad.
			// Vai dividir em quebras de linha e depois em quebras de colunas.
			final List<String> textoArr = new ArrayList<>();
			// Each source line is trimmed and cut into maxColunas-sized chunks, and each chunk is
			// trimmed again. A chunk can therefore end up shorter than maxColunas, and blank
			// source lines add no rows. Example with 4 columns: "ABCDEFGHIJ" becomes "ABCD",
			// "EFGH", "IJ".
			for (final String linha : mensagem.split("\n")) {
				textoArr.addAll(quebrarTextoPorColuna(linha.trim(), maxColunas).stream().map(String::trim).collect(Collectors.toList()));
			}

			// Contando o total de Linhas relevantes
			final int textoQtdLinhas = Math.min(textoArr.size(), maxLinhas);

			// Contando a linha total do que deverá ser exibido no Visor
			// ou seja, o posicionamento é feito pela quantidade de espaço que o Visor possui e a quantidade de linhas que será exibida.
			//     Exemplo: No Visor temos 8 linhas ao total e a mensagem ocupa 1 linha.
			//        Se o posicionamento for top (0), a linha 1 será usado
			//        Se for centro (1), a linha 4 será usado. ((8-1)/2 = 3 na divisão inteira)
			//        Se for baixo (2), a linha 8 será usado.
			final int textoVertLinhaInicial = switch (vAlign) {
				case CENTRO -> (maxLinhas - textoQtdLinhas) / 2;
				case BASE ->   maxLinhas - textoQtdLinhas;
				default ->     0;
			};

			// Arrumando o texto que será exibido.
			// Vai calcular também a quantidade de espaços para centralizar ou direita, antes de exibir as letras/números
			int linIdx = 0;
			// traIdx advances only for rows inside the text band, so it reads exactly
			// textoQtdLinhas entries and never runs past textoArr.
			int traIdx = 0;
			final StringBuilder display = new StringBuilder();
			while (linIdx < maxLinhas) {
				// Rows above or below the band get only a "\r" with no space padding, so only rows
				// that carry text have full width.
				if (linIdx >= textoVertLinhaInicial && linIdx < (textoVertLinhaInicial + textoQtdLinhas)) {
					final String linhaAtual = textoArr.get(traIdx++);
					final int linhaAtualLength = linhaAtual.length();
					final int espacosIni = switch (hAlign) {
						// Centring puts the odd leftover space on the right. Example: 16 columns
						// and "SALDO" (5 chars) gives (16-5)/2 = 5 leading spaces, the 5 letters,
						// then 6 trailing spaces. Chunks never exceed maxColunas, so this value is
						// not negative.
						case CENTRO -> (maxColunas - linhaAtualLength) / 2;
						case DIREITA -> maxColunas - linhaAtualLength;
						default -> 0;
					};

					int colAtual = 0;

					// Adiciona os espaços iniciais (se houver)
					while (colAtual < espacosIni && colAtual < maxColunas) {
						display.append(' ');
						colAtual++;
					}

					// Adiciona os caracteres do texto, até encher maxColunas
					for (int charIdx = 0; charIdx < linhaAtualLength && colAtual < maxColunas; charIdx++, colAtual++) {
						display.append(linhaAtual.charAt(charIdx));
					}

					// Adiciona espaços até completar maxColunas
					while (colAtual < maxColunas) {
						display.append(' ');
						colAtual++;
					}
					// Every row, filled or empty, ends with "\r". The builder therefore holds
					// maxLinhas separators before the last one is cut off.
					display.append("\r");
				} else {
					display.append("\r");
				}
				linIdx++;
			}

			// Remove a última quebra de linha do Pinpad (\r)
			return display.substring(0, display.length() - 1);
		}

		/**
		 * Quebra uma única linha de texto em linhas menores com base na quantidade de colunas especificada.
		 * <p>
		 * Caso o texto seja vazio, retorna uma lista vazia.
		 *
		 * @param texto    A string a ser dividida.
		 * @param colunas  A quantidade máxima de colunas (caracteres) por linha.
		 *
		 * @return         Uma lista com as partes da string, cada uma com no máximo 'colunas' caracteres.
		 */
		private static List<String> quebrarTextoPorColuna(String texto, int colunas) {
			// The result keeps the original characters, including inner spaces. Trimming is left
			// to the caller.
			final List<String> resultado = new ArrayList<>();
			if (texto.isEmpty()) return resultado;

			// Ceiling division gives the number of chunks. Example: length 10 with 4 columns gives
			// ceil(2.5) = 3 parts, [0,4), [4,8) and [8,10). colunas must be positive.
			final int quantidadePartes = (int) Math.ceil((double) texto.length() / colunas);

			for (int parte = 0; parte < quantidadePartes; parte++) {
				final int inicio = parte * colunas;
				// Math.min keeps the last chunk inside the string when the length is not a
				// multiple of colunas.
				final int fim = Math.min(inicio + colunas, texto.length());
				resultado.add(texto.substring(inicio, fim));
			}

			return resultado;
		}

	} // FINAL CLASSE FormatadorVisor





	/**
	 * Shared generator for the 8-byte CBC initialisation vectors built in PP_GetTrack.
	 */
	static final SecureRandom secureRandom = new SecureRandom();
	/**
	 * Filled by PP_GetTrack in clear mode from tag 804B. The track KSN fields below come from
	 * 8047, 8048 and 8049.
	 */
	public byte[] ih_ksn_cartao_numero;
	public byte[] ih_ksn_cartao_trilha1;
	public byte[] ih_ksn_cartao_trilha2;
	public byte[] ih_ksn_cartao_trilha3;
	/**
	 * Device type stored when a GCX reply carries no tag 8060.
	 */
	public static final int TIPO_DISPOSITIVO_CARTAO = 0;

	/**
	 * Request prepared by GOX, FCX, GCX and CLX builders. While it is non-null, SendReceive sends
	 * it instead of whatever buffer it was given, and Receive resets it to null. Any unrelated
	 * command sent while it is set would carry this buffer instead.
	 */
	byte[] sendData = null;

	/**
	 * Value sent in tag 000C by GCX and CEX, and by FCX whenever an_sec_timeout is non-null,
	 * whatever that argument holds.
	 */
	private static final int SPE_TIMEOUT_DEFAULT = 60;

	/**
	 * Copied from the ib_rede_menor_taxa configuration flag on every PP_Open. When true, card
	 * reads go through the internal routing path, and the AID list tag 0012 is left out of GCX.
	 */
	private boolean roteamentoHabilitado;
	/**
	 * Six-character groups from tag 8051, each read as acquirer, AID index and application type in
	 * two-character pieces. It is recreated at each card read and stays null before the first one,
	 * which makes getRedes defer to the superclass.
	 */
	private List<String> mapLeitura;

	/**
	 * Set true only after the OPN exchange and session-key decoding succeed. It is reset to false
	 * when opening fails, and it gates encryption in SendBufferFormat and decryption in
	 * ReceiveBufferUnformat.
	 */
	private boolean isSecCommunication;
	/**
	 * A null value here makes PP_Open take the plain superclass path, and isSecCommunication then
	 * stays false.
	 */
	private final PinpadSecurity pinpadSecurity = PinpadSecurity.init();


	public VSPaguePinpadAbecs(DalbeTorClientTransactionManager dalbeTorClientTransactionManager, VeSComm veSComm, DeviceProgressCallback deviceProgressCallback) throws Exception {
		super(dalbeTorClientTransactionManager, veSComm, deviceProgressCallback);
	}

	@Override
	protected void PP_Open(boolean todasRedes) throws Exception {
		// Read on each open, so a configuration change takes effect at the next PP_Open.
		roteamentoHabilitado = io_transaction_manager.DatastoreGet().ConfiguracaoDataGet().ib_rede_menor_taxa;

		StringBuilder openCMD = new StringBuilder();
		StringBuilder dataCmd = new StringBuilder();

		if (pinpadSecurity != null){
			// OPN data is "0", then "256", then the public key as hex, then the exponent's byte
			// count in decimal with no padding, then the exponent as hex. Example: exponent bytes
			// 01 00 01 give hex "010001" and count "3".
			dataCmd.append("0");
			dataCmd.append("256");
			dataCmd.append(VeSUtil.ByteToHexa(pinpadSecurity.getPublicKey()));

			String exp = VeSUtil.ByteToHexa(pinpadSecurity.getExcponent().toByteArray());
			dataCmd.append(exp.length() / 2);
			dataCmd.append(exp);

			openCMD.append("OPN");
			// Header is "OPN" plus the data length as three decimal digits, for example "OPN"
			// followed by a length such as 523 written as "523", then the data.
			openCMD.append(String.format("%03d",dataCmd.length()));

			try {
				LOGGER.debug("Iniciando a comunicação segura...");
				byte[] receive = SendReceive((openCMD + dataCmd.toString()).getBytes());

				// The first three bytes of the reply are skipped. The rest is hex text, turned
				// into bytes and decoded by pinpadSecurity into the session key.
				byte[] crkSec = Arrays.copyOfRange(receive, 3, receive.length);
				byte[] kSec = pinpadSecurity.CRKSecDecode(VeSUtil.HexaToByte(crkSec));

				pinpadSecurity.setkSec(kSec);
				isSecCommunication = true;

				LOGGER.debug("Iniciado a comunicação segura com sucesso");

				// The info query runs after isSecCommunication is set, so its traffic already
				// passes through the encrypting SendBufferFormat.
				PP_GetInfo(todasRedes);

				LOGGER.info("comunicacao segura {}", isSecCommunication ? "ativada":"desativada");

			}catch (VeSPinpadCompartilhadoAlreadyOpenException ignored){   // pinpad já aberto
			}catch (Exception ex){
				// Any other failure closes the link if it is connected, turns off encrypted
				// traffic, and rethrows wrapped with this device's description.
				LOGGER.error("PP_Open_Internal", ex);
				if(Connected()) PP_Close();
				isSecCommunication = false;
				throw new VeSPinpadCompartilhadoException("Não foi possivel iniciar comunicacao segura ["+ this +"]", ex);
			}
		} else {
			super.PP_Open(todasRedes);
		}
	}

	/**
	 * Does nothing for this device. Being final, no subclass can add behaviour.
	 */
	protected final void PP_DefineWKPan(){}

	@Override
	public final void PP_GetDukpt(VeSInteger an_dukpt_masterkey, VeSInteger an_dukpt_initial_key) throws VeSPinpadCompartilhadoException {}

	@Override
	public void PP_EncryptBuffer_Extends(VeSInteger an_mk_dukpt, VeSInteger an_dukpt_initial_key, byte[] ab_pan, byte[] ab_entrada, byte[] ab_iv) throws VeSPinpadCompartilhadoException {
		// Both encrypt entry points go through PP_EncryptBufferAbecs. This one passes the caller's
		// IV, while PP_EncryptBuffer passes null.
		PP_EncryptBufferAbecs(an_mk_dukpt, an_dukpt_initial_key, ab_pan, ab_entrada, ab_iv);
	}

	@Override
	public final void PP_EncryptBuffer(VeSInteger an_mk_dukpt, VeSInteger an_dukpt_initial_key, byte[] ab_pan, byte[] ab_entrada) throws VeSPinpadCompartilhadoException {
		PP_EncryptBufferAbecs(an_mk_dukpt, an_dukpt_initial_key, ab_pan, ab_entrada, null);
	}

	@Override
	public void PP_GetInfo() throws VeSPinpadCompartilhadoException{
		// Delegates to PP_GetInfoAbecs, as the boolean overload below also does.
		PP_GetInfoAbecs();
	}

	// TODO: Quando for necessário deve ser alterado, pois o metodo recebe o valor mas está sendo ignorado
	public final void PP_GetInfo(boolean todasRedes) throws VeSPinpadCompartilhadoException{
		PP_GetInfoAbecs();
	}

	private void TimeStampGetInternal() throws VeSPinpadCompartilhadoException {
		// Queries table-version timestamps with GIX. Tag 0001 carries the concatenated tag ids
		// that IntervaloCriar builds from PP_TABVER for REDES.length acquirers. Each returned
		// value fills Map_Table_Version at the same index.
		SortedMap<String, String> lm_dados = new TreeMap<>();
		byte[] lh_dados_resposta;


		final String[] la_tag = VBIPinpadAbecs.IntervaloCriar(VBIPinpadAbecs.PP_TABVER, new VeSInteger(REDES.length));

		lm_dados.put("0001", VeSUtil.ArrayToString(la_tag, ""));
		lh_dados_resposta = SendReceive(ComandoMontar("GIX", VBIPinpadAbecs.Montar(lm_dados)));

		lm_dados = VBIPinpadAbecs.Desmontar(lh_dados_resposta);
		for (int i = 0; i < lm_dados.size(); i++){
			if (lm_dados.containsKey(la_tag[i])){
				// A value that does not parse as ddMMyyyySS is replaced by a fixed placeholder
				// date built from "-00010101". A later comparison with a real version then still
				// differs.
				if (!VBIDatetime.Datetime(lm_dados.get(la_tag[i]), "ddMMyyyySS")){
					Map_Table_Version[i] = new VBIDatetime("-00010101", "GyyyyMMdd");
				} else {
					Map_Table_Version[i] = new VBIDatetime(lm_dados.get(la_tag[i]), "ddMMyyyySS");
				}
			} else {
				// The scan stops at the first requested tag missing from the reply, so later
				// indexes keep their previous versions.
				break;
			}
		}
	}


	@Override
	public void PP_GetCardProcessar(final String operatorMessage, final VeSInteger acquirerIndex, final String[] aidList) throws Exception{
		// Acquirer index 0 means no acquirer was chosen. With routing on, that case goes to the
		// internal routing read, and any other case uses the inherited one.
		if (roteamentoHabilitado && acquirerIndex.intValue() == 0){
			PP_GetCardProcessarInternal(operatorMessage, acquirerIndex, aidList);
		} else {
			super.PP_GetCardProcessar(operatorMessage, acquirerIndex, aidList);
		}
	}

	@Override
	public void PP_GetCardInternal(String operatorMessage) throws Exception{
		// Each read starts with an empty list, so groups from an earlier card never reach the
		// routing queries. On failure the list is emptied again before rethrowing.
		mapLeitura = new ArrayList<>();

		try{
			if (roteamentoHabilitado){
				// ZERO is kept when the transaction names no network, which sends
				// PP_GetCardProcessar down its internal routing branch.
				VeSInteger redeEmvLeitura = VeSInteger.ZERO;

				if (io_transaction_manager.TransactionGet().is_rede != null){
					redeEmvLeitura = AcquirerEMVIdentifyGet(io_transaction_manager.TransactionGet().is_rede);
				}
				PP_GetCardProcessar(operatorMessage, redeEmvLeitura, null);
			}
			else
				super.PP_GetCardInternal(operatorMessage);
		}  catch (Exception ex){
			mapLeitura.clear();
			throw ex;
		}
	}

	@Override
	protected final void PP_GoOnChip_Internal(final VeSDecimal an_transacao_valor, final VeSDecimal an_transacao_valor_cashback, boolean ab_transacao_limite_consistir, boolean ab_transacao_permitir_offline, boolean ab_transacao_senha_verificar, final VeSInteger an_transacao_cryptograph_mode, final VeSInteger an_transacao_masterkey_dukpt_indice, final byte[] ah_tabela_rid, boolean ab_risk_manager, final VeSDecimal an_transacao_limite, final VeSInteger an_transacao_offline_percent, final VeSDecimal an_transacao_threshold, final VeSInteger an_transacao_offline_percent_max, final String as_card_command_resp, byte[] ah_mandatory_tag_list, byte[] ah_optional_tag_list) throws VeSPinpadCompartilhadoException{
		// Builds the GOX request tags. The finished buffer is left in sendData for the superclass
		// call at the end.
		TreeMap<String, String> ltm_dados = new TreeMap<>();
		String ls_tag_value;

		ltm_dados.put("0010", in_cartao_rede_adquirente.format());
		// Amount formatted as a 12-character zero-padded field through VeSNumber.format.
		ltm_dados.put("0013", VeSNumber.format(an_transacao_valor, "000000000000", -2));

		LOGGER.debug("DEVO HABILITAR O GERENCIAMENTO DE RISCO NA VERSÃO "+is_pinpad_especificacao_versao+"?");
		// The caller's ab_risk_manager is replaced. It becomes true when offline is allowed or the
		// pinpad specification version parses above 2.03. Example: "2.10" parses as 2.1, which is
		// above 2.03, so the value is true; "2.03" gives true only with offline allowed. A version
		// string that is not numeric throws NumberFormatException.
		ab_risk_manager = ab_transacao_permitir_offline || Double.parseDouble(is_pinpad_especificacao_versao) > 2.03;

		// Cashback tag 0014 and transaction type 0021 are added only for a positive cashback when
		// the domestic-cashback flag is null or false. The type is purchase-with-withdrawal for a
		// positive purchase amount, otherwise withdrawal.
		if (an_transacao_valor_cashback != null && an_transacao_valor_cashback.compareTo(0) > 0){
			if (ib_cartao_auc_informacao_domestic_cashback_allowed == null || ib_cartao_auc_informacao_domestic_cashback_allowed.equals(false)){


				ltm_dados.put("0014", VeSNumber.format(an_transacao_valor_cashback, "000000000000", -2));

				if (an_transacao_valor.compareTo(0) > 0){
					ltm_dados.put("0021", VBIPinpadAbecs.TRANSACTION_TYPE.COMPRA_COM_SAQUE.toString());
				} else {
					ltm_dados.put("0021", VBIPinpadAbecs.TRANSACTION_TYPE.SAQUE.toString());
				}
			}
		}

		// TreeMap.put replaces any earlier 0021, so a cancellation overrides the withdrawal types
		// set above.
		if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR.equals(io_transaction_manager.TransactionGet().is_tipo))
			ltm_dados.put("0021", VBIPinpadAbecs.TRANSACTION_TYPE.CANCELAMENTO.toString());

		if (ah_tabela_rid != null){
			ltm_dados.put("000A", VeSUtil.ByteToHexa(ah_tabela_rid));
		}

		ltm_dados.put("0002", an_transacao_cryptograph_mode.format());
		ltm_dados.put("0009", an_transacao_masterkey_dukpt_indice.format());

		if (as_card_command_resp != null){
			// The message is wrapped to the display size without padding. The password-change
			// branch below replaces it.
			ltm_dados.put("001B", displayFormaterComQuebraLinha(as_card_command_resp));
		}

		ltm_dados.put("0002", an_transacao_cryptograph_mode.format());
		ltm_dados.put("0009", an_transacao_masterkey_dukpt_indice.format());

		if (ab_risk_manager){
			// Tag 001A is 20 characters. The limit's unscaled value goes in upper-case hex
			// right-aligned to 8 with '0' fill, then a 2-digit offline percent, then the threshold
			// in the same hex form, then a 2-digit maximum percent. Example: a limit of 100.00 at
			// scale 2 has unscaled value 10000, which is hex "2710", so the field starts
			// "00002710".
			ls_tag_value = VeSString.Align(an_transacao_limite.unscaledValue().toString(16).toUpperCase(), 8, VeSString.ALIGN_RIGHT, "0");
			ls_tag_value += VeSNumber.format(an_transacao_offline_percent, "00");
			ls_tag_value += VeSString.Align(an_transacao_threshold.unscaledValue().toString(16).toUpperCase(), 8, VeSString.ALIGN_RIGHT, "0");
			ls_tag_value += VeSNumber.format(an_transacao_offline_percent_max, "00");

			ltm_dados.put("001A", ls_tag_value);
		}

		// Null tag lists become empty arrays, and these normalised arrays are also what the
		// superclass receives. Tag 0004 is sent only for a non-empty mandatory list, and it holds
		// the optional tags followed by the mandatory ones in hex.
		ah_optional_tag_list = ah_optional_tag_list != null ? ah_optional_tag_list : new byte[0];
		ah_mandatory_tag_list = ah_mandatory_tag_list != null ? ah_mandatory_tag_list : new byte[0];
		if (ah_mandatory_tag_list.length > 0 ){
			ltm_dados.put("0004",VeSUtil.ByteToHexa((byte[]) VeSUtil.ArrayConcatenate(ah_optional_tag_list,ah_mandatory_tag_list)));
		}

		// A password change adds the adjusted capabilities in 0005 and sends the message trimmed
		// instead of wrapped. as_card_command_resp must be non-null for this transaction type.
		if (DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SENHA_TROCAR.equals(io_transaction_manager.TransactionGet().is_tipo)){
			ltm_dados.put("0005", CapabilitiesTrocaSenhaGet());
			ltm_dados.put("001B", as_card_command_resp.trim());
		}

		// Tag 0018 is five characters: limit-check flag, offline flag, PIN flag, then "00". The
		// offline character is "0" only for a card that is not contactless, with offline allowed
		// and the in_transacao_valor field at or below the limit. Example: limit check on, a
		// contactless card and PIN required give "1"+"1"+"1"+"00" = "11100".
		ls_tag_value = ab_transacao_limite_consistir ? "1" : "0";

		if (this.in_cartao_tipo.compareTo(CARTAO_TIPO_EMV_CONTACTLESS) != 0 && ab_transacao_permitir_offline && in_transacao_valor.compareTo(an_transacao_limite) <= 0){
			ls_tag_value += "0";
		} else {
			ls_tag_value += "1";
		}

		if (ab_transacao_senha_verificar || DalbeTorClientUtil.TRANSACAO_TIPO_CARTAO_SENHA_TROCAR.equals(io_transaction_manager.TransactionGet().is_tipo))
			ls_tag_value += "1";
		else {
			ls_tag_value += "0";
		}

		ls_tag_value += "00";
		ltm_dados.put("0018", ls_tag_value);

		sendData = ComandoMontar("GOX", VBIPinpadAbecs.Montar(ltm_dados));

		super.PP_GoOnChip_Internal(an_transacao_valor, an_transacao_valor_cashback, ab_transacao_limite_consistir, ab_transacao_permitir_offline, ab_transacao_senha_verificar, an_transacao_cryptograph_mode, an_transacao_masterkey_dukpt_indice, ah_tabela_rid, ab_risk_manager, an_transacao_limite, an_transacao_offline_percent, an_transacao_threshold, an_transacao_offline_percent_max, as_card_command_resp, ah_mandatory_tag_list, ah_optional_tag_list);
	}

	/**
	 * Returns a terminal-capabilities tag 9F33 with length 03. The middle byte is forced to 60,
	 * and the outer bytes come from the configured value, or "000000" when none matches.
	 */
	private String CapabilitiesTrocaSenhaGet() {
		String terminalCapabilities = "000000";
		DalbeTorConfiguracaoData lo_cfg_data = io_transaction_manager.DatastoreGet().ConfiguracaoDataGet();

		if (!DalbeTorClientUtil.TRANSACAO_REDE_EDENRED.equals(io_transaction_manager.TransactionGet().is_rede)){
			// Only parameter set 0 is searched. The first chip entry whose AID equals the
			// transaction card's AID wins. The lookup is skipped entirely for the network constant
			// tested above.
			for (int ln_chip_index = 0; ln_chip_index < lo_cfg_data.io_cfg_parametro[0].io_valor_loja_rede.io_chip.length; ln_chip_index++){
				if (lo_cfg_data.io_cfg_parametro[0].io_valor_loja_rede.io_chip[ln_chip_index].is_application_identifier.equals(io_transaction_manager.io_datastore.TransacaoGet().TransacaoCartaoGet().is_aid)){
					terminalCapabilities = lo_cfg_data.io_cfg_parametro[0].io_valor_loja_rede.io_chip[ln_chip_index].is_terminal_capabilities;
					break;
				}
			}
		}

		// Example: configured "E0F8C8" keeps "E0" and "C8", giving "9F3303E060C8".
		return "9F3303" + terminalCapabilities.substring(0, 2) + "60" + terminalCapabilities.substring(4, 6);
	}

	@Override
	public final void PP_GenericCmd_Execute(int aid_acquirer_index, String as_acquirer_tabela_pacote_type, byte[] ab_table_data) throws Exception{}

	@Override
	public void PP_GenericCmd(final VeSInteger acquirerIndex, final String as_cmd_id, final byte[] ab_command_data) throws Exception{
	}

	protected final void PP_GoOnChip_BufferDesformatar(byte[] ab_buffer){
		// Parses the GOX reply. Tag 8056 must be present with at least four characters.
		TreeMap<String, String> ltm_dados_resposta = VBIPinpadAbecs.Desmontar(ab_buffer);
		String ls_reposta_gox;

		ls_reposta_gox = ltm_dados_resposta.get("8056");

		// Character 0 is the chip result digit, and character 1 set to '1' asks for a signature.
		// Character 2 is '2' for online PIN and '1' for offline PIN verified. Character 3 set to
		// '1' marks PIN verified on a mobile device. Example: "0120" gives result 0, signature
		// required, online PIN.
		in_transacao_resposta_goonchip = Byte.parseByte(ls_reposta_gox.substring(0, 1));
		ib_transacao_comprovante_assinar = ls_reposta_gox.charAt(1) == '1';
		ib_transacao_senha_online_verificar = ls_reposta_gox.charAt(2) == '2';

		ib_transacao_senha_offline_verificada = ls_reposta_gox.charAt(2) == '1';
		ib_transacao_senha_dispositivo_movel_verificada = ls_reposta_gox.charAt(3) == '1';

		// In a cancellation, chip result 1 is reported as 2.
		if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR.equals(io_transaction_manager.TransactionGet().is_tipo)){
			if (in_transacao_resposta_goonchip == 1)
				in_transacao_resposta_goonchip = 2;
		}

		// For online PIN the 8057 block is kept. In cryptograph modes 2 and 3 the 804C key id is
		// stored at [masterkey index][mode-2], and both are passed to the transaction with
		// DataEncryptSenhaSet. If 8057 is absent, the field keeps its earlier value.
		if (ib_transacao_senha_online_verificar){
			if (ltm_dados_resposta.containsKey("8057"))
				ih_transacao_informacao_criptografada = VeSUtil.HexaToByte(ltm_dados_resposta.get("8057"));

			if (in_transacao_cryptograph_mode.intValue() == 2 || in_transacao_cryptograph_mode.intValue() == 3){
				if (ltm_dados_resposta.containsKey("804C"))
					ih_transacao_chave_criptografica_identificacao[in_transacao_masterkey_dukpt_indice.intValue()][in_transacao_cryptograph_mode.intValue() - 2] = VeSUtil.HexaToByte(ltm_dados_resposta.get("804C"));

				if (ih_transacao_informacao_criptografada != null){
					io_transaction_manager.TransactionGet().DataEncryptSenhaSet(4, ih_transacao_informacao_criptografada, VeSUtil.HexaToByte(ltm_dados_resposta.get("804C")));
				}
			}
		} else {
			// Without online PIN the encrypted block is dropped, so nothing from an earlier step
			// is reused.
			ih_transacao_informacao_criptografada = null;
		}

		if (ltm_dados_resposta.containsKey("8054")){
			ih_transacao_tag_mandatory_optional = VeSUtil.HexaToByte(ltm_dados_resposta.get("8054"));
		} else {
			ih_transacao_tag_mandatory_optional = null;
		}
	}

	@Override
	protected final void PP_FinishChip_Internal(boolean ab_cartao_emissor_nota_parcial, boolean ab_processamento_internet, final String as_transacao_resposta, final byte[] ah_mandatory_tag_list, final byte[] ah_optional_tag_list, final String as_card_command_resp, final VeSInteger an_sec_timeout) throws VeSPinpadCompartilhadoException{
		// Builds the FCX request. Tag 0019 is "0000" when processed online with a response in the
		// OK group, "2000" when not processed online, and "1000" for an online response outside
		// the OK group.
		TreeMap<String, String> ltm_dados = new TreeMap<>();

		if (ab_processamento_internet && DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(as_transacao_resposta))
			ltm_dados.put("0019", "0000");
		else
			if (!ab_processamento_internet)
				ltm_dados.put("0019", "2000");
			else
				ltm_dados.put("0019", "1000");

		if (an_sec_timeout != null)
			ltm_dados.put("000C", String.valueOf(SPE_TIMEOUT_DEFAULT));

		// The response code in 001C goes out in every case except "2000".
		if (!ltm_dados.get("0019").equals("2000"))
			ltm_dados.put("001C", as_transacao_resposta);

		// The optional tags go as the raw text of TagConsistir's bytes, while the mandatory tags
		// go as hex of those bytes.
		if (ah_optional_tag_list != null)
			ltm_dados.put("0004", new String(TagConsistir(ah_optional_tag_list, "Tags Final")));

		if (ah_mandatory_tag_list != null)
			ltm_dados.put("0005", VeSUtil.ByteToHexa(TagConsistir(ah_mandatory_tag_list, "Tags Mandatory & Optional")));

		sendData = ComandoMontar("FCX", VBIPinpadAbecs.Montar(ltm_dados));

		super.PP_FinishChip_Internal(ab_cartao_emissor_nota_parcial, ab_processamento_internet, as_transacao_resposta, ah_mandatory_tag_list, ah_optional_tag_list, as_card_command_resp, an_sec_timeout);
	}

	protected final void PP_FinishChip_BufferDesformatar(byte[] ab_buffer){
		// Parses the FCX reply. Tag 8058 must be present, and its first digit is the chip's final
		// result.
		TreeMap<String, String> dadosRecebidos = VBIPinpadAbecs.Desmontar(ab_buffer);
		DalbeTorTransacao dalbeTorTransacao = io_transaction_manager.TransactionGet();
		boolean isPagamentoAprovadoPelaAdquirente = DalbeTorClientUtil.TRANSACAO_RESPOSTA_OK_GRUPO.contains(dalbeTorTransacao.is_resposta);

		in_transacao_resposta_finishchip = Byte.parseByte(dadosRecebidos.get("8058").substring(0, 1));

		// The acquirer's verdict overrides the card. Result 1 becomes 2 when the transaction
		// response is outside the OK group. In a cancellation, 2 then becomes 0. Example:
		// cancellation, declined response, chip says 1, which becomes 2 and then 0.
		if(!isPagamentoAprovadoPelaAdquirente && in_transacao_resposta_finishchip == 1) in_transacao_resposta_finishchip = 2;
		if(DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR.equals(io_transaction_manager.TransactionGet().is_tipo) && in_transacao_resposta_finishchip == 2) in_transacao_resposta_finishchip = 0;

		// Issuer script results and tag data are reset to null when absent, so values from a
		// previous card do not carry over.
		if (dadosRecebidos.containsKey("8059"))
			ih_transacao_issuer_script_results = VeSUtil.HexaToByte(dadosRecebidos.get("8059"));
		else
			ih_transacao_issuer_script_results = null;

		if (dadosRecebidos.containsKey("8054"))
			ih_transacao_tag_mandatory_optional = VeSUtil.HexaToByte(dadosRecebidos.get("8054"));
		else
			ih_transacao_tag_mandatory_optional = null;
	}

	@Override
	protected final void KeymapLoad(){
		KeymapLoadAbecs();
	}

	@Override
	protected final void PP_GetCard_Internal(final String operatorMessage, final VeSDecimal an_transacao_valor, VeSInteger an_cartao_aplicacao_tipo, final VeSInteger an_cartao_rede_adquirente, final String[] aa_cartao_aid_list) throws VeSPinpadCompartilhadoException{
		// When the current table version differs from slot 1 of Map_Table_Version, the tables are
		// reloaded and the timestamps re-read before the card read.
		if (!getTabelaVersaoAtual().equals(getTabelaVersaoAtualAbecs())){
			tabelasCarregar();
			TimeStampGetInternal();
		}

		TreeMap<String, String> ltm_dados = new TreeMap<>();
		VBIDatetime         ldt_agora = new VBIDatetime();

		// The caller's application type is replaced by the pre-selected one.
		an_cartao_aplicacao_tipo = TipoAplicacaoPreSelecionar();

		// Date and time come from the host clock, as yyMMdd and HHmmss.
		ltm_dados.put("0015", ldt_agora.toString("yyMMdd"));
		ltm_dados.put("0016", ldt_agora.toString("HHmmss"));

		// Optional tags are added only when meaningful: a non-zero acquirer, an application type
		// other than 99, an AID list when routing is off, and a non-zero amount.
		if (an_cartao_rede_adquirente != null && an_cartao_rede_adquirente.intValue() != 0)
			ltm_dados.put("0010", an_cartao_rede_adquirente.format());
		if (an_cartao_aplicacao_tipo != null && an_cartao_aplicacao_tipo.compareTo(99) != 0)
			ltm_dados.put("0011", an_cartao_aplicacao_tipo.format());
		if (aa_cartao_aid_list != null && !roteamentoHabilitado)
			ltm_dados.put("0012", VeSUtil.ArrayToString(aa_cartao_aid_list, ""));
		if (an_transacao_valor != null && an_transacao_valor.compareTo(0) != 0)
			ltm_dados.put("0013", VeSNumber.format(an_transacao_valor, "000000000000", -2));
		// Withdrawal comes from the in_transacao_valor_saque field. The transaction type depends
		// on the in_transacao_valor field, not on the amount argument.
		if (in_transacao_valor_saque != null && in_transacao_valor_saque.compareTo(0) > 0) {
			ltm_dados.put("0014", VeSNumber.format(in_transacao_valor_saque == null ? VeSDecimal.ZERO : in_transacao_valor_saque, "000000000000", -2));

			if (in_transacao_valor != null && in_transacao_valor.compareTo(0) > 0) {
				ltm_dados.put("0021", VBIPinpadAbecs.TRANSACTION_TYPE.COMPRA_COM_SAQUE.toString());
			} else {
				ltm_dados.put("0021", VBIPinpadAbecs.TRANSACTION_TYPE.SAQUE.toString());
			}
		}

		if (DalbeTorClientUtil.TRANSACAO_TIPO_ADMINISTRACAO_CANCELAR.equals(io_transaction_manager.TransactionGet().is_tipo))
			ltm_dados.put("0021", VBIPinpadAbecs.TRANSACTION_TYPE.CANCELAMENTO.toString());

		// Contactless mode in tag 0017 is sent only with contactless hardware. Situation 9 selects
		// "01000". Otherwise a positive amount selects "10000" and a zero or missing amount
		// selects "11000".
		if (ib_pinpad_hardware_contactless){
			if (9 != in_cartao_contactless_situacao){
				if (an_transacao_valor != null && an_transacao_valor.compareTo(0) > 0){
					ltm_dados.put("0017", "10000");
				} else {
					ltm_dados.put("0017", "11000");
				}
			} else {
				ltm_dados.put("0017", "01000");
			}
		}

		ltm_dados.put("000C", String.valueOf(SPE_TIMEOUT_DEFAULT));

		sendData = ComandoMontar("GCX", VBIPinpadAbecs.Montar(ltm_dados));

		super.PP_GetCard_Internal(operatorMessage, an_transacao_valor, an_cartao_aplicacao_tipo, an_cartao_rede_adquirente, aa_cartao_aid_list);
	}

	@Override
	protected final void Trilha1Desmontar() throws DalbeTorCartaoException{
		int     ln_cartao_numero_comprimento = 0;
		int     ln_caractere_posicao = 0;
		int     ln_caractere_posicao_tmp;

		// When the helper cannot place the PAN, the text between the first character and the first
		// '^' must equal is_cartao_numero, otherwise read error 3 is raised. Example:
		// "B4111111111111111^..." gives "4111111111111111".
		ln_caractere_posicao = PosicaoAposNumeroCartaoVerificar(is_cartao_trilha1, is_cartao_numero);
		if (ln_caractere_posicao == -1){
			ln_caractere_posicao_tmp = is_cartao_trilha1.indexOf("^");
			String ls_cartao_numero_trilha1 = ln_caractere_posicao_tmp == -1 ? null : is_cartao_trilha1.substring(1, ln_caractere_posicao_tmp);
			if (ls_cartao_numero_trilha1 == null || !ls_cartao_numero_trilha1.equals(is_cartao_numero))
				throw new DalbeTorCartaoException("ERRO DE LEITURA TARJA", 3);
			ln_caractere_posicao = ln_caractere_posicao_tmp;
		}


		// The character right after the PAN must be the '^' separator.
		if (is_cartao_trilha1.charAt(ln_caractere_posicao) != '^')
			throw new DalbeTorCartaoException(io_transaction_manager.DatastoreGet().RedeMensagemEspecificaGet(MESSAGE_INVALID_TRAIL, false), 2);

		ln_caractere_posicao++;

		ln_cartao_numero_comprimento = is_cartao_numero.length();
		// The PAN must be 11 to 19 characters long.
		if (ln_cartao_numero_comprimento < 11 || ln_cartao_numero_comprimento > 19)
			throw new DalbeTorCartaoException(DalbeTorMessageOld.MessageGet(50).toString());

		ln_caractere_posicao_tmp = is_cartao_trilha1.indexOf('^', ln_caractere_posicao);
		if (ln_caractere_posicao_tmp > -1){
			// The name between the two separators is taken only for magnetic, simulated-magnetic
			// contactless and EMV contactless types. Names shorter than 2 characters are rejected.
			if (Objects.equals(in_cartao_tipo, CARTAO_TIPO_MAGNETIC) ||
					Objects.equals(in_cartao_tipo, CARTAO_TIPO_CHIP_CONTACTLESS_MAGNETIC_SIMULATOR) ||
					Objects.equals(in_cartao_tipo, CARTAO_TIPO_EMV_CONTACTLESS)){
				is_cartao_nome = is_cartao_trilha1.substring(ln_caractere_posicao, ln_caractere_posicao_tmp);
				if (is_cartao_nome.length() < 2)
					throw new DalbeTorCartaoException(io_transaction_manager.DatastoreGet().RedeMensagemEspecificaGet(DalbeTorMessageOld.MessageGet(44), false), 1);

				is_cartao_nome = VeSUtil.converterUTF8(is_cartao_nome.getBytes());
			}
			ln_caractere_posicao = ln_caractere_posicao_tmp + 1;

			BINProcessar();

			// Four characters after the second '^' are read as yyMM and prefixed with "20".
			// Example: "2512" becomes "202512" as yyyyMM. Unparsable text falls back to the
			// current date plus VBIPeriod(0,0,1,0,0,0,0).
			id_cartao_validade = VBIDatetime.Datetime(is_cartao_trilha1.substring(ln_caractere_posicao, ln_caractere_posicao + 4).trim(), "yyMM") ? new VBIDatetime("20" + is_cartao_trilha1.substring(ln_caractere_posicao, ln_caractere_posicao + 4).trim(), "yyyyMM") : new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
			ln_caractere_posicao += 4;

			// The service code is normally the 3 characters after the expiry. For the special
			// track standard named on this line, a trimmed remainder of 9 or fewer characters uses
			// the fixed code "101" instead.
			ln_caractere_posicao_tmp = Objects.equals(is_cartao_trilha_padrao, "Amex") ? is_cartao_trilha1.substring(ln_caractere_posicao).trim().length() <= 9 ? 99 : 3 : 3;

			final String ls_service_code = Objects.equals(is_cartao_trilha_padrao, "Amex") ? is_cartao_trilha1.substring(ln_caractere_posicao).trim().length() <= 9 ? "101" : is_cartao_trilha1.substring(ln_caractere_posicao, ln_caractere_posicao + ln_caractere_posicao_tmp) : is_cartao_trilha1.substring(ln_caractere_posicao, ln_caractere_posicao + ln_caractere_posicao_tmp);
			ServiceCodeDesmontar(ls_service_code);
		} else {
			// A track 1 without a second '^' is rejected.
			throw new DalbeTorCartaoException(DalbeTorMessageOld.MessageGet(44).toString());
		}
	} // Trilha1Desmontar

	@Override
	protected void Trilha2Desmontar() throws DalbeTorCartaoException{
		int ln_cartao_numero_comprimento = 0;
		int ln_caractere_posicao = 0;
		String ls_service_code;

		// Track 2 longer than 37 characters is rejected before any parsing.
		if (is_cartao_trilha2 != null && is_cartao_trilha2.length() > 37) {
			throw new DalbeTorCartaoException(io_transaction_manager.DatastoreGet().RedeMensagemEspecificaGet(MESSAGE_INVALID_TRAIL, false));
		}

		BINProcessar();

		if (is_cartao_trilha2 == null && !Objects.equals(is_cartao_trilha_padrao, "Amex")){
			if (Objects.equals(is_cartao_trilha_padrao, "Extracard")){
				is_cartao_numero = is_cartao_trilha2.substring(is_cartao_trilha2.length() - 15);
				id_cartao_validade = new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
			} else if (Objects.equals(is_cartao_trilha_padrao, "Verdecard") && is_cartao_trilha2.length() == 22){
				is_cartao_numero = is_cartao_trilha2.substring(0, 16);
				id_cartao_validade = new VBIDatetime(is_cartao_trilha2.substring(16, 22), "MMyyyy");
			} else if (Objects.equals(is_cartao_trilha_padrao, "Sorocred") && is_cartao_trilha2.length() == 16){
				id_cartao_validade = new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
			} else if (Objects.equals(is_cartao_trilha_padrao, "Goodcard") && is_cartao_trilha2.length() == 18){
				id_cartao_validade = new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
			} else if (Objects.equals(is_cartao_trilha_padrao, "Convcard") && (is_cartao_trilha2.length() == 13 || is_cartao_trilha2.length() == 19)){
				id_cartao_validade = new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
				if (is_cartao_trilha2.length() == 19 && is_cartao_trilha2.charAt(6) == '1')
					in_cartao_status_pedir_senha = PIN_COLLECT_MANDATORY;
			} else if (Objects.equals(is_cartao_trilha_padrao, "Simcred")){
				id_cartao_validade = new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
				is_cartao_numero = is_cartao_numero.length() > 19 ? is_cartao_numero.substring(0, 19 - 3) : is_cartao_numero;
			} else if ((Objects.equals(is_cartao_trilha_padrao, "Valeconcard") || Objects.equals(is_cartao_trilha_padrao, "19 Digitos")) && is_cartao_trilha2.length() == 19){
				id_cartao_validade = new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
				is_cartao_numero = is_cartao_trilha2;
			} else if (is_cartao_trilha2 == null || is_cartao_trilha2.indexOf('=') >= 0 || is_cartao_trilha2.length() <= 11 || is_cartao_trilha2.length() >= 19){
				if (is_cartao_trilha2 == null || is_cartao_trilha2.indexOf("=") <= -1 || is_cartao_trilha2.substring(is_cartao_trilha2.indexOf("="), is_cartao_trilha2.trim().length()).length() > 9)
					throw new DalbeTorCartaoException(io_transaction_manager.DatastoreGet().RedeMensagemEspecificaGet(MESSAGE_INVALID_TRAIL, false));

				io_transaction_manager.TransactionGet().TransacaoCartaoGet().ih_cartao_trilha2 = is_cartao_trilha2.trim().getBytes();
			} else {
				id_cartao_validade = new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
			}
		} else {
			// When the PAN cannot be located inside track 2, reading stops with an error.
			ln_cartao_numero_comprimento = is_cartao_numero.length();

			// Verificação da Trilha 2
			ln_caractere_posicao = PosicaoAposNumeroCartaoVerificar(is_cartao_trilha2, is_cartao_numero);
			if (ln_caractere_posicao == -1){
				LOGGER.debug("Número do cartão não encontrado na trilha 2");
				throw new DalbeTorCartaoException("Número do cartão não encontrado na trilha 2");
			}

			// Some named track standards are special-cased here. They truncate the PAN to a fixed
			// length and use a placeholder expiry, or one embedded at fixed offsets, as in the
			// 28-character form that reads ddMMyyyy from characters 16 to 24.
			if (Objects.equals(is_cartao_trilha_padrao, "Plenocard")){
				id_cartao_validade = new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
				is_cartao_numero = is_cartao_numero.length() > 19 ? is_cartao_numero.substring(0, 19 - 3) : is_cartao_numero;
			} else if (Objects.equals(is_cartao_trilha_padrao, "Valecard") && (is_cartao_trilha2.indexOf("=") > 19 || is_cartao_trilha2.indexOf("d") > 19)){
				is_cartao_numero = is_cartao_numero.substring(0, 19);
				id_cartao_validade = new VBIDatetime();
			} else if (Objects.equals(is_cartao_trilha_padrao, "Verdecard") && is_cartao_trilha2.length() == 28){
				is_cartao_numero = is_cartao_numero.substring(0, 16);
				id_cartao_validade = new VBIDatetime(is_cartao_trilha2.substring(16, 24), "ddMMyyyy");
			} else if (Objects.equals(is_cartao_trilha_padrao, "Goodcard") && is_cartao_trilha2.length() == 26){
				is_cartao_numero = is_cartao_numero.substring(0, 19);
				id_cartao_validade = new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
			} else {

				if (ln_cartao_numero_comprimento < 11 || ln_cartao_numero_comprimento > 19)
					throw new DalbeTorCartaoException(DalbeTorMessageOld.MessageGet(50).toString());

				// The default layout needs '=' right after the PAN and no "==" anywhere in the
				// track.
				if (is_cartao_trilha2.charAt(ln_caractere_posicao) != '=' || is_cartao_trilha2.contains("==")) {
					throw new DalbeTorCartaoException(io_transaction_manager.DatastoreGet().RedeMensagemEspecificaGet(MESSAGE_INVALID_TRAIL, false));
				}

				ln_caractere_posicao++;

				// Expiry uses the same yyMM rule as track 1. Example:
				// "4111111111111111=25121010000" reads "2512", and the remaining "1010000" is 7
				// characters.
				id_cartao_validade = VBIDatetime.Datetime(is_cartao_trilha2.substring(ln_caractere_posicao, ln_caractere_posicao + 4).trim(), "yyMM") ? new VBIDatetime("20" + is_cartao_trilha2.substring(ln_caractere_posicao, ln_caractere_posicao + 4).trim(), "yyyyMM") : new VBIDatetime().Add(new VBIPeriod(0, 0, 1, 0, 0, 0, 0));
				ln_caractere_posicao += 4;

				// With a remainder of 9 or fewer trimmed characters, and outside the special
				// standard, the next 3 characters are the service code ("101" in the example).
				// Otherwise "101" is used.
				if (!Objects.equals(is_cartao_trilha_padrao, "Amex") && is_cartao_trilha2.substring(ln_caractere_posicao).trim().length() <= 9)
					ls_service_code = is_cartao_trilha2.substring(ln_caractere_posicao, ln_caractere_posicao + 3);
				else
					ls_service_code = "101";
				ServiceCodeDesmontar(ls_service_code);
			}
		}
	}// Trilha2Desmontar

	@Override
	protected void InformacoesProdutoAutoMontar() {
		String ls_tag_df70;
		DalbeTorConfiguracaoData lo_cfg_data = io_transaction_manager.DatastoreGet().ConfiguracaoDataGet();
		int[] rd = io_transaction_manager.DatastoreGet().RedeIndexGet();
		int idx;

		for (int iRd = 0; iRd < rd.length; iRd++) {
			DalbeTorValorLojaRedeConfiguracao.Produto.ProdutoServico[] produtoServico = lo_cfg_data.io_cfg_parametro[rd[iRd]].io_valor_loja_rede.io_produto.io_produto_servico;

			if(produtoServico != null) {
				for (int i = 0; i < produtoServico.length; i++) {
					// Only the first product-service of type 1 with additional information is
					// used. Each description is stored with the flag at the same index, so the
					// flag array must be at least as long as the list.
					if (produtoServico[i].io_informacao_adicional != null && produtoServico[i].in_tipo_produto_servico.compareTo(1L) == 0) {

						ls_tag_df70 = io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_tag_chip;
						boolean[] isTagValor = DF70TagDesmontar(new VeSInteger(1L), ls_tag_df70.getBytes());

						for (idx = 0; idx < produtoServico[i].io_informacao_adicional.length; idx++) {
							io_transaction_manager.InformacoesAdicionaisSet(produtoServico[i].io_informacao_adicional[idx].is_descricao_informacao, isTagValor[idx]);
						} // for inf
						break; //acha só 1 dessa
					}
				} // for inf
			}

			if (lo_cfg_data.io_cfg_parametro[rd[iRd]].io_valor_loja_rede.io_produto.io_mensagem_informativa != null && lo_cfg_data.io_cfg_parametro[rd[iRd]].io_valor_loja_rede.io_produto.io_mensagem_informativa.length > 0) {
				DalbeTorValorLojaRedeConfiguracao.Produto.MensagemInformativa[] au_produto_mensagem_informativa = lo_cfg_data.io_cfg_parametro[rd[iRd]].io_valor_loja_rede.io_produto.io_mensagem_informativa;

				ls_tag_df70 = io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_tag_chip;
				boolean[] tagDF70 = DF70TagDesmontar(new VeSInteger(2L), ls_tag_df70.getBytes());

				// A message is shown only when its DF70 flag is set and it is marked for terminal
				// display.
				for (idx = 0; idx < au_produto_mensagem_informativa.length; idx++) {
					if (tagDF70[idx] && au_produto_mensagem_informativa[idx].ib_display_terminal)
						io_arl_mensagem_informativa.add(au_produto_mensagem_informativa[idx].is_mensagem);
				} // for
			} // if

			// Sub-produtos indicados na Tag DF70

			if(produtoServico != null && produtoServico.length > 0) {
				ls_tag_df70 = io_transaction_manager.TransactionGet().TransacaoCartaoGet().is_tag_chip;
				ArrayList<Object> lal_mensagem = null;
				boolean[] tagDF70 = null;
				int idxSubProduto;

				for (int i = 0; i < produtoServico.length; i++) {
					// Every type-0 product with sub-products collects the sub-products whose flags
					// are set. It is stored under the product's toString only when at least one is
					// set.
					if(produtoServico[i].in_tipo_produto_servico.compareTo(0L) == 0 && produtoServico[i].io_sub_produto != null) {
						tagDF70 = DF70TagDesmontar(new VeSInteger(3L), ls_tag_df70.getBytes()); // Flags dos sub-produtos presentes na Tag DF70
						lal_mensagem = new ArrayList<>();

						for (idxSubProduto = 0; idxSubProduto < produtoServico[i].io_sub_produto.length; idxSubProduto++) {
							if (tagDF70[idxSubProduto]) lal_mensagem.add(produtoServico[i].io_sub_produto[idxSubProduto]); //Salva os produtos dentro da Tag DF70
						} // for det

						if (!lal_mensagem.isEmpty())
							io_transaction_manager.ProdutosSet(produtoServico[i].toString(), lal_mensagem);
					}
				} // END for
			}
		}
	} // END InformacoesProdutoAutoMontar

	protected final void PP_GetCard_BufferDesformatar(byte[] ab_buffer) throws VeSPinpadCompartilhadoException{
		// Parses the GCX reply into card type, acquirer and application selection, PAN, tracks and
		// expiry. It then pulls the EMV tags for chip cards, fetches clear tracks with GTK, and
		// validates the result.
		TreeMap<String, String> ltm_dados = VBIPinpadAbecs.Desmontar(ab_buffer);

		if (!ltm_dados.isEmpty()){
			if (ltm_dados.containsKey("8060"))
				in_tipo_dispositivo = new VeSInteger(ltm_dados.get("8060"));
			else
				in_tipo_dispositivo = new VeSInteger(TIPO_DISPOSITIVO_CARTAO);

			try{
				// A non-numeric or out-of-range 804F is reported as an invalid card type. Any
				// other exception is wrapped as is.
				if (ltm_dados.containsKey("804F")) this.in_cartao_tipo = CARTAO_TIPO_GRUPO[Integer.parseInt(ltm_dados.get("804F"))];
			}catch(Exception ex){
				if (!(ex instanceof ArrayIndexOutOfBoundsException) && !(ex instanceof NumberFormatException))
					throw new VeSPinpadCompartilhadoException(ex);
				throw new VeSPinpadCompartilhadoException("Tipo de cartão (" + ltm_dados.get("804F") + ") inválido");
			}

			// Because && binds tighter than ||, the upper bound of 4 is checked against the
			// current field even when 8050 is absent.
			if (ltm_dados.containsKey("8050") && (in_cartao_tarja_leitura_situacao = Integer.parseInt(ltm_dados.get("8050"))) < 0 || in_cartao_tarja_leitura_situacao > 4)
				throw new VeSPinpadCompartilhadoException("Situação da última leitura de cartão com Tarja (" + in_cartao_tarja_leitura_situacao + ") inválida");


			if (ltm_dados.containsKey("8051")){
				// Tag 8051 is read in six-character groups. Groups whose acquirer is "00" are
				// skipped, and sorting puts the lowest acquirer, then AID index, first. Example:
				// "020103010205" keeps "020103" and "010205", and "010205" selects acquirer 01,
				// AID index 02 and application type 05. At least one group must survive for
				// get(0).
				String[] aidTabInfo = VeSString.Split(ltm_dados.get("8051"), 6);
				for(String indexAid:aidTabInfo){
					String indiceLeituraAid[] = VeSString.Split(indexAid, 2);

					if (!indiceLeituraAid[0].equals("00"))
					{
						LOGGER.info("Leitura: rede:{}, indice AID:{}, aplicacao:{}", indiceLeituraAid[0], indiceLeituraAid[1], indiceLeituraAid[2]);
						mapLeitura.add(indiceLeituraAid[0] + indiceLeituraAid[1] + indiceLeituraAid[2]);
					}
				}

				Collections.sort(mapLeitura);

				String[] indiceLeituraAid = VeSString.Split(mapLeitura.get(0), 2);

				final String ls_cartao_rede_adquirente = indiceLeituraAid[0];
				final String ls_cartao_aid = indiceLeituraAid[1];
				final String ls_cartao_aplicacao_tipo = indiceLeituraAid[2];

				in_cartao_rede_adquirente = new VeSInteger(ls_cartao_rede_adquirente);
				in_cartao_registro_indice = DalbeTorClientUtil.AidAbecsStrToIntGet(ls_cartao_aid);
				in_cartao_aplicacao_tipo = Integer.parseInt(ls_cartao_aplicacao_tipo);

				// Application types 0 to 7 and 99 are accepted. Any other value aborts the read.
				switch (in_cartao_aplicacao_tipo){
					case 0:  //Desconhecida
					case 1   /*CARTAO_MEMORIA*/:
					case 2   /*CARTAO_GERENCIADO*/:
					case 3   /*CARTAO_EVENTO*/:
					case 4   /*CARTAO_DEBITO*/:
					case 5   /*CARTAO_CREDITO*/:
					case 6   /*CARTAO_PREPAGO*/:
					case 7   /*CARTAO_POS_PAGO*/:
					case 99  /*OUTROS*/:
						break;
					default:
						throw new VeSPinpadCompartilhadoException("Tipo de aplicação selecionada (" + in_cartao_aplicacao_tipo + ") inválida.");
				}
			}

			if (ltm_dados.containsKey("8053"))
				in_pan_sequence_number = new VeSInteger(ltm_dados.get("8053"));
			else
				in_pan_sequence_number = null;

			if (ltm_dados.containsKey("8052"))
				is_cartao_numero = ltm_dados.get("8052");

			if (ltm_dados.containsKey("8041"))
				is_cartao_trilha1 = ltm_dados.get("8041");

			if (ltm_dados.containsKey("8042"))
				is_cartao_trilha2 = ltm_dados.get("8042");

			if (ltm_dados.containsKey("8043"))
				is_cartao_trilha3 = ltm_dados.get("8043");

			// A reply with none of the three tracks is treated as a read error.
			if (!ltm_dados.containsKey("8041") && !ltm_dados.containsKey("8042") && !ltm_dados.containsKey("8043"))
				throw new VeSPinpadCompartilhadoException("ERRO DE LEITURA\n\nTente novamente.");

			// Without tag 8052 the PAN comes from the tracks. Track 2 is applied last, so it wins
			// when both carry one.
			if (is_cartao_numero == null){
				if (is_cartao_trilha1 != null && is_cartao_trilha1.contains("^"))
					is_cartao_numero = is_cartao_trilha1.substring(1, is_cartao_trilha1.indexOf("^"));
				if (is_cartao_trilha2 != null && is_cartao_trilha2.contains("="))
					is_cartao_numero = is_cartao_trilha2.substring(0, is_cartao_trilha2.indexOf("="));
			}

			if (ltm_dados.containsKey("805B"))
				is_cartao_aplicacao_titulo = ltm_dados.get("805B");

			if (ltm_dados.containsKey("8055"))
				is_cartao_nome = VeSUtil.converterUTF8(ltm_dados.get("8055").getBytes());

			if (ltm_dados.containsKey("805C"))
				in_cartao_country_issuer = new VeSInteger(ltm_dados.get("805C"));
			else
				in_cartao_country_issuer = VeSInteger.ZERO;

			if (ltm_dados.containsKey("805D"))
				id_cartao_validade = id_cartao_aplicacao_expiracao_data = new VBIDatetime(ltm_dados.get("805D"),"yyMMdd");

			if (ltm_dados.containsKey("8054"))
				LOGGER.debug("VBIPinpad.PP_GetCard_BufferDesformatar(): " + ltm_dados.get("8054"));
		}

		// Cartão magnético sem nenhuma trilha lida
		if (in_cartao_tipo != null && this.in_cartao_tipo.compareTo(CARTAO_TIPO_MAGNETIC) == 0 && is_cartao_trilha1 == null && is_cartao_trilha2 == null)
			throw new VeSPinpadCompartilhadoException(io_transaction_manager.DatastoreGet().RedeMensagemEspecificaGet(MESSAGE_PP_GETCARD_ERROR, false));

		//Verifica se o cartão é de CHIP
		if (CARTAO_TIPO_EMV.compareTo(this.in_cartao_tipo) == 0 || CARTAO_TIPO_EMV_CONTACTLESS.compareTo(this.in_cartao_tipo) == 0 || CARTAO_TIPO_CHIP_CONTACTLESS_MAGNETIC_SIMULATOR.compareTo(this.in_cartao_tipo) == 0){
			final List<String> lal_its_tag_ctx = new ArrayList<>();

			lal_its_tag_ctx.add("5F30");
			lal_its_tag_ctx.add("9F06");
			lal_its_tag_ctx.add("9F07");
			lal_its_tag_ctx.add("9F11");
			lal_its_tag_ctx.add("9F12");
			lal_its_tag_ctx.add("4F");
			lal_its_tag_ctx.add("84");
			lal_its_tag_ctx.add("5F20");
			lal_its_tag_ctx.add("50");
			lal_its_tag_ctx.add("DF70");

			// GED asks for the listed EMV tags. Its 8054 reply lands in
			// ih_transacao_informacao_criptografada as hex text, which is decoded here as TLV.
			PP_GetCardData(VeSUtil.ArrayToString(lal_its_tag_ctx.toArray(), ""));

			if (ih_transacao_informacao_criptografada != null){
				DalbeTorTransacao.TransacaoCartao ctx = io_transaction_manager.TransactionGet().TransacaoCartaoGet();

				final Map<String, String> dadosTag = VBIEmv.TagUnformat(VeSUtil.HexaToByte(new String(ih_transacao_informacao_criptografada)));

				in_cartao_service_code = dadosTag.containsKey("5F30") ? new VeSInteger(dadosTag.get("5F30")) : null;

				if(dadosTag.containsKey("DF70")) {
					LOGGER.debug("Tag (DF70) encontrada (" + dadosTag.get("DF70") + ")");
					ctx.is_tag_chip = dadosTag.get("DF70");

					// Product data is built only after is_tag_chip holds the DF70 value that
					// InformacoesProdutoAutoMontar reads.
					InformacoesProdutoAutoMontar();
				} // If

				if (dadosTag.containsKey("9F06"))
					ctx.is_aid = dadosTag.containsKey("9F06") ? dadosTag.get("9F06") : dadosTag.get("84");

				if (dadosTag.containsKey("5F20"))
					ctx.is_nome = dadosTag.get("5F20");

				if (dadosTag.containsKey("50"))
					ctx.is_cartao_aplicacao_titulo = dadosTag.get("50");

				if (dadosTag.containsKey("9F07")) {
					ib_cartao_auc_informacao_domestic_cashback_allowed = io_transaction_manager.DatastoreGet().TransacaoDebitoEspecialHabilitar(is_cartao_numero, in_cartao_rede_adquirente, dadosTag.get("9F07"));
				}

				// The field is cleared because it is shared with the online PIN block parsed after
				// GOX.
				ih_transacao_informacao_criptografada = null;
			}
		} //end EMV


		// Fetches the tracks again in clear mode, with no masterkey.
		PP_GetTrack(null);

		if (in_pan_sequence_number != null && (in_pan_sequence_number.intValue() < 0 || in_pan_sequence_number.intValue() > 99))
			throw new VeSPinpadCompartilhadoException("Número de sequencia da aplicação (" + in_pan_sequence_number + ") inválido");

		if (is_cartao_aplicacao_titulo != null && is_cartao_aplicacao_titulo.isEmpty())
			is_cartao_aplicacao_titulo = null;

		if (is_cartao_numero != null && (is_cartao_numero.length() < 11 || is_cartao_numero.length() > 19))
			throw new VeSPinpadCompartilhadoException("Tamanho do número principal do cartão (" + is_cartao_numero + ") inválido");

		// A 13-digit PAN that equals a 13-character track 2 and passes the GTIN check digit on its
		// first 12 digits gets the "639321" prefix. The same rule applies below when the PAN comes
		// from track 2.
		if(is_cartao_numero != null && is_cartao_numero.length() == 13) {
			if(is_cartao_trilha2 != null && is_cartao_trilha2.length() == 13 && VeSUtil.DigitoGtinCalcular(is_cartao_numero.substring(0, 12)).equals(is_cartao_numero.substring(12))) {
				is_cartao_numero = "639321" + is_cartao_numero;
			}
		}

		if (is_cartao_numero == null){
			if (is_cartao_trilha2 != null){
				int ln_caractere_posicao_tmp;

				ln_caractere_posicao_tmp = is_cartao_trilha2.indexOf("=");
				is_cartao_numero = ln_caractere_posicao_tmp == -1 ? is_cartao_trilha2.length() == 13 && VeSUtil.DigitoGtinCalcular(is_cartao_trilha2.substring(0, 12)).equals(is_cartao_trilha2.substring(12)) ? "639321" + is_cartao_trilha2 : is_cartao_trilha2 : is_cartao_trilha2.substring(0, ln_caractere_posicao_tmp);
			}

			if (is_cartao_numero == null && is_cartao_trilha1 != null){
				int ln_caractere_posicao_tmp = is_cartao_trilha1.indexOf("^");
				is_cartao_numero = ln_caractere_posicao_tmp == -1 ? null : is_cartao_trilha1.substring(1, ln_caractere_posicao_tmp);
			}
		}

		// Remove qualquer caractere que não é número do número do cartão, quando ele é consistente com as trilhas.
		if (is_cartao_numero != null && (is_cartao_trilha1 == null || !is_cartao_trilha1.contains(is_cartao_numero.substring(0, 6)) || is_cartao_trilha1.contains(is_cartao_numero)) && (is_cartao_trilha2 == null || is_cartao_trilha2.contains(is_cartao_numero))) is_cartao_numero = is_cartao_numero.replaceAll("[^0-9]", "");
	}// END PP_GetCard_BufferDesformatar

	protected final void PP_GetChekEvent_Internal(final String visor_message, final String as_pinpad_mensagem, final VeSInteger an_pp_number_of_char, final VeSInteger an_tarja, final VeSInteger an_chip, final VeSInteger an_sem_contato) throws VeSPinpadCompartilhadoException{
		TreeMap<String, String> ltm_dados = new TreeMap<>();
		byte[] lh_dados_resposta;

		// Tag 0006 concatenates the character count, the magnetic, chip and contactless flags, and
		// "00", each value appended through its toString.
		ltm_dados.put("0006", new StringBuilder().append(an_pp_number_of_char).append(an_tarja).append(an_chip).append(an_sem_contato).append("00").toString());

		// The host message goes to the progress callback, and the pinpad message is displayed
		// before CEX is sent.
		if (visor_message != null)
			io_wnd_progress.onProgressMessage(visor_message);
		if (as_pinpad_mensagem != null)
			PP_DisplayEx(DisplayFormatarEx(as_pinpad_mensagem));

		ltm_dados.put("000C", String.valueOf(SPE_TIMEOUT_DEFAULT));

		lh_dados_resposta = SendReceive(ComandoMontar("CEX", VBIPinpadAbecs.Montar(ltm_dados)), true);

		// The reply is parsed only when io_rc is set, and a stored exception is thrown instead of
		// parsing.
		if (io_rc != null){
			if (io_rc.io_exception != null)
				throw io_rc.io_exception;

			PP_ChekEvent_BufferDesformatar(lh_dados_resposta);
		}
	}

	@Override
	protected final void PP_ChekEvent_BufferDesformatar(final byte[] ab_buffer) throws VeSPinpadCompartilhadoException{
		int     ln_num_event = 0;
		TreeMap<String, String> dados;

		dados = VBIPinpadAbecs.Desmontar(ab_buffer);
		// Tag 8040 holds the event number, and a missing tag fails the conversion.
		ln_num_event = new VeSInteger(dados.get("8040")).intValue();
		switch (ln_num_event){
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 13:
				// These events map directly to entries of io_return_code, which must have at least
				// 14 entries.
				io_rc = io_return_code[ln_num_event];
				break;
			case 90:
				LOGGER.debug("VeSPinpadCompartilhado->PP_ChekEvent_BufferDesformatar: TARJA foi detectado.");

				this.in_cartao_tipo = CARTAO_TIPO_MAGNETIC;
				// A magnetic event with no track tags records read situation 1 and asks for a
				// retry.
				if (!dados.containsKey("8041") && !dados.containsKey("8042") && !dados.containsKey("8043")){
					in_cartao_tarja_leitura_situacao = 1;
					throw new VeSPinpadCompartilhadoMagneticCardDataErrorException("ERRO DE LEITURA TENTE NOVAMENTE\n\nErro de leitura do cartão magnético");
				}
				in_cartao_tarja_leitura_situacao = 0;

				is_cartao_trilha1 = dados.get("8041");
				is_cartao_trilha2 = dados.get("8042");

				// The helper returns a PAN only when none is set yet. Otherwise it returns null
				// and the field is cleared here.
				is_cartao_numero = cartaoNumeroTrilhaIncompletaDesmontar(is_cartao_trilha1, is_cartao_trilha2);

				PP_GetTrack(null);

				io_wnd_progress.onProgressMessage("Cartão processado com sucesso");
				// io_rc is saved before PP_Display and restored after, so the value left by the
				// event handling survives the display call.
				VeSPinpadReturnCode lo_rc = io_rc;

				PP_Display("Processando ...                ");
				io_rc = lo_rc;
				break;

			case 91:
				LOGGER.debug("VeSPinpadCompartilhado->PP_ChekEvent_BufferDesformatar: CHIP não foi removido");
				break;
			case 92:
				LOGGER.debug("VeSPinpadCompartilhado->PP_ChekEvent_BufferDesformatar: CHIP foi detectado.");

				this.in_cartao_tipo = CARTAO_TIPO_EMV;
				io_wnd_progress.onProgressMessage("Cartão processado com sucesso");
				break;
			case 93:
				LOGGER.debug("VeSPinpadCompartilhado->PP_ChekEvent_BufferDesformatar: CTLS não foi detectado em 2 (dois) minutos;");
				// No contactless card arrived in time, so the read ends with a timeout.
				throw new VeSPinpadCompartilhadoTimeoutException("Esgotado o tempo máximo estipulado para a operação");
			case 94:
				this.in_cartao_tipo = CARTAO_TIPO_EMV_CONTACTLESS;
				io_wnd_progress.onProgressMessage("Cartão processado com sucesso");
				LOGGER.debug("VeSPinpadCompartilhado->PP_ChekEvent_BufferDesformatar: CTLS foi detectado.");
				break;
			default:
				// Any event number not listed above aborts with an error naming it.
				throw new VeSPinpadCompartilhadoException("PP_GetChekEvent: Evento não programado (" + ln_num_event + ")");
		} //end - switch (ln_num_event)
	}

	@Override
	protected final void PP_Close_Internal() throws VeSPinpadCompartilhadoNotOpenException, VeSPinpadCompartilhadoException {
		TreeMap<String, String> ltm_dados = new TreeMap<>();

		// The idle text is the application's external name, or IdleMessageGet when that is null.
		String mensagemPersonalizada = io_transaction_manager.io_client.applicationExternalName();

		if(mensagemPersonalizada == null) mensagemPersonalizada = IdleMessageGet();
		// A 32-character single-line text is split into two trimmed 16-character halves. Example:
		// "BEM VINDO" padded to 16 plus "LOJA CENTRO" padded to 16 becomes "BEM VINDO\nLOJA
		// CENTRO".
		if(mensagemPersonalizada.length() == 32 && !mensagemPersonalizada.contains("\n")){
			mensagemPersonalizada = mensagemPersonalizada.substring(0, 16).trim() + "\n" + mensagemPersonalizada.substring(16).trim();
		}

		// The text is centred for the display size and sent in tag 001B of CLX.
		ltm_dados.put("001B", FormatadorVisor.montaDisplay(mensagemPersonalizada, Visor_Linhas.intValue(), Visor_Colunas.intValue()));
		sendData = ComandoMontar("CLX", VBIPinpadAbecs.Montar(ltm_dados));

		super.PP_Close_Internal();
	}

	public final void PP_GetTrack(VeSInteger an_transacao_masterkey_dukptindice) throws VeSPinpadCompartilhadoException {
		// Requests tracks in clear mode: no masterkey and cryptograph mode 0.
		PP_GetTrack(an_transacao_masterkey_dukptindice, 0, null, null);
	} // PP_GetTrack

	public final void PP_GetTrack(VeSInteger an_transacao_masterkey_dukptindice, int an_transacao_cryptograph_mode, String ah_tabela_rid, VBISecurity.CIPHER_MODE ae_transacao_cryptograph_mode_type) throws VeSPinpadCompartilhadoException {
		final String MTHDDAT_3DES_ECB = "10";
		final String MTHDDAT_3DES_CBC = "11";
		final String MTHDDAT_DUKPT_ECB = "50";
		final String MTHDDAT_DUKPT_CBC = "51";

		TreeMap<String, String> ltm_dados = new TreeMap<>();
		byte[] lh_dados_resposta;
		byte[] lh_iv = null;

		// Encryption tags are sent only with a masterkey index and a mode above 0. Mode 1 also
		// needs a RID table. Mode 3 selects the DUKPT methods, and other modes select 3DES with
		// the RID in 000A.
		if (an_transacao_masterkey_dukptindice != null && an_transacao_cryptograph_mode > 0){
			if (an_transacao_cryptograph_mode == 1 && ah_tabela_rid == null)
				throw new VeSPinpadCompartilhadoException("Masterkey obrigatória para o tipo de criptografia solicitado.");

			ltm_dados.put("0009", an_transacao_masterkey_dukptindice.format());
			ltm_dados.put("0008", "0");
			if (ae_transacao_cryptograph_mode_type == VBISecurity.CIPHER_MODE.ECB){
				if (an_transacao_cryptograph_mode == 3)
					ltm_dados.put("0003", MTHDDAT_DUKPT_ECB);
				else {
					ltm_dados.put("0003", MTHDDAT_3DES_ECB);
					ltm_dados.put("000A", ah_tabela_rid);
				}
			} else {
				if (an_transacao_cryptograph_mode == 3)
					ltm_dados.put("0003", MTHDDAT_DUKPT_CBC);
				else {
					ltm_dados.put("0003", MTHDDAT_3DES_CBC);
					ltm_dados.put("000A", ah_tabela_rid);
				}

				lh_iv = new byte[8];
				secureRandom.nextBytes(lh_iv);
				ltm_dados.put("001D", VeSUtil.ByteToHexa(lh_iv));
			}
		}

		// With no tags the command is the bare "GTK" with no length or data.
		if (ltm_dados.isEmpty())
			lh_dados_resposta = SendReceive("GTK".getBytes());
		else
			lh_dados_resposta = SendReceive(ComandoMontar("GTK", VBIPinpadAbecs.Montar(ltm_dados)));

		ltm_dados = VBIPinpadAbecs.Desmontar(lh_dados_resposta);

		// In clear mode, tag 804A re-applies TrilhaReplace to the PAN already held, not to the tag
		// value. Tracks 2 and 3 are decoded from the nibble form and the KSNs are stored. The PAN
		// is filled from a track only when still null.
		if (an_transacao_masterkey_dukptindice == null || an_transacao_cryptograph_mode == 0){
			if (ltm_dados.containsKey("804A"))
				is_cartao_numero = TrilhaReplace(is_cartao_numero);
			if (ltm_dados.containsKey("8044")){
				is_cartao_trilha1 = ltm_dados.get("8044");
				if (is_cartao_numero == null && is_cartao_trilha1.contains("^"))
					is_cartao_numero = is_cartao_trilha1.substring(1, is_cartao_trilha1.indexOf("^"));
			}
			if (ltm_dados.containsKey("8045")){
				is_cartao_trilha2 = TrilhaReplace(ltm_dados.get("8045"));
				if (is_cartao_numero == null && is_cartao_trilha2.contains("="))
					is_cartao_numero = is_cartao_trilha2.substring(0, is_cartao_trilha2.indexOf("="));
			}
			if (ltm_dados.containsKey("8046"))
				is_cartao_trilha3 = TrilhaReplace(ltm_dados.get("8046"));
			if (ltm_dados.containsKey("8047"))
				ih_ksn_cartao_trilha1 = VeSUtil.HexaToByte(ltm_dados.get("8047"));
			if (ltm_dados.containsKey("8048"))
				ih_ksn_cartao_trilha2 = VeSUtil.HexaToByte(ltm_dados.get("8048"));
			if (ltm_dados.containsKey("8049"))
				ih_ksn_cartao_trilha3 = VeSUtil.HexaToByte(ltm_dados.get("8049"));
			if (ltm_dados.containsKey("804B"))
				ih_ksn_cartao_numero = VeSUtil.HexaToByte(ltm_dados.get("804B"));
		} else {
			// In encrypted mode the values go to the transaction together with their KSN tags and
			// the IV, which is null for ECB.
			if (ltm_dados.containsKey("804A"))
				io_transaction_manager.TransactionGet().DataEncryptCartaoNumeroSet(VeSUtil.HexaToByte(ltm_dados.get("804A")), VeSUtil.HexaToByte(ltm_dados.get("804B")), lh_iv);
			if (ltm_dados.containsKey("8044"))
				io_transaction_manager.TransactionGet().DataEncryptTrilha1Set(ltm_dados.get("8044").getBytes(), VeSUtil.HexaToByte(ltm_dados.get("8047")), lh_iv);
			if (ltm_dados.containsKey("8045"))
				io_transaction_manager.TransactionGet().DataEncryptTrilha2Set(VeSUtil.HexaToByte(ltm_dados.get("8045")), VeSUtil.HexaToByte(ltm_dados.get("8048")), lh_iv);
		}
	}

	/** Faz a consulta do timestamp das tabelas para o adquirente "an_rede_index".
	 * @param an_rede_index - Índice do adquirente para o qual será consultado o timestamp
	 * @throws VeSPinpadCompartilhadoException - Caso ocorra algum erro de comunicação com o pinpad
	 */
	public final VBIDatetime PP_GetTimeStamp(final int an_rede_index) throws VeSPinpadCompartilhadoException {

		// The timestamps are refreshed with GIX only when id_rede_versao exists and its entry
		// differs from the cached one. an_rede_index must be valid for both arrays.
		if(id_rede_versao != null && !id_rede_versao[an_rede_index].equals(Map_Table_Version[an_rede_index])){
			LOGGER.debug("Carregando a versão das tabelas das adquirentes.");
			TimeStampGetInternal();
		}

		return Map_Table_Version[an_rede_index];
	}

	private String TrilhaReplace(String as_cartao_trilha) {
		// Maps letters A to D to ':', ';', '<' and '=', and removes every 'F' and '?'. Example:
		// "4111D2512F" becomes "4111=2512".
		as_cartao_trilha = as_cartao_trilha.replace("A", ":");
		as_cartao_trilha = as_cartao_trilha.replace("B", ";");
		as_cartao_trilha = as_cartao_trilha.replace("C", "<");
		as_cartao_trilha = as_cartao_trilha.replace("D", "=");

		as_cartao_trilha = as_cartao_trilha.replace("F", "");

		as_cartao_trilha = as_cartao_trilha.replace("?", "");

		return as_cartao_trilha;
	}


	private void PP_GetCardData(String as_tag_list) throws VeSPinpadCompartilhadoException{
		// With a null list nothing is sent and the stored data is unchanged. Otherwise 8054 is
		// kept as the bytes of its hex text.
		if (as_tag_list != null){
			TreeMap<String, String> ltm_dados = new TreeMap<>();
			byte[] lh_dados;

			ltm_dados.put("0004", as_tag_list);

			lh_dados = SendReceive(ComandoMontar("GED", VBIPinpadAbecs.Montar(ltm_dados)));

			ltm_dados = VBIPinpadAbecs.Desmontar(lh_dados);
			if (ltm_dados.containsKey("8054"))
				ih_transacao_informacao_criptografada = ltm_dados.get("8054").getBytes();
		}
	}

	@Override
	@Deprecated
	protected final void CardQualifiersSet(){
	}


	@Override
	protected synchronized byte[] SendReceive(byte[] ab_dados, boolean ab_status_cancel) throws VeSPinpadCompartilhadoException {
		byte[] retorno;

		// A prepared sendData always takes precedence over the ab_dados argument. The method is
		// synchronized, so concurrent callers do not interleave on the link.
		if(sendData != null) {
			retorno = super.SendReceive(sendData, ab_status_cancel);
		} else {
			retorno = super.SendReceive(ab_dados, ab_status_cancel);
		}

		return retorno;
	}

	/**
	 * Does nothing for this device.
	 */
	@Override
	@Deprecated
	public void PP_ChangeParameter(String as_parameter){
	}



	//==================================================================================================================
	//======================================= PRIVADOS
	//==================================================================================================================
	private String cartaoNumeroTrilhaIncompletaDesmontar(String trilha1, String trilha2)
	{
		String cartaoNumeroTrilhaIncompleta = null;
		// Only fills a missing PAN, and returns null when one is already set. Track 2 is
		// preferred: the text before '=', or the whole track with the GTIN prefix rule. Track 1 is
		// used only when track 2 is null.
		if (is_cartao_numero == null){
			if (trilha2 != null){
				int ln_caractere_posicao_tmp;
				ln_caractere_posicao_tmp = trilha2.indexOf("=");
				cartaoNumeroTrilhaIncompleta = ln_caractere_posicao_tmp == -1 ? trilha2.length() == 13 && VeSUtil.DigitoGtinCalcular(trilha2.substring(0, 12)).equals(trilha2.substring(12))
						? "639321" + trilha2 : trilha2 : trilha2.substring(0, ln_caractere_posicao_tmp);
			} else if (trilha1 != null){
				int ln_caractere_posicao_tmp = trilha1.indexOf("^");
				cartaoNumeroTrilhaIncompleta = ln_caractere_posicao_tmp == -1 ? null : trilha1.substring(1, ln_caractere_posicao_tmp);
			}
		}
		return cartaoNumeroTrilhaIncompleta;
	}

	private String displayFormaterComQuebraLinha(String mensagem) {
		StringBuilder mensagemFormatada = new StringBuilder();
		// Cuts the message into Visor_Colunas-character pieces for at most Visor_Linhas lines,
		// joined by "\n", with no padding. Text beyond that is dropped. Example: 16 columns, 2
		// lines and 40 characters keep 16, a newline and 16, and drop the last 8. A null or blank
		// message gives "".
		if (mensagem != null && !mensagem.trim().isEmpty()){
			int inicio = 0, fim;
			for (int linhaAtual = 0; linhaAtual < Visor_Linhas.intValue() && inicio < mensagem.length(); linhaAtual++) {
				fim = Math.min(inicio + Visor_Colunas.intValue(), mensagem.length());
				String parte = mensagem.substring(inicio, fim);
				mensagemFormatada.append(parte);
				inicio = fim;
				if (linhaAtual < (Visor_Linhas.intValue() - 1) && inicio < mensagem.length()) {
					mensagemFormatada.append("\n");
				}
			}
		}
		return mensagemFormatada.toString();
	}

	@Override
	public boolean TransacaoSemContatoPermitir(VeSInteger an_cartao_rede_adquirente, VeSInteger an_cartao_registro_indice, String as_aid) {
		boolean lb_permitir = false;
		// With zero or one group the caller's arguments decide. With more groups each one is
		// checked, and the result of the last group is returned. mapLeitura must already exist.
		if (mapLeitura.isEmpty() || mapLeitura.size() <= 1) return super.TransacaoSemContatoPermitir(an_cartao_rede_adquirente, an_cartao_registro_indice, as_aid);

		for (String aMapLeitura : mapLeitura) {
			String[] indiceLeituraAid = VeSString.Split(aMapLeitura, 2);

			VeSInteger ln_cartao_rede_adquirente = new VeSInteger(indiceLeituraAid[0]);
			VeSInteger ln_cartao_registro_indice = DalbeTorClientUtil.AidAbecsStrToIntGet(indiceLeituraAid[1]);
			lb_permitir = super.TransacaoSemContatoPermitir(ln_cartao_rede_adquirente, ln_cartao_registro_indice, as_aid);
		}
		return lb_permitir;
	}

	@Override
	public boolean LimiteSuperiorSemContatoConsistir(VeSDecimal an_valor, VeSInteger an_cartao_rede_adquirente, VeSInteger an_cartao_registro_indice, VeSInteger an_tipo_dispostivo) {
		// With more than one group only the first group's acquirer and record index are checked.
		if (mapLeitura.isEmpty() || mapLeitura.size() <= 1) return super.LimiteSuperiorSemContatoConsistir(an_valor, an_cartao_rede_adquirente, an_cartao_registro_indice, an_tipo_dispostivo);

		for (String aMapLeitura : mapLeitura) {
			String[] indiceLeituraAid = VeSString.Split(aMapLeitura, 2);

			VeSInteger ln_cartao_rede_adquirente = new VeSInteger(indiceLeituraAid[0]);
			VeSInteger ln_cartao_registro_indice = DalbeTorClientUtil.AidAbecsStrToIntGet(indiceLeituraAid[1]);

			return super.LimiteSuperiorSemContatoConsistir(an_valor, ln_cartao_rede_adquirente, ln_cartao_registro_indice, an_tipo_dispostivo);
		}
		return false;
	}


	@Override
	public List<String> getRedes() {
		// Each read acquirer is matched to the first configured network with the same EMV
		// identification, giving "rede-versao". Acquirers with no match add nothing.
		if (mapLeitura != null) {
			final DalbeTorConfiguracaoData lo_cfg_data = io_transaction_manager.DatastoreGet().ConfiguracaoDataGet();

			List<String> redes = new ArrayList<>();
			for (String aMapLeitura : mapLeitura) {
				String[] indiceLeituraAid = VeSString.Split(aMapLeitura, 2);
				VeSInteger ln_cartao_rede_adquirente = new VeSInteger(indiceLeituraAid[0]);
				for (int i = 0; i < lo_cfg_data.io_cfg_parametro.length; i++) {
					if (lo_cfg_data.io_cfg_parametro[i].io_valor_loja_rede.io_configuracao.in_emv_identificacao != null) {
						if (ln_cartao_rede_adquirente.compareTo(lo_cfg_data.io_cfg_parametro[i].io_valor_loja_rede.io_configuracao.in_emv_identificacao) == 0) {
							redes.add(lo_cfg_data.io_cfg_parametro[i].io_valor_loja_rede.is_rede + "-" + lo_cfg_data.io_cfg_parametro[i].io_valor_loja_rede.is_rede_versao);
							break;
						}
					}
				}
			}
			return redes;
		}
		return super.getRedes();
	}

	@Override
	public byte[] Receive(long timeout) throws VeSComm.VBICommDisconnectedException, VeSComm.VeSCommNotConnectedException, InterruptedException {
		// Clearing here stops a prepared request from being sent again after the next read.
		sendData = null;
		return super.Receive(timeout);
	}

	@Override
	protected byte[] SendBufferFormat(byte[] buffer) throws VeSPinpadCompartilhadoCommunicationErrorException {
		// Buffers longer than one byte are encrypted while encrypted traffic is on, unless their
		// first three bytes spell OPN. The superclass then frames the result. An encryption
		// failure is logged and rethrown.
		if (buffer.length > 1) {
			if (isSecCommunication){
				byte[] command = Arrays.copyOfRange(buffer, 0, 3);
				boolean commandClear = isSendClearCommand(command);

				if (!commandClear){
					try {
						buffer = pinpadSecurity.encryptPacket(buffer);
					} catch (Exception ex) {
						LOGGER.error("nao foi possivel criptografar informacao", ex);
						throw new VeSPinpadCompartilhadoUnderflowErrorException(ex);
					}
				}
			}
		}
		return super.SendBufferFormat(buffer);
	}

	@Override
	protected byte[] ReceiveBufferUnformat(byte[] buffer) throws VeSPinpadCompartilhadoCommunicationErrorException, VeSPinpadCompartilhadoCanceledByOperatorException {
		boolean commandClear = true;
		if (buffer.length > 1) {
			// The command name is read from bytes 1 to 3. A buffer of one byte or less counts as
			// clear.
			byte[] command = Arrays.copyOfRange(buffer, 1, 4);
			commandClear = isReceiveClearCommand(command);
		}

		if (!commandClear && isSecCommunication){
			try {
				// The decrypted packet is returned directly and does not pass through the
				// superclass unformatting.
				return pinpadSecurity.decryptPacket(buffer);
			} catch (Exception ex) {
				LOGGER.error("nao foi possivel descriptografar informacao {}", VeSUtil.ByteToHexa(buffer), ex);
				throw new VeSPinpadCompartilhadoUnderflowErrorException(ex);
			}
		}
		return super.ReceiveBufferUnformat(buffer);
	}

	private boolean isSendClearCommand(byte[] command){
		// OPN is the only request sent unencrypted, since it sets up the key.
		return (new String(command).equals("OPN"));
	}

	private boolean isReceiveClearCommand(byte[] command){
		// Replies to OPN, CLO, CLX and ERR are taken as unencrypted.
		return (new String(command).equals("OPN") || new String(command).equals("CLO") || new String(command).equals("CLX") || new String(command).equals("ERR"));
	}

	public VBIDatetime getTabelaVersaoAtualAbecs() {
		// Slot 1 of the table versions, compared in PP_GetCard_Internal to decide whether the
		// tables need reloading.
		return Map_Table_Version[1];
	}

}// VSPaguePinpadAbecs
