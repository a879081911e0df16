/*
 * Narrows a directory listing to names ending in a suffix drawn from a log request.
 */
package dalbetor.client.interaction;

import java.io.File;
import java.io.FilenameFilter;

import dalbetor.structure.VSPagueFileLogGet;

class LogFilenameFilter implements FilenameFilter
{
   final DalbeTorClientToServer owner;
   private final VSPagueFileLogGet io_file_log_get;

   LogFilenameFilter(final DalbeTorClientToServer server, final VSPagueFileLogGet ao_file_log_get)
   {
      owner = server;

      this.io_file_log_get = ao_file_log_get;
   }

   /** {@inheritDoc} */
   @Override
   public boolean accept(final File ao_io_file, final String as_name)
   {
      // A pattern such as "*.log" becomes ".log"; with no pattern, only names ending in ").log"
      // pass.
      return as_name.endsWith( io_file_log_get.FilenameGet() == null
                               ? ").log"
                               : io_file_log_get.FilenameGet().replace("*.",".") );
   }

}
