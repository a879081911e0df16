/*
 * Stores and reads the BaixaTecnica record of a terminal with Java serialization, in
 * "baixa_tecnica.dat". ArchivesClientUtil places the file in the
 * "<estabelecimento>_<loja>_<terminal>" subdirectory when all three ids are given, otherwise in
 * the working directory. save does not create that subdirectory, so createDir must run first.
 */
package dalbetor.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.device.BaixaTecnica;

/**
 * Keeps the last pinpad identity (BaixaTecnica) of a merchant/store/terminal in a file beside the
 * terminal's other files.
 */
public class BaixaTecnicaUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaixaTecnicaUtil.class);
    private static final String ARQUIVO = "baixa_tecnica.dat";

    private static File ArquivoGet(String as_estabelecimento, String as_loja, String as_terminal) {
        // The path is made absolute so that getParentFile in createDir gives the directory, even
        // for a relative file name.
        return new File(ArchivesClientUtil.getArchive(as_estabelecimento, as_loja, as_terminal, ARQUIVO)).getAbsoluteFile();
    }

    /** The stored record, or null when there is none or it cannot be read. */
    public static BaixaTecnica get(String as_estabelecimento, String as_loja, String as_terminal) {
        final File lo_arquivo = ArquivoGet(as_estabelecimento, as_loja, as_terminal);
        // A missing file returns null without a log entry; only read failures are logged.
        if (!lo_arquivo.isFile()) return null;
        try (ObjectInputStream lo_in = new ObjectInputStream(new FileInputStream(lo_arquivo))) {
            return (BaixaTecnica) lo_in.readObject();
        } catch (Exception ex) {
            LOGGER.warn("nao foi possivel ler o arquivo de baixa tecnica {}", lo_arquivo, ex);
            return null;
        }
    }

    public static void createDir(String as_estabelecimento, String as_loja, String as_terminal) {
        final File lo_diretorio = ArquivoGet(as_estabelecimento, as_loja, as_terminal).getParentFile();
        // The directory is created only when it does not exist yet; a failure is logged and no
        // exception is thrown.
        if (lo_diretorio != null && !lo_diretorio.isDirectory() && !lo_diretorio.mkdirs())
            LOGGER.warn("nao foi possivel criar o diretorio {}", lo_diretorio);
    }

    public static void save(String as_estabelecimento, String as_loja, String as_terminal, BaixaTecnica ao_baixa_tecnica) {
        final File lo_arquivo = ArquivoGet(as_estabelecimento, as_loja, as_terminal);
        // Replaces any earlier record. If the directory is missing the open fails and is logged
        // below.
        try (ObjectOutputStream lo_out = new ObjectOutputStream(new FileOutputStream(lo_arquivo))) {
            lo_out.writeObject(ao_baixa_tecnica);
        } catch (Exception ex) {
            // Errors are logged and not thrown, so the caller cannot tell whether the record was
            // saved.
            LOGGER.error("nao foi possivel gravar o arquivo de baixa tecnica " + lo_arquivo, ex);
        }
    }
}
