package dalbetor.automation;

import java.lang.reflect.Field;

import lib.VeSKeywordValue;
import lib.type.VBIDatetime;
import lib.type.VeSDecimal;
import lib.type.VeSInteger;

import dalbetor.automation.web.TranslateOption;
import dalbetor.automation.web.TranslateValue;
import dalbetor.automation.web.WebJsonAttribute;

/**
 * Keyword/value message exchanged with the commercial application; each public field is one tag.
 * Field names matter: the two clearing methods split fields by the "automacao_coleta_" prefix, so
 * renaming a field can move it between groups. The class is final, so getDeclaredFields in those
 * methods sees exactly the fields below, but not inherited ones.
 */
public final class DalbeTorClientToAutomation extends VeSKeywordValue {

	/** Descricao
	 * Esta Tag é utilizada para informar o nome da aplicação comercial.
	 */
	public String		aplicacao;

	/** Descricao
	 * Esta Tag é utilizada para informar qual é a tela da aplicação será processada.
	 */
	public String		aplicacao_tela;

	/** Descricao
	 * Esta Tag é utilizada para informar o MCC dinâmico.
	 */
	public String		automacao_mcc_dinamico;

	/** Descricao
	 * Sessão - Especificação do Soft Descriptor
	 */
	public String		automacao_soft_descriptor;

	/** Descricao
	 * Esta Tag é utilizada para informar o CNPJ ou o CPF da Loja.
	 */
	public String		automacao_loja_cnpj_cpf;





	/**
	 * Not an automacao_coleta_ field, so TagTransacaoLimpar clears it and TagAutomacaoColetaLimpar
	 * keeps it.
	 */
	public String[]		automacao_pagamento_fracionado;



	//# Sessão - Dados da 3DS
	/**
	 * Esta Tag é utilizada para informar o identificador da transação pela 3DS.
	 */
	public String autenticacao_xid;


	/**
	 * Esta Tag é utilizada para informar o indicador UCAF para a Mastercard.
	 */
	public String autenticacao_ucaf;


	/**
	 * Esta Tag é utilizada para informar o indicador ECI para a Mastercard.
	 */
	public String autenticacao_eci;



	public String identificador_facilitador_pagamento;

	/** Descricao
	 * Esta Tag é utilizada para informar qual a carteira digital.
	 */
	public String carteira_digital;

	/** Descricao
	 * Esta Tag é utilizada para informar identificação da carteira digital.
	 */
	public String identificador_carteira_digital;






	/**
	 * Este Campo é utilizado para informar o valor do código de segurança do cartão de crédito que deve ser utilizado no processamento da transação.
	 *
	 * @deprecated utilizar o campo transacao_cartao_codigo_seguranca
	 */
	@Deprecated
	@WebJsonAttribute(ignore=true)
	public String cartao_codigo_seguranca;

	/**
	 * @deprecated utilizar o campo transacao_cartao_numero
	 */
	@Deprecated
	@WebJsonAttribute(ignore=true)
	public String cartao_numero;

	/**
	 * @deprecated utilizar o campo transacao_cartao_validade
	 */
	@Deprecated
	@WebJsonAttribute(ignore=true)
	public String cartao_validade;

	/** Descricao
	 * Esta Tag é utilizada para informar o nome da estação de trabalho onde está instalado o Driver.
	 */
	public String		computador_nome;

	/**
	 * Esta Tag é utilizada para informar o endereço da estação de trabalho onde está instalado o Driver.
	 */
	public String		computador_endereco;

	/** Descricao
	 * Esta Tag é utilizada para informar o Número do Estabelecimento para ativação do Driver.
	 */
	public String		estabelecimento;

	/**
	 * Inserir o código atribuido ao estabelecimento.
	 *
	 * @deprecated utilizar o campo estabelecimento
	 */
	@Deprecated
	@WebJsonAttribute(ignore=true)
	public String		estabelecimento_codigo;

	/**
	 * Esta Tag é utilizada para informar o estado entre a aplicação e o servidor.
	 */
	public VeSInteger estado;

	/** Descricao
	 * Esta Tag é utilizada para informar o Número da Loja para ativação do Driver.
	 */
	public String		loja;

	/** Descricao
	 * Esta Tag é utilizada para informar mensagens para aplicação comercial.
	 */
	public String[]		mensagem;

	/** Descricao
	 * Esta Tag é utilizada para obter algumas informações do pinpad conectado.
	 */
	public String[]		pinpad_informacao;

	/** Descricao
	 * Esta Tag é utilizada para informar os dados da rede.
	 */
	public String[]		pinpad_rede;

	/**
	 * Este campo é utilizado para informar a EMV Tag utilizada no cartão.
	 */
	@WebJsonAttribute(ignore=true)
	public String[]		pinpad_rede_emv_tag_mandatoria;

	/**
	 * Este campo é utilizado para informar a EMV Tag utilizada no cartão.
	 */
	@WebJsonAttribute(ignore=true)
	public String[]		pinpad_rede_emv_tag_opcional;

	/**
	 * Este Campo é utilizado para informações referente a MasterKey utilizada para encriptar a senha do cartão de débito.
	 */
	@WebJsonAttribute(ignore=true)
	public String[]		pinpad_rede_master_key;

	/**
	 * Este Campo é utilizado para informações referente a WorkingKey utilizada para encriptar a senha do cartão de débito.
	 */
	@WebJsonAttribute(ignore=true)
	public String[]		pinpad_rede_working_key;

	/**
	 * Estes parâmetros são utilizados para informações referente as tabelas do pinpad, versão e lista de AID (Application Identifier Active).
	 */
	@WebJsonAttribute(ignore=true)
	public String[]		pinpad_tabela_aid;

	/** Descricao
	 * Esta Tag é utilizada para obter a tabela de certificados revogado do EMV.
	 */
	@WebJsonAttribute(ignore=true)
	public String[]		pinpad_tabela_certificado_revogado;

	/** Descricao
	 * Esta Tag é utilizada para obter a tabela de chave pública do EMV.
	 */
	@WebJsonAttribute(ignore=true)
	public String[]		pinpad_tabela_chave_publica;

	/** Descricao
	 * Esta Tag é utilizada para obter a informação da versão da tabela de chave pública.
	 */
	@WebJsonAttribute(ignore=true)
	public VBIDatetime	pinpad_tabela_versao;

	public VeSInteger			retorno;

	/**
	 * Informação utilizada para o processamento do protocolo, para controlar que cada requisição tenha uma resposta e a
	 * resposta tenha uma requisição.
	 */
	public VeSInteger			sequencial;

	/** Descricao
	 * Esta Tag é utilizada para indicar o tipo de serviço que será utilizado (ativacao ou comando)
	 */
	public String		servico;

	/** Descricao
	 * Esta Tag é utilizada para informar o número do Terminal.
	 */
	public String		terminal;

	/**
	 * Esta Tag é utilizada para indicar o tipo de transação que será processada.
	 */
	@WebJsonAttribute(name="operacao",noArrayType=true, arrayTypeAlternativeName="transacoes_habilitadas")
	@TranslateValue(ignoreDefaultTranslation=true, options={
		@TranslateOption(from="cartao_vender", to="Cartao Vender"),
		@TranslateOption(from="digital_pagar", to="Digital Pagar"),
		@TranslateOption(from="cancelamento", to="Administracao Cancelar"),
		@TranslateOption(from="reimpressao", to="Administracao Reimprimir"),
		@TranslateOption(from="preautorizacao", to="Cartao Pre-autorizacao Solicitar"),
		@TranslateOption(from="captura_preautorizacao", to="Cartao Pre-autorizacao Capturar"),
		@TranslateOption(from="adicionar_preautorizacao", to="Cartao Pre-autorizacao Adicionar"),
		@TranslateOption(from="extrato_transacao", to="Administracao Extrato Transacao"),
		@TranslateOption(from="resolver_pendencia", to="Administracao Pendente")
	})
	public String[]		transacao;

	@WebJsonAttribute(ignore=true)
	public String		transacao_administracao_senha;

	@WebJsonAttribute(ignore=true)
	public String		transacao_administracao_usuario;

	public String		transacao_administradora;

	/**
	 * Carries no transacao_ prefix but is still outside the coleta group, so it is cleared
	 * together with the transaction tags.
	 */
	public VeSInteger			codigo_bandeira;

	public String		transacao_autorizacao;

	/** Descricao
	 * Esta Tag é utilizada para informar a descricao do banco caso seja uma transação de boleto.
	 */
	public String		transacao_banco;

	/** Descricao
	 * Esta Tag é utilizada para informar as informações adicionais.
	 */
	public String[]		transacao_binario;

	/** Descricao
	 * Esta Tag é utilizada para informar o tipo das informações adicionais.
	 */
	public String[]		transacao_binario_tipo;

	/**
	 * @deprecated não utilizar
	 */
	public String		transacao_boleto;

	/**
	 * Código de segurança do cartão;
	 */
	public String transacao_cartao_codigo_seguranca;

	/**
	 * Nome do titular do cartão;
	 */
	public String transacao_cartao_nome;

	/**
	 * Número do cartão;
	 */
	public String transacao_cartao_numero;

	/**
	 * Validade do cartão;
	 */
	public String transacao_cartao_validade;

	/** Descricao
	 * Esta Tag é utilizada para informar o CMC7 caso seja uma transação de cheque.
	 */
	public String		transacao_cheque_cmc7;

	/** Descricao
	 * Esta Tag é utilizada para informar a data de vencimento do cheque caso seja uma transação de cheque
	 */
	public VBIDatetime	transacao_cheque_vencimento;

	/**
	 * When set, the driver's identification fills estabelecimento, loja and terminal from the
	 * client and builds the address list into transacao_opcao and mensagem. When null, the request
	 * itself must carry those three identifiers. The value is also passed into the connection
	 * identifier.
	 */
	public String		transacao_cnpj_cpf;

	/** Descricao
	 * Esta Tag é utilizada para informar o código de barras de uma transação de boleto.
	 */
	public String		transacao_codigo_barras;

	/**
	 * Campo utilizado para informar o código da transação que deve ser cancelada ou reimpressa.
	 *
	 * @deprecated utilizar o campo transacao_codigo_vspague
	 */
	@Deprecated
	@WebJsonAttribute(ignore=true)
	public VeSInteger transacao_codigo_dalbetor;

	/**
	 * Campo utilizado para informar o código da transação que deve ser cancelada ou reimpressa.
	 */
	public VeSInteger transacao_codigo_vspague;

	/**
	 * Esta Tag é utilizada retornar as informações do cupom a ser enviado por e-mail.
	 */
	public String[]		transacao_comprovante_email;

	/**
	 * Esta Tag é utilizada retornar as informações do cupom do estabelecimento
	 */
	public String		transacao_comprovante_1via;

	/**
	 * Esta Tag é utilizada retornar as informações do cupom do portador
	 */
	public String		transacao_comprovante_2via;

	/**
	 * Esta Tag é utilizada retornar as informações do cupom resumido
	 */
	public String		transacao_comprovante_resumido;

	/**
	 * Esta Tag é utilizada retornar as informações do cupom a ser enviado por sms.
	 */
	public VeSInteger[]			transacao_comprovante_sms;

	/**
	 * transacao_concessionaria – Sessão – Concessionária de Energia
	 */
	public VeSInteger[] transacao_concessionaria;

	/** Descricao
	 * Esta Tag é utilizada para informar a data onde a transação foi registrada.
	 */
	@WebJsonAttribute(noArrayType=true)
	public VBIDatetime[]	transacao_data;

	/**
	 * @deprecated não utilizar
	 */
	public VBIDatetime transacao_data_extrato;

	/** Descricao
	 * Esta Tag é utilizada para informar o número do documento fiscal.
	 */
	public String		transacao_documento_fiscal;

	/**
	 * Apartamento do endereço utilizado na transação;
	 */
	public String transacao_endereco_apartamento;

	/**
	 * Bairro do endereço utilizado na transação;
	 */
	public String transacao_endereco_bairro;

	/**
	 * Bloco do endereço utilizado na transação;
	 */
	public String transacao_endereco_bloco;

	/**
	 * CEP do endereço utilizado na transação;
	 */
	public String transacao_endereco_cep;

	/**
	 * Complemento do endereço utilizado na transação;
	 */
	public String transacao_endereco_complemento;

	/**
	 * Endereço completo utilizado na transação, contendo tipo de logradouro, número e o logradouro completo. (Ex: R RUA TETO, 123)
	 */
	public String transacao_endereco_completo;

	/**
	 * Número do endereço utilizado na transação;
	 */
	public String transacao_endereco_numero;

	/** Descricao
	 * Esta Tag é utilizada para informar o financiamento da transação.
	 */
	@WebJsonAttribute(translateValue=true)
	public String		transacao_financiado;

	/** Descricao
	 * Esta Tag é utilizada para indicar que a operação é cartão ou cheque.
	 */
	public String		transacao_identificacao;

	/** Descricao
	 * Esta Tag é utilizada para informar informações da transação.
	 */
	public String		transacao_informacao;

	/** Descricao
	 * Esta Tag é utilizada para informar os dados da linha digitável.
	 */
	public VeSInteger					transacao_linha_digitavel;

	public VeSInteger[]	transacao_loja_cnpj_cpf;

	/**
	 * Nome do titular do cartão;
	 * @deprecated utilizar transacao_cartao_nome
	 */
	public String	transacao_nome;

	/**
	 * Numero NSU da transação que deve ser cancelada ou reimpressa.
	 */
	public VeSInteger transacao_nsu;

	public String transacao_resposta;

	/** Descricao
	 * Esta Tag é utilizada para informar o NSU da rede.
	 */
	public VeSInteger transacao_nsu_rede;

	/** Descricao
	 * Esta Tag é utilizada para informar as opções da transação.
	 */
	public String[]		transacao_opcao;

	/** Descricao
	 * Esta Tag é utilizada para informar a operadora na transação de recarga.
	 */
	public String[]		transacao_operadora;

	/**
	 * Same translation mechanism as transacao, but without ignoreDefaultTranslation. Example:
	 * "avista" is shown as "A vista" and "predatado" as "Pre-datado".
	 */
	@WebJsonAttribute
	@TranslateValue(options={
		@TranslateOption(from="avista",to="A vista"),
		@TranslateOption(from="predatado",to="Pre-datado")
	})
	public String		transacao_pagamento;

	/** Descricao
	 * Esta Tag é utilizada para informar a quantidade de parcelas na transação.
	 */
	public VeSInteger transacao_parcela;

	/** Descricao
	 * Esta Tag é utilizada para informar o valor das parcelas.
	 */
	public VeSDecimal[]		transacao_parcela_valor;


	/** Descricao
	 * Esta Tag é utilizada para informar a data de vencimento das parcelas.
	 */
	public VBIDatetime[]	transacao_parcela_vencimento;

	/** Descricao
	 * Este Campo é utilizado para processar uma transação.
	 */
	public VeSInteger			transacao_processar;

	/** Descricao
	 * Esta Tag é utilizada para informar o código do produto que está sendo registrado.
	 */
	@WebJsonAttribute(noArrayType=true)
	public String[]		transacao_produto;

	public String		transacao_rede;
	/**
	 * Este Campo é utilizado para informar a Versão da rede.
	 */
	public String transacao_rede_versao;

	/** Descricao
	 * Esta Tag é utilizada para informar o CNPJ da adquirente.
	 */
	@WebJsonAttribute(noArrayType=true)
	public String[]		transacao_rede_cnpj;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente.
	 */
	public String[]		transacao_subadquirente_identificacao;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente.
	 */
	public String[]		transacao_subadquirente_mcc;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente.
	 */
	public String[]		transacao_subadquirente_cnpj_cpf;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente da transacao.
	 */
	public String[]	transacao_subadquirente_nome;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente da transacao.
	 */
	public String[]	transacao_subadquirente_endereco;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente.
	 */
	public String[]	transacao_subadquirente_cidade;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente.
	 */
	public String[]	transacao_subadquirente_estado;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente
	 */
	public String[]	transacao_subadquirente_pais;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente da transacao.
	 */
	public String[]	transacao_subadquirente_cep;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente.
	 */
	public String[]	transacao_subadquirente_logradouro;

	public String transacao_subadquirente_razao_social;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente da transacao.
	 */
	public String transacao_subadquirente_telefone;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente da transacao.
	 */
	public String transacao_subadquirente_bairro;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente da transacao.
	 */
	public String transacao_subadquirente_complemento;

	/** Descricao
	 * Esta Tag é utilizada para informar informações do subadquirente da transacao.
	 */
	public String transacao_subadquirente_endereco_numero;

	public String transacao_subadquirente_identificacao_facilitador;

	public String transacao_subadquirente_url;

	public String transacao_submerchant_mcc;

	public String transacao_submerchant_endereco;

	public String transacao_submerchant_cep;

	public String transacao_submerchant_cnpj;

	public String transacao_submerchant_identificacao;

	public String transacao_submerchant_estado;

	public String		transacao_modalidade_pagamento;

	public String		transacao_fidelidade_codigo_funcionario;

	public String		transacao_fidelidade_cpf_portador;

	/** Descricao
	 * Sessao – Taxas
	 * Esta Tag é utilizada para informar as taxas da transação.
	 */
	public String[]		transacao_taxa;

	/** Descricao
	 * Sessão – Dados do Telefone
	 * Esta Tag é utilizada para informar o DDD de um telefone da transação.
	 */
	public String		transacao_telefone_ddd;

	/** Descricao
	 * Esta Tag é utilizada para informar o número do telefone da transação.
	 */
	public String		transacao_telefone_numero;

	/** Descricao
	 * Tabela de Valores – Tipos de Cartões
	 * Esta Tag é utilizada para informar o tipo de cartão na transação.
	 */
	@WebJsonAttribute(translateValue=true)
	public String		transacao_tipo_cartao;

	/** Descricao
	 * Esta Tag é utilizada para informar o valor de uma transação.
	 */
	public VeSDecimal	transacao_valor;

	/** Descricao
	 * Esta Tag é utilizada para informar o valor ajuste da transação.
	 */
	public VeSDecimal  transacao_valor_ajuste;

	/** Descricao
	 * Esta Tag é utilizada para informar o valor máximo da transação.
	 */
	public VeSDecimal transacao_valor_maximo;

	/** Descricao
	 * Esta Tag é utilizada para informar o valor mínimo da transação.
	 */
	public VeSDecimal transacao_valor_minimo;

	/** Descricao
	 * Esta Tag é utilizada para informar o valor de uma transação de saque.
	 */
	public VeSDecimal	transacao_valor_saque;

	/** Descricao
	 * Esta Tag é utilizada para informar o valor da taxa de embarque.
	 */
	public VeSDecimal transacao_valor_taxa_embarque;

	/** Descricao
	 * Esta Tag é utilizada para informar o valor da taxa de serviço.
	 */
	public VeSDecimal transacao_valor_taxa_servico;

	/** Descricao
	 * Esta Tag é utilizada para informar a data de vencimento de um boleto.
	 */
	public VBIDatetime transacao_vencimento;

	/**
	 * @deprecated não utilizar
	 */
	public String			transacao_payment_id;



	/** Descricao
	 * ESTA TAG PODE CONTER DE 1 A 12 POSICOES PARA INFORMACOES DO PDV SOBRE VENDEDORES.
	 *  VENDEDOR
	 *  VENDA_CODIGO
	 *  PAGAMENTO_CODIGO
	 *  TRANSACAO_CODIGO
	 *  SUBVENDEDOR
	 *  PRODUTO
	 *  DESCRICAO
	 *  VALOR
	 *  JUROS_VALOR
	 *  JUROS_PERCENTUAL
	 *  TAXA_VALOR
	 *  TAXA_PERCENTUAL
	 */
	public String[] transacao_vendedor;
	/**
	 * Single-value tags of their own, not positions inside transacao_vendedor.
	 */
	public String transacao_vendedor_identificador_pagamento;
	public String transacao_vendedor_identificador_transacao;

	/**
	 * Indexes into transacao_vendedor, in the order listed in its description.
	 */
	public static final	int	TRANSACAO_VENDEDOR							= 0;
	public static final	int	TRANSACAO_VENDEDOR_VENDA_CODIGO				= 1;
	public static final	int	TRANSACAO_VENDEDOR_PAGAMENTO_CODIGO			= 2;
	public static final	int	TRANSACAO_VENDEDOR_TRANSACAO_CODIGO			= 3;
	public static final	int	TRANSACAO_VENDEDOR_SUBVENDEDOR				= 4;
	public static final	int	TRANSACAO_VENDEDOR_PRODUTO					= 5;
	public static final	int	TRANSACAO_VENDEDOR_DESCRICAO 				= 6;
	public static final	int	TRANSACAO_VENDEDOR_VALOR 					= 7;
	public static final	int	TRANSACAO_VENDEDOR_JUROS_VALOR 				= 8;
	public static final	int	TRANSACAO_VENDEDOR_JUROS_PERCENTUAL 		= 9;
	public static final	int	TRANSACAO_VENDEDOR_TAXA_VALOR 				= 10;
	public static final	int	TRANSACAO_VENDEDOR_TAXA_PERCENTUAL 			= 11;
	/**
	 * 11 + 1 = 12 positions, matching the documented maximum. A position added after
	 * TAXA_PERCENTUAL needs this base changed too.
	 */
	public static final	int	TRANSACAO_VENDEDOR_LENGTH 					= TRANSACAO_VENDEDOR_TAXA_PERCENTUAL + 1;

	/**
	 * Identificacao da versao do Software de Automacao.
	 */
	public String	versao;

	/**
	 * Esta Tag é utilizada para coletar informacoes do operador da automacao.
	 */
	public String	automacao_coleta_informacao;

	/**
	 * Esta Tag é utilizada para a mascara a ser usada na captura da informacao digitada pelo operador.
	 */
	public String	automacao_coleta_mascara;

	/**
	 * Esta Tag é utilizada para retornar uma mensagem para aplicacao comercial processar a transacao corretamente.
	 */
	public String[]	automacao_coleta_mensagem;

	/**
	 * Esta Tag é utilizada para informar a atividade em andamento na automacao.
	 */
	public String[]	automacao_coleta_mensagem_tipo;

	/**
	 * Se enviado preenchido, representa a lista de opcao(oes) a serem exibidas em tela para que o usuario selecione.
	 */
	public String[]		automacao_coleta_opcao;

	/**
	 * Esta Tag é utilizada para informar a palavra ou frase chave para a aplicacao a responder para o dalbetor.
	 */
	public String	automacao_coleta_palavra_chave;

	/**
	 * Esta Tag é utilizada para comunicacao de retorno de execucao de algo requisitado pela aplicacao.
	 */
	public VeSInteger		automacao_coleta_retorno;

	/**
	 * Esta Tag é utilizada para informar o sequencial da coleta.
	 */
	public VeSInteger		automacao_coleta_sequencial;

	/**
	 * Esta Tag é utilizada para informar o tipo da coleta.
	 */
	public String	automacao_coleta_tipo;

	/**
	 * Esta Tag corresponde aos dados extras exibidos na mascara.
	 */
	public String	automacao_coleta_transacao_resposta;

	/**
	 * Esta Tag é utilizada para coletar o tempo limite em segundos da digitação da mensagem na automação.
	 * Utilizado juntamente com as Tags automacao_coleta_mascara e automacao_coleta_tipo.
	 */
	public String	automacao_coleta_timeout;

	/**
	 * Esta informacao tem o intuito de mostrar ao pinpad como apresentar as informacoes da tela para o cliente.
	 */
	public VeSInteger	coleta_pinpad_formato;

	/**
	 * Tipo de extrato solicitado.
	 */
	public String tipo_extrato;

	/**
	 * In pre-configured activation the driver copies this to the client even when it is null.
	 */
	public String pdv_token;

	/**
	 * Indica o cancelamento da leitura de QR Code no pinpad.
	 */
	public VeSInteger	abort_qrcode_pinpad;

	/**
	 * Every tag starts null. The driver's update fills only the coleta sequencial, retorno and
	 * mensagem.
	 */
	public DalbeTorClientToAutomation() { }

	/**
	 * Parses a keyword/value string into the fields; malformed input raises
	 * IllegalArgumentException.
	 */
	public DalbeTorClientToAutomation(String as_keyword_value) throws IllegalArgumentException {

		//# converte as palavras-chave para os atributos
		super.Set(as_keyword_value);
	}

	/**
	 * Limpa valores das tags de coletas do pdv.
	 */
	public final void TagAutomacaoColetaLimpar() {
		// Only fields declared here are visited, including the static final int constants;
		// inherited fields are never cleared.
		Field[] fieldArray = this.getClass().getDeclaredFields();

		for (Field lo_field : fieldArray) {
			//# processa apenas atributos de coletas
			if (lo_field.getName().startsWith("automacao_coleta_")) {

				try {
					// Sets the tag back to null. No coleta field is primitive or final, so every
					// one of them can be cleared.
					lo_field.set(this, null);
				} catch (Exception e) {
					//# ignora atributos que nao podem ser limpos
				}
			}
		}
	}

	/**
	 * Limpa valores das tags que nao sao de coleta.
	 */
	public final void TagTransacaoLimpar() {
		// Clears every non-coleta tag, including sequencial, servico and the station and
		// activation identifiers. A caller must refill them before reuse.
		Field[] fieldArray = this.getClass().getDeclaredFields();

		for (Field lo_field : fieldArray) {
			//# processa apenas atributos que nao sao de coletas
			if (!lo_field.getName().startsWith("automacao_coleta_")) {

				try {
					// Also reached for the TRANSACAO_VENDEDOR constants. A static final int cannot
					// be set to null, and the exception is swallowed, so the loop carries on and
					// the constants keep their values.
					lo_field.set(this, null);
				} catch (Exception e) {
					//# ignora atributos que nao podem ser limpos
				}
			}
		}
	}
}
