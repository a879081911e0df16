// Replacement of the maker's framework class, written for this project from its callers.
package lib.security;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Cryptographic helpers on the JDK (JCE). */
public class VBISecurity {

    public enum CIPHER_MODE { CBC, ECB }

    public enum PADDING { NoPadding, PKCS1Padding }

    /** AES with the given key (16, 24 or 32 bytes); CBC uses a zero IV on both ends. */
    public static byte[] AESEncrypt(byte[] ah_key, byte[] ah_data, CIPHER_MODE ae_mode, PADDING ae_padding) throws GeneralSecurityException {
        return AES(Cipher.ENCRYPT_MODE, ah_key, ah_data, ae_mode, ae_padding);
    }

    public static byte[] AESDecrypt(byte[] ah_key, byte[] ah_data, CIPHER_MODE ae_mode, PADDING ae_padding) throws GeneralSecurityException {
        return AES(Cipher.DECRYPT_MODE, ah_key, ah_data, ae_mode, ae_padding);
    }

    private static byte[] AES(int an_operation, byte[] ah_key, byte[] ah_data, CIPHER_MODE ae_mode, PADDING ae_padding) throws GeneralSecurityException {
        Cipher lo_cipher = Cipher.getInstance("AES/" + ae_mode + "/" + ae_padding);
        SecretKeySpec lo_key = new SecretKeySpec(ah_key, "AES");
        if (ae_mode == CIPHER_MODE.CBC) {
            lo_cipher.init(an_operation, lo_key, new IvParameterSpec(new byte[16]));
        } else {
            lo_cipher.init(an_operation, lo_key);
        }
        return lo_cipher.doFinal(ah_data);
    }

    /** RSA decryption with the private key of the pair. */
    public static byte[] RSADecrypt(KeyPair ao_key_pair, byte[] ah_data, CIPHER_MODE ae_mode, PADDING ae_padding) throws GeneralSecurityException {
        Cipher lo_cipher = Cipher.getInstance("RSA/" + ae_mode + "/" + ae_padding);
        lo_cipher.init(Cipher.DECRYPT_MODE, ao_key_pair.getPrivate());
        return lo_cipher.doFinal(ah_data);
    }

    /** CRC-16/CCITT (polynomial 0x1021, initial value 0x0000), 2 bytes, most significant first. */
    public static byte[] CRC16Compute(byte[] ah_data) {
        int ln_crc = 0x0000;
        for (byte lh_byte : ah_data) {
            ln_crc ^= (lh_byte & 0xFF) << 8;
            for (int ln_bit = 0; ln_bit < 8; ln_bit++) {
                ln_crc = (ln_crc & 0x8000) != 0 ? (ln_crc << 1) ^ 0x1021 : ln_crc << 1;
            }
        }
        return new byte[] { (byte) (ln_crc >> 8), (byte) ln_crc };
    }

    /** MD5 of the file's content. */
    public static byte[] MD5Compute(String as_path) throws IOException {
        try (InputStream lo_in = Files.newInputStream(Paths.get(as_path))) {
            MessageDigest lo_md5 = MessageDigest.getInstance("MD5");
            byte[] lh_buffer = new byte[16384];
            for (int ln_read; (ln_read = lo_in.read(lh_buffer)) > 0;) {
                lo_md5.update(lh_buffer, 0, ln_read);
            }
            return lo_md5.digest();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
