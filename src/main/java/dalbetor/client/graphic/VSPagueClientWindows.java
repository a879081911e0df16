/*
 * Client for Windows. After the base client is built, it extracts the rxtxSerial.dll that matches
 * the JVM architecture from the application jar. An architecture string containing "64" (for
 * example "amd64") selects the x86_64 build; any other (for example "x86") selects i386. Without a
 * jar nothing is extracted, and extraction errors are only logged.
 */
package dalbetor.client.graphic;

import lib.VBIApplication;
import lib.VBIMain;
import lib.file.VBIFile;
import lib.file.VBIFileJar;

import dalbetor.client.interaction.DalbeTorClientToServer;

public class VSPagueClientWindows extends
        DalbeTorClient
{

  // construtor

  VSPagueClientWindows(
          String clientId,
          VBIApplication ao_application,
          VSPagueClientArguments ao_arguments,
          Class<? extends DalbeTorClientToServer> ac_client_to_server
  ) throws Throwable
  {
    // cria a aplicacao

    super(clientId, ao_application, ao_arguments, ac_client_to_server);

    // extrai a biblioteca serial conforme a arquitetura (sem o jar nada e extraido)

    final VBIFileJar lo_jar_vspagueclient = VBIMain.ApplicationJarfileGet();

    try
    {
      if (lo_jar_vspagueclient != null) {
        // A plain substring test chooses the build; "amd64" gives x86_64, "x86" gives i386.
        lo_jar_vspagueclient.FileExtract(VBIMain.JAVA_VM_ARCHITECTURE.contains("64") ? "VBI/comm/windows/x86_64/rxtxSerial.dll" : "VBI/comm/windows/i386/rxtxSerial.dll");
      }
    }
    catch (final VBIFile.VBIFileException ex)
    {
      // A failure is logged and construction continues without the library.
      LOGGER.error("arquivo nao encontrado",ex);
    }
  }
}
