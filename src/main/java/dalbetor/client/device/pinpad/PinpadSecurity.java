/*
 * Holds the key material for an encrypted link with a pinpad. init generates an RSA key pair:
 * getPublicKey hands out its modulus, and CRKSecDecode RSA-decrypts a buffer with it. It also
 * holds a symmetric key kSec, which the caller stores with setkSec. encryptPacket frames clear
 * data with a length and a CRC-16, pads it to 16-byte blocks and AES-CBC encrypts it with kSec.
 * decryptPacket reverses this after stripping framing bytes and removing DC3 bytes. kSec must be
 * set before either packet method is called.
 */
package dalbetor.client.device.pinpad;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import lib.VeSUtil;
import lib.security.VBISecurity;
import lib.type.VeSString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinpadSecurity {

    private static final Logger LOGGER = LoggerFactory.getLogger(PinpadSecurity.class);
    private KeyPair keyPair;
    private byte[] kSec;
    private byte[] kPublic;
    private BigInteger publicExp;
    
    /**
     * Builds a 2048-bit RSA key pair. If the RSA algorithm is unavailable, the failure is only
     * logged and the instance is still returned, with keyPair and publicExp left null.
     */
    public static PinpadSecurity init() {

        PinpadSecurity pinpadSecurity = new PinpadSecurity();
        
        try {
            
            KeyPairGenerator keyGen =
                    KeyPairGenerator.getInstance("RSA");

            int keySizeBits = 2048;
            keyGen.initialize(keySizeBits);

            pinpadSecurity.keyPair = keyGen.generateKeyPair();
            pinpadSecurity.publicExp = pinpadSecurity.getRsaPublicKey().getPublicExponent();

        } catch (NoSuchAlgorithmException ex) {
            
            LOGGER.warn("problema na criacao de chama RSA para comunicacao segura", ex);
        }
        
        return pinpadSecurity;
    }
    
    public byte[] encrypt(byte[] dataClear) throws Exception {

        return VBISecurity.AESEncrypt(
                getkSec(),
                dataClear,
                VBISecurity.CIPHER_MODE.CBC,
                VBISecurity.PADDING.NoPadding);
    }

    public byte[] decrypt(byte[] dataEncrypt) throws Exception {

        return VBISecurity.AESDecrypt(
                getkSec(),
                dataEncrypt,
                VBISecurity.CIPHER_MODE.CBC,
                VBISecurity.PADDING.NoPadding
        );
    }

    public byte[] CRKSecDecode(byte[] buffer) throws Exception {

        return VBISecurity.RSADecrypt(
                keyPair,
                buffer,
                VBISecurity.CIPHER_MODE.ECB,
                VBISecurity.PADDING.PKCS1Padding
        );
    }
    
    public byte[] getPublicKey() {
        
        byte[] modulus = getRsaPublicKey().getModulus().toByteArray();
        
        // A 2048-bit RSA modulus has its top bit set, so BigInteger.toByteArray returns 257 bytes
        // with a leading zero sign byte. Dropping index 0 yields the 256-byte unsigned modulus.
        return Arrays.copyOfRange(modulus, 1, modulus.length);
    }

    public byte[] getkSec() {
        return kSec;
    }

    public void setkSec(byte[] kSec) {
        this.kSec = kSec;
    }

    private RSAPublicKey getRsaPublicKey() {
        return (RSAPublicKey)keyPair.getPublic();
    }

    public RSAPrivateKey getRsaPrivateKey() {
        return (RSAPrivateKey)keyPair.getPrivate();
    }
    
    public BigInteger getExcponent() {
        return this.publicExp;
    }

    public byte[] encryptPacket(byte[] clrData) throws Exception {
        
        byte[] dataCrc = VBISecurity.CRC16Compute(clrData);
        
        // Reserves four header bytes, two for the length and two for the CRC, which relies on
        // CRC16Compute returning exactly two bytes.
        ByteBuffer buffer = ByteBuffer.allocate(4 + clrData.length);
        
        // Writes the length as four hex digits padded with zeros on the left. For example, 10
        // bytes gives "A", then "000A", which becomes the two bytes 00 0A; decryptPacket reads
        // them back as an unsigned big-endian short.
        String dataLenBynary = VeSString.Align(Long.toHexString(clrData.length).toUpperCase(), 4, VeSString.ALIGN_RIGHT, "0");
        
        buffer.put(VeSUtil.HexaToByte(dataLenBynary));
        buffer.put(dataCrc);
        buffer.put(clrData);

        byte[] rawBlock = buffer.array();

        // Zero-fills to a multiple of 16 because the cipher runs with NoPadding. For example, 10
        // data bytes give a 14-byte block, padding 2, total 16. An exact multiple gives 16 here,
        // which is reset to 0.
        int paddingNeeded = 16 - (rawBlock.length % 16);

        if (paddingNeeded == 16) {

            paddingNeeded = 0;
        }
        
        byte[] paddedBlock = Arrays.copyOf(rawBlock, rawBlock.length + paddingNeeded);

        byte[] ciphertext = encrypt(paddedBlock);

        byte[] pktdata = new byte[1 + ciphertext.length];
        
        // The encrypted block is sent behind a single fixed lead byte, so a 16-byte ciphertext
        // yields a 17-byte packet.
        pktdata[0] = 0x12;
        
        System.arraycopy(ciphertext, 0, pktdata, 1, ciphertext.length);
        
        return pktdata;
    }
    
    public byte[] decryptPacket(byte[] pktData) throws Exception {
        
        // Leitura do pacote recebido:
            
        // Retira STX (1 byte), retira comando (1 byte)
            
        byte[] ciphertext = new byte[pktData.length - 5];
        // Skips the first two bytes and leaves out the last three. For example, a 22-byte packet
        // gives the 17 bytes at indexes 2 to 18.
        System.arraycopy(pktData, 2, ciphertext, 0, ciphertext.length);

        // DC3 bytes are removed before decryption. In the example above, one such byte takes the
        // 17 bytes back to a single 16-byte AES block.
        ciphertext = this.receiveDC3Retirar(ciphertext);

        // 2. Descriptografar o dado
        byte[] decryptedBlock = this.decrypt(ciphertext);

        // 3. Extrair LL, CRC e DATA usando ByteBuffer
        ByteBuffer buffer = ByteBuffer.wrap(decryptedBlock);

        // Lê os 2 primeiros bytes (LL) como um Inteiro de 16 bits sem sinal (0-65535) - Big Endian
        int dataLen = buffer.getShort() & 0xFFFF;

        // Lê os 2 bytes seguintes (CRC)
        byte[] receivedCrc = new byte[2];
        buffer.get(receivedCrc);

        // Lê exatamente os bytes do dado útil (o resto é padding)
        byte[] clrData = new byte[dataLen];
        // Any padding after dataLen bytes is ignored. A dataLen larger than the remaining
        // decrypted bytes makes ByteBuffer.get throw BufferUnderflowException.
        buffer.get(clrData);

        // 4. Validar a integridade usando o CRC interno
        byte[] calculatedCrc = VBISecurity.CRC16Compute(clrData);

        // The CRC is recomputed over the extracted data only, the same bytes encryptPacket
        // computed it over before framing.
        if (!Arrays.equals(calculatedCrc, receivedCrc)) {
            
            throw new Exception("Erro Fatal: CRC-16 inconsistente (Integridade violada).");
        }
        
        return clrData;
    }
    
    /**
     * Each DC3 byte is dropped, and bit 5 is cleared in the byte that followed it, which now sits
     * at the same index. For example, 13 33 becomes 13. The search resumes after that restored
     * byte, so it is not removed again. Any exception is logged, and the array is returned as it
     * stood.
     */
    private byte[] receiveDC3Retirar(byte[] receive) {
        
        int indiceInicio = 0;
        
        int indiceAtual;
        
        final byte[] DC3 = new byte[] {(byte) 0x13}; 
        
        try { 
 
            while ((indiceAtual = VeSUtil.ArrayIndexOf(receive, DC3, indiceInicio)) >= 0) { 

                receive = (byte[])VeSUtil.ArrayConcatenate(
                    VeSUtil.ArrayTruncate(receive, 0, indiceAtual), 
                    VeSUtil.ArrayTruncate(receive, indiceAtual + 1, receive.length));

                indiceInicio = indiceAtual + 1; 

                receive[indiceAtual] &= ~(1 << 5);
            } 

            return receive;

        } catch (Exception ex) { 

            LOGGER.error("nao foi possivel remover o caracter DC3", ex);
        } 
        
        return receive;

    }
}
