/*
 * Carries the command line and automation port for one client instance, and turns command-line
 * flags into the answers the client asks for: trace, driver mode, keep-connected, silent
 * activation and environment.
 */
package dalbetor.client.graphic;

import lib.comm.structure.VeSCommSocketConfiguration;
import lib.type.VeSInteger;
import lib.xml.VBIXmlException;

import dalbetor.client.VSPagueClientCommandLine;

public final class VSPagueClientArguments {
  private final VSPagueClientCommandLine io_command_line;
  private final VeSInteger in_automation_port;

  public VSPagueClientArguments(
      VSPagueClientCommandLine ao_arguments,
      VeSInteger an_automation_port
  ) throws VBIXmlException {
    io_command_line = ao_arguments;
    in_automation_port = an_automation_port;
  }

  /**
   * The XML comes from a fixed fragment, not from the stored port or command line, so every call
   * gives the same one-element array.
   */
  public final String[] XmlGet() throws VBIXmlException {return new String[] { new VeSCommSocketConfiguration( "<is_host>A</is_host><in_port>1</in_port>" ).XmlGet() };}

  public final VeSInteger ApplicationPortGet() {return in_automation_port;}

  public final boolean ApplicationTraceEnable() {return io_command_line.ArgumentExists( io_command_line.MerchantApplicationTraceArgumentGet() );}

  public final VSPagueClientCommandLine CommandLineGet() {return io_command_line;}

  public boolean manterClientConectado(){
    return io_command_line.manterClientConectado();
  }

  public boolean isDriver(){
    return io_command_line.ArgumentExists(io_command_line.EstabelecimentoLojaTerminal());
  }

  public boolean isAtivacaoSilenciosa() {
    final String value = io_command_line.ValueGet("-atv");
    // Only the exact, case-sensitive value "silent" counts.
    if(value != null && value.equals("silent")){
      return true;
    }
    return false;
  }

  public String getAmbiente() {
    final String value = io_command_line.ValueGet("-env");
    // A missing or blank "-env" gives "PROD"; any other value is upper-cased, so "hml" gives
    // "HML".
    return (value != null && !value.isBlank()) ? value.toUpperCase() : "PROD";
  }
}
