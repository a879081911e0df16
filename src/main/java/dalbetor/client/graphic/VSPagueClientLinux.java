/*
 * Builds the Linux client: the base DalbeTorClient constructor runs first, and then the serial
 * library for the JVM's architecture is extracted from the application jar.
 */
package dalbetor.client.graphic;

import lib.VBIApplication;
import lib.VBIMain;
import lib.file.VBIFile;
import lib.file.VBIFileJar;

import dalbetor.client.interaction.DalbeTorClientToServer;

public class VSPagueClientLinux extends
        DalbeTorClient
{

  // construtor

  VSPagueClientLinux(
          String clientId,
          VBIApplication ao_application,
          VSPagueClientArguments ao_arguments,
          Class<? extends DalbeTorClientToServer> ac_client_to_server
  ) throws Throwable
  {
    // cria a aplicacao

    super(clientId, ao_application, ao_arguments, ac_client_to_server);

    // obtem o arquivo jar da aplicacao

    final VBIFileJar lo_jar_vspagueclient = VBIMain.ApplicationJarfileGet();

    // extrai a biblioteca serial conforme a arquitetura

    try
    {
      // extrai a biblioteca

      if (lo_jar_vspagueclient != null) {
        // Any architecture string containing "64" picks the x86_64 library, and anything else
        // picks i386; extraction is skipped when no jar is returned.
        lo_jar_vspagueclient.FileExtract(VBIMain.JAVA_VM_ARCHITECTURE.contains("64") ? "VBI/comm/linux/x86_64/librxtxSerial.so" : "VBI/comm/linux/i386/librxtxSerial.so");
      }
    }
    catch (final VBIFile.VBIFileException ex)
    {
      // A missing library is only logged, so the client is still created.
      LOGGER.error("arquivo nao encontrado",ex);
    }
  }
}
