// Replacement of the maker's framework class, written for this project from its callers.
package lib.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import lib.type.VeSException;

/** A file read by position, and static file helpers. */
public class VBIFile {

    public static final String NAME_SEPARATOR = File.separator;

    public static class VBIFileException
        extends VeSException {

        private static final long serialVersionUID = 1L;

        public VBIFileException(String as_message, Throwable ao_cause) {
            super(as_message, ao_cause);
        }
    }

    public static class VBIFileFileNotFoundException
        extends VBIFileException {

        private static final long serialVersionUID = 1L;

        public VBIFileFileNotFoundException(String as_message, Throwable ao_cause) {
            super(as_message, ao_cause);
        }
    }

    public static class VBIFileInputOutputException
        extends VBIFileException {

        private static final long serialVersionUID = 1L;

        public VBIFileInputOutputException(String as_message, Throwable ao_cause) {
            super(as_message, ao_cause);
        }
    }

    private final String is_name;
    private RandomAccessFile io_file;

    public VBIFile(String as_name) {
        is_name = as_name;
    }

    public void Open() throws VBIFileFileNotFoundException {
        try {
            io_file = new RandomAccessFile(is_name, "r");
        } catch (FileNotFoundException ex) {
            throw new VBIFileFileNotFoundException("Arquivo não encontrado: " + is_name, ex);
        }
    }

    public boolean Opened() {
        return io_file != null;
    }

    public void Close() throws VBIFileInputOutputException {
        try {
            io_file.close();
            io_file = null;
        } catch (IOException ex) {
            throw new VBIFileInputOutputException("Erro ao fechar " + is_name, ex);
        }
    }

    public long LengthGet() throws VBIFileInputOutputException {
        try {
            return io_file.length();
        } catch (IOException ex) {
            throw new VBIFileInputOutputException("Erro ao ler o tamanho de " + is_name, ex);
        }
    }

    /** Up to an_length bytes from an_position (fewer at the end of the file). */
    public byte[] Read(long an_length, long an_position) throws VBIFileInputOutputException {
        try {
            byte[] lh_data = new byte[(int) Math.max(0, Math.min(an_length, io_file.length() - an_position))];
            io_file.seek(an_position);
            io_file.readFully(lh_data);
            return lh_data;
        } catch (IOException ex) {
            throw new VBIFileInputOutputException("Erro ao ler " + is_name, ex);
        }
    }

    public static boolean FileExists(String as_name) {
        return new File(as_name).isFile();
    }

    public static boolean FileDelete(String as_name) {
        return new File(as_name).delete();
    }

    /** Renames as_from to as_to inside the folder as_folder ("" = current), replacing as_to. */
    public static boolean FileRename(String as_folder, String as_from, String as_to) {
        try {
            Files.move(new File(as_folder.isEmpty() ? null : as_folder, as_from).toPath(),
                new File(as_folder.isEmpty() ? null : as_folder, as_to).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /** Size in bytes, -1 when the file does not exist. */
    public static long FileSizeGet(String as_name) {
        File lo_file = new File(as_name);
        return lo_file.isFile() ? lo_file.length() : -1;
    }

    public static void ByteToFile(String as_name, byte[] ah_data, boolean ab_append) throws VBIFileFileNotFoundException, VBIFileInputOutputException {
        try (OutputStream lo_out = Output(as_name, ab_append)) {
            lo_out.write(ah_data);
        } catch (IOException ex) {
            throw new VBIFileInputOutputException("Erro ao gravar " + as_name, ex);
        }
    }

    /** Writes the serialized object, GZIP-compressed when ab_compress; FileToObject reads it with the same flag. */
    public static void ObjectToFile(String as_name, Object ao_object, boolean ab_compress) throws VBIFileFileNotFoundException, VBIFileInputOutputException {
        try (OutputStream lo_file = Output(as_name, false);
            ObjectOutputStream lo_out = new ObjectOutputStream(ab_compress ? new GZIPOutputStream(lo_file) : new BufferedOutputStream(lo_file))) {
            lo_out.writeObject(ao_object);
        } catch (IOException ex) {
            throw new VBIFileInputOutputException("Erro ao gravar " + as_name, ex);
        }
    }

    public static Object FileToObject(String as_name, boolean ab_compress) throws VBIFileFileNotFoundException, VBIFileInputOutputException {
        InputStream lo_file;
        try {
            lo_file = new FileInputStream(as_name);
        } catch (FileNotFoundException ex) {
            throw new VBIFileFileNotFoundException("Arquivo não encontrado: " + as_name, ex);
        }
        try (ObjectInputStream lo_in = new ObjectInputStream(ab_compress ? new GZIPInputStream(lo_file) : new BufferedInputStream(lo_file))) {
            return lo_in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new VBIFileInputOutputException("Erro ao ler " + as_name, ex);
        } finally {
            try {
                lo_file.close();
            } catch (IOException ex) {
                // already read
            }
        }
    }

    private static OutputStream Output(String as_name, boolean ab_append) throws VBIFileFileNotFoundException {
        try {
            return new FileOutputStream(as_name, ab_append);
        } catch (FileNotFoundException ex) {
            throw new VBIFileFileNotFoundException("Arquivo não pode ser criado: " + as_name, ex);
        }
    }
}
