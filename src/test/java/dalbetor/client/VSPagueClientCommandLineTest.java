/*
 * Checks how VSPagueClientCommandLine parses three forms of arguments: dash options for the
 * driver, two positional arguments for the legacy form, and option sets such as -elt with
 * -breakconnection. It also checks the Help text. Each test builds a fresh parser from a string
 * array and queries it through the flag-name getters or literal flags.
 */
package dalbetor.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The command line as VSPagueClient, VSPagueClientMain and VSPagueClientMainInstance read it. */
class VSPagueClientCommandLineTest {

    @Test
    void driverArguments() {
        String[] la_arguments = { "-h", "127.0.0.1", "-p", "60606", "-l", "60906", "-elt" };
        VSPagueClientCommandLine lo_command_line = new VSPagueClientCommandLine(la_arguments);

        // The getters return flag names, which must match -h, -p and -l as given in the array.
        assertTrue(lo_command_line.ArgumentExists(lo_command_line.ServerHostArgumentGet()));
        assertEquals("127.0.0.1", lo_command_line.ValueGet(lo_command_line.ServerHostArgumentGet()));
        assertEquals("60606", lo_command_line.ValueGet(lo_command_line.ServerDefaultPortArgumentGet()));
        assertEquals("60906", lo_command_line.ValueGet(lo_command_line.MerchantApplicationPortArgumentGet()));
        assertTrue(lo_command_line.isDriver());
        // -elt comes last with nothing after it, so its value is null even though the flag is
        // present.
        assertNull(lo_command_line.ValueGet(lo_command_line.EstabelecimentoLojaTerminal()));
        assertFalse(lo_command_line.LegadoManter());
        assertFalse(lo_command_line.manterClientConectado());
        assertFalse(lo_command_line.ArgumentExists(lo_command_line.Tls()));
        // -atv was not given, so its value is null.
        assertNull(lo_command_line.ValueGet("-atv"));
        // ArgumentsGet must give back the same arguments in the same order.
        assertArrayEquals(la_arguments, lo_command_line.ArgumentsGet());
    }

    @Test
    void otherForms() {
        // Two positional arguments, host:port and a port, select the legacy form, which is not a
        // driver.
        VSPagueClientCommandLine lo_legacy = new VSPagueClientCommandLine(new String[] { "127.0.0.1:60606", "60609" });
        assertTrue(lo_legacy.LegadoManter());
        assertFalse(lo_legacy.isDriver());

        // -elt takes x as its value here, and -breakconnection makes manterClientConectado return
        // true.
        VSPagueClientCommandLine lo_auto = new VSPagueClientCommandLine(new String[] { "-elt", "x", "-breakconnection", "-env", "dev" });
        assertEquals("x", lo_auto.ValueGet(lo_auto.EstabelecimentoLojaTerminal()));
        assertTrue(lo_auto.isDriver());
        assertTrue(lo_auto.manterClientConectado());
        assertEquals("dev", lo_auto.ValueGet("-env"));
        assertFalse(lo_auto.LegadoManter());
        // An -env value on its own does not select the legacy form.
        assertFalse(new VSPagueClientCommandLine(new String[] { "-env", "QA" }).LegadoManter());
    }

    @Test
    void helpListsTheClientArguments() {
        String ls_help = new VSPagueClientCommandLine(new String[0]).Help();

        // Each client flag must appear between tabs, as one column of the listing.
        for (String ls_argument : new String[] { "-h", "-p", "-l", "-m", "-a", "-s" }) {
            assertTrue(ls_help.contains("\t" + ls_argument + "\t"), ls_argument);
        }
        assertTrue(ls_help.contains("Argumentos do V$PagueClient:"));
        assertTrue(ls_help.contains("60606") && ls_help.contains("60609"));
    }
}
