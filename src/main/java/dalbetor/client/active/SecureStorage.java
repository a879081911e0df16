/*
 * Stores small named blobs as AES-GCM encrypted files "<name>.dat". Each write draws a fresh
 * 12-byte IV and stores it in front of the ciphertext and its 16-byte tag; read splits the file at
 * the same offset. The key is derived on every call from the device hash, so nothing secret is
 * stored and a file taken to a machine with another identity fails tag verification on read.
 */
package dalbetor.client.active;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Arquivos cifrados (AES-GCM) no diretorio ".security" do diretorio de trabalho; a chave vem da
 * identidade desta maquina, entao o conteudo so e legivel nela.
 */
public class SecureStorage {

    private static final SecureStorage INSTANCE = new SecureStorage();
    /**
     * GCM nonce length; read assumes the first 12 bytes of each file are the IV.
     */
    private static final int IV_TAMANHO = 12;

    private final File io_diretorio = new File(System.getProperty("user.dir"), ".security");

    private SecureStorage() {
    }

    public static SecureStorage getInstance() {
        return INSTANCE;
    }

    /** Garante o diretorio; true quando existe e aceita gravacao. */
    public boolean check() {
        if (!io_diretorio.isDirectory()) {
            io_diretorio.mkdirs();
        }
        // A failed mkdirs is not reported by itself; the result reflects the directory's final
        // state.
        return io_diretorio.isDirectory() && io_diretorio.canWrite();
    }

    /** Conteudo decifrado; null quando o arquivo nao existe. */
    public byte[] read(String as_nome) throws IOException, GeneralSecurityException {
        final File lo_arquivo = new File(io_diretorio, as_nome + ".dat");
        if (!lo_arquivo.isFile()) {
            return null;
        }
        final byte[] lh_arquivo = Files.readAllBytes(lo_arquivo.toPath());
        final Cipher lo_cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag is verified inside doFinal, so changed bytes or a different key raise an
        // exception instead of returning data; a file shorter than the IV also ends in an
        // exception.
        lo_cipher.init(Cipher.DECRYPT_MODE, ChaveGet(), new GCMParameterSpec(128, lh_arquivo, 0, IV_TAMANHO));
        return lo_cipher.doFinal(lh_arquivo, IV_TAMANHO, lh_arquivo.length - IV_TAMANHO);
    }

    public void write(String as_nome, byte[] ah_dados) throws IOException, GeneralSecurityException {
        check();
        final byte[] lh_iv = new byte[IV_TAMANHO];
        // A new random IV for every write, because GCM must never reuse an IV with the same key.
        new SecureRandom().nextBytes(lh_iv);
        final Cipher lo_cipher = Cipher.getInstance("AES/GCM/NoPadding");
        lo_cipher.init(Cipher.ENCRYPT_MODE, ChaveGet(), new GCMParameterSpec(128, lh_iv));
        final byte[] lh_cifrado = lo_cipher.doFinal(ah_dados);
        // Layout: IV, then ciphertext with the tag appended; 100 bytes of data become 12 + 100 +
        // 16 = 128 bytes on disk.
        final byte[] lh_arquivo = Arrays.copyOf(lh_iv, IV_TAMANHO + lh_cifrado.length);
        System.arraycopy(lh_cifrado, 0, lh_arquivo, IV_TAMANHO, lh_cifrado.length);
        Files.write(new File(io_diretorio, as_nome + ".dat").toPath(), lh_arquivo);
    }

    private static SecretKeySpec ChaveGet() throws GeneralSecurityException {
        // Hashing the hex device hash again yields exactly 32 bytes, an AES-256 key; the call may
        // wait for the first device hash computation to finish.
        final byte[] lh_chave = MessageDigest.getInstance("SHA-256").digest(DeviceIdentityManager.getDeviceHashSync().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(lh_chave, "AES");
    }
}
