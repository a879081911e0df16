package dalbetor.client.graphic;

import dalbetor.client.device.DalbeTorPinpad;
import dalbetor.client.interaction.DalbeTorClientTransactionManager;

/**
 * Interface básica para um cliente DalbeTor.
 */
public interface IVSPagueClient
  {
/**
 * Obtém o gerenciador de transações. 
 * @return Gerenciador de transações.
 */
  public DalbeTorClientTransactionManager getTransactionManager();

/**
 * Trata exceção.
 * 
 * @param as_message
 *            Mensagem geral.
 * @param as_message_friendly
 *            Mensagem ao usuário.
 * @param ao_exception
 *            Exceção lançada.
 */
  void clientException(String as_message, String as_message_friendly, Throwable ao_exception);

/**
 * Trata exceção.
 * 
 * @param ao_exception
 *            Exceção lançada.
 */
  void clientException(Throwable ao_exception);

/**
 * Trata exceção.
 * 
 * @param as_message
 *            Mensagem inicial.
 * @param ao_exception
 *            Exceção lançada.
 */
  void clientException(String as_message, Throwable ao_exception);

/**
 * Trata exceção.
 * 
 * @param as_message
 *            Mensagem inicial.
 */
  void clientException(String as_message);

  /**
   * Implementations return the pinpad this client works with. The interface sets no rule on when
   * it is available.
   */
  public DalbeTorPinpad getPinpad();

/**
 * Obtém um valor que indica se o cliente está visível.
 * 
 * @return Valor que indica se o cliente está visível.
 */
  public boolean isVisible();

/**
 * Obtém se o cliente está ativo.
 * 
 * @return Verdadeiro para cliente ativo; Falso, caso contrário.
 */
  public boolean isActive();
 
/**
 * Obtém um valor que indica se deve ser carregado arquivos de configuração na inicialização.
 * 
 * @return Valor que indica se deve ser carregado arquivos de configuração na inicialização.
 */
  public boolean isLoadFilesConfigurationOnStart();

/**
 * Obtém o identificador tipo de processamento.
 * 
 * @return Código/Caracter representando o processamento vigente.
 */
  public String getProcessingMode();
 
/**
 * Obtém o nome da aplicação externa.
 * 
 * @return O nome da aplicação externa.
 */
  public String applicationExternalName();
 
/**
 * Obtém o documento do client.
 * 
 * @return O documento do client.
 */
  public String getDocumento();

/**
 * Obtém o identificador da empresa.
 * 
 * @return O identificador da empresa.
 */
  public String getEstabelecimento();
 
/**
 * Obtém o identificador da filial.
 * 
 * @return O identificador da filial.
 */
  public String getLoja();

/**
 * Obtém o identificador de terminal.
 * 
 * @return O identificador de terminal.
 */
  public String getTerminal();

/**
 * Obtém o identificador temporário do client.
 * 
 * @return O identificador temporário do client.
 */
  public String getClientId();

/**
 * Obtém a base de URL de servidor para conexão.
 * 
 * @return Base de URL de servidor para conexão.
 */
  public String urlBaseServer();
  
  /**
   * Returns the client's token as text. This interface fixes no format or lifetime for it, so
   * callers depend on the implementation.
   */
  public String getToken();

}	// Interface
