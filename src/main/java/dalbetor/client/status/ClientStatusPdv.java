/*
 * Writes ".active/status.atv" under the working directory each time loadStatusPdv runs. The file
 * holds version, host name, client id, start time and the status INICIADO, as key=value lines.
 */
package dalbetor.client.status;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lib.VBIMain;
import lib.type.VBIDatetime;

import dalbetor.client.graphic.DalbeTorClient;

/**
 * Situacao do PDV para o integrador: ".active/status.atv" (mesmo diretorio da ativacao
 * silenciosa) com versao, host, client e horario de inicio.
 */
public class ClientStatusPdv {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientStatusPdv.class);
    private static final String PATH = ".active/";
    private static final String FILE_NAME = "status.atv";

    public static void loadStatusPdv(DalbeTorClient ao_client, String as_versao) {
        final File lo_diretorio = new File(PATH);
        // If the directory cannot be created, opening the file fails and the IOException is logged
        // below.
        lo_diretorio.mkdirs();
        // Append is false, so each start replaces the previous status file.
        try (FileWriter lo_out = new FileWriter(new File(lo_diretorio, FILE_NAME), false)) {
            lo_out.write("versao=" + as_versao + "\n");
            lo_out.write("hostname=" + VBIMain.HOST_NAME + "\n");
            lo_out.write("client=" + ao_client.getClientId() + "\n");
            // The start time is written as yyyyMMddHHmmss, e.g. 20240131143005 for 14:30:05 on 31
            // Jan 2024.
            lo_out.write("inicio=" + new VBIDatetime().toString("yyyyMMddHHmmss") + "\n");
            lo_out.write("status=INICIADO\n");
        } catch (IOException ex) {
            // A write failure is only logged; the caller goes on.
            LOGGER.warn("nao foi possivel gravar {}{}", PATH, FILE_NAME, ex);
        }
    }
}
