/*
 * Serializable holder for the four working-key byte arrays received with the transaction
 * configuration. They are set once in the constructor and read back through the getters.
 */
package dalbetor.structure;

import java.io.Serializable;

/**
 * Chaves de trabalho enviadas pelo servidor junto com a configuracao da transacao.
 */
public class VSPagueConfiguracaoChavesCriptograficas
        implements Serializable {

    private static final long serialVersionUID = 1L;

    private final byte[] ih_pin_working_key;
    private final byte[] ih_pin_des_working_key;
    private final byte[] ih_working_key;
    private final byte[] ih_working_key_crypt;

    /**
     * The arrays are stored by reference without copying. A caller that changes an array after
     * construction therefore changes what the getters return. No length or null check is made.
     */
    public VSPagueConfiguracaoChavesCriptograficas(byte[] ah_pin_working_key, byte[] ah_pin_des_working_key, byte[] ah_working_key, byte[] ah_working_key_crypt) {
        ih_pin_working_key = ah_pin_working_key;
        ih_pin_des_working_key = ah_pin_des_working_key;
        ih_working_key = ah_working_key;
        ih_working_key_crypt = ah_working_key_crypt;
    }

    public byte[] getPinWorkingKey() {
        return ih_pin_working_key;
    }

    public byte[] getPinDesWorkingKey() {
        return ih_pin_des_working_key;
    }

    public byte[] getWorkingKey() {
        return ih_working_key;
    }

    public byte[] getWorkingKeyCrypt() {
        return ih_working_key_crypt;
    }
}
