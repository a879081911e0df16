// Replacement of the maker's framework class, written for this project from its callers.
package lib.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** A jar file whose entries can be copied out. */
public class VBIFileJar
    extends JarFile {

    public static class VBIFileJarEntryNotFoundException
        extends VBIFile.VBIFileException {

        private static final long serialVersionUID = 1L;

        public VBIFileJarEntryNotFoundException(String as_message) {
            super(as_message, null);
        }
    }

    public VBIFileJar(String as_name) throws IOException {
        super(as_name);
    }

    /** Copies the entry into the current folder under its own file name; returns that name. */
    public String FileExtract(String as_entry) throws VBIFileJarEntryNotFoundException, VBIFile.VBIFileInputOutputException {
        JarEntry lo_entry = getJarEntry(as_entry);
        if (lo_entry == null) {
            throw new VBIFileJarEntryNotFoundException("Entrada " + as_entry + " não encontrada em " + getName());
        }
        String ls_name = new File(as_entry).getName();
        try (InputStream lo_in = getInputStream(lo_entry)) {
            Files.copy(lo_in, new File(ls_name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new VBIFile.VBIFileInputOutputException("Erro ao extrair " + as_entry, ex);
        }
        return ls_name;
    }
}
