package dalbetor.client.util;

import java.io.File;

/**
 * Local dos arquivos do terminal, a partir do diretorio de trabalho. Arquivos cujo nome ja traz
 * "_<estabelecimento>_<loja>_<terminal>" (.conf, .log, .error) ficam no proprio diretorio, onde a
 * carga offline e o envio de log os procuram; os demais arquivos de um terminal identificado ficam
 * no subdiretorio "<estabelecimento>_<loja>_<terminal>".
 */
public class ArchivesClientUtil {

    public static String getArchive(String as_estabelecimento, String as_loja, String as_terminal, String as_file_name) {
        final File lo_diretorio = new File(System.getProperty("user.dir"));
        if (as_estabelecimento == null || as_loja == null || as_terminal == null) {
            return new File(lo_diretorio, as_file_name).getPath();
        }
        final String ls_terminal = as_estabelecimento + "_" + as_loja + "_" + as_terminal;
        if (as_file_name.contains("_" + ls_terminal)) {
            return new File(lo_diretorio, as_file_name).getPath();
        }
        return new File(new File(lo_diretorio, ls_terminal), as_file_name).getPath();
    }
}
