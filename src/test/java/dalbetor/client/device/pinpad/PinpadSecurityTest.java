package dalbetor.client.device.pinpad;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;

/** The pinpad's secure channel: session key exchange, then packets both ways. */
class PinpadSecurityTest {

    @Test
    void packetComesBackWholeAndDamagedOneIsRefused() throws Exception {
        PinpadSecurity lo_security = PinpadSecurity.init();

        // The pinpad encrypts its session key with the public key (modulus, exponent) the client sent.
        byte[] lh_session_key = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        Cipher lo_rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        lo_rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
            new RSAPublicKeySpec(new BigInteger(1, lo_security.getPublicKey()), lo_security.getExcponent())));
        lo_security.setkSec(lo_security.CRKSecDecode(lo_rsa.doFinal(lh_session_key)));
        assertArrayEquals(lh_session_key, lo_security.getkSec());

        // 28 bytes: with length and CRC the block is 32 bytes, so the last AES block is all data.
        byte[] lh_data = "GIN00200000000000000000000ok".getBytes(StandardCharsets.US_ASCII);
        byte[] lh_packet = lo_security.encryptPacket(lh_data);
        assertArrayEquals(lh_data, lo_security.decryptPacket(frame(lh_packet)));

        lh_packet[lh_packet.length - 1] ^= 0x01;
        Exception lo_error = assertThrows(Exception.class, () -> lo_security.decryptPacket(frame(lh_packet)));
        assertTrue(lo_error.getMessage().contains("CRC-16"), lo_error.getMessage());
    }

    /**
     * The packet as it arrives from the pinpad: STX, packet (bytes 0x13, 0x16 and 0x17 of the
     * ciphertext escaped as DC3 + byte|0x20), ETB and the two frame CRC bytes (not checked here).
     */
    private static byte[] frame(byte[] ah_packet) {
        ByteArrayOutputStream lo_frame = new ByteArrayOutputStream();
        lo_frame.write(0x16);
        lo_frame.write(ah_packet[0]);
        for (int ln_i = 1; ln_i < ah_packet.length; ln_i++) {
            int ln_byte = ah_packet[ln_i] & 0xFF;
            if (ln_byte == 0x13 || ln_byte == 0x16 || ln_byte == 0x17) {
                lo_frame.write(0x13);
                ln_byte |= 0x20;
            }
            lo_frame.write(ln_byte);
        }
        lo_frame.write(0x17);
        lo_frame.write(0);
        lo_frame.write(0);
        return lo_frame.toByteArray();
    }
}
