/*
 * Persists one ActiveDataIntegration in SecureStorage under the name "activation", using Java
 * serialization. save turns the object into bytes and hands them to write; get reads, decrypts and
 * deserializes them. Both methods log failures and never throw them, so a caller sees null from
 * get and no signal at all from save.
 */
package dalbetor.client.active;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Leitura e gravacao dos dados de ativacao no armazenamento seguro.
 */
public class ActiveDataIntegrationUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveDataIntegrationUtil.class);
    private static final String NOME = "activation";

    /** Dados salvos; null quando nao ha ou nao podem ser lidos nesta maquina. */
    public static ActiveDataIntegration get() {
        try {
            // read gives null for a missing file; a file that fails decryption or holds another
            // class ends in the catch, also as null.
            final byte[] lh_dados = SecureStorage.getInstance().read(NOME);
            if (lh_dados == null) {
                return null;
            }
            try (ObjectInputStream lo_in = new ObjectInputStream(new ByteArrayInputStream(lh_dados))) {
                // The cast fails with ClassCastException when the stored object is of another
                // type, handled by the catch like any unreadable data.
                return (ActiveDataIntegration) lo_in.readObject();
            }
        } catch (Exception ex) {
            LOGGER.warn("dados de ativacao ilegiveis", ex);
            return null;
        }
    }

    public static void save(ActiveDataIntegration ao_dados) {
        try {
            final ByteArrayOutputStream lo_bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream lo_out = new ObjectOutputStream(lo_bytes)) {
                lo_out.writeObject(ao_dados);
            }
            // Errors are only logged, so the caller cannot tell whether the save succeeded.
            SecureStorage.getInstance().write(NOME, lo_bytes.toByteArray());
        } catch (Exception ex) {
            LOGGER.error("nao foi possivel gravar os dados de ativacao", ex);
        }
    }
}
