/*
 * Checks that TerminalTokenValidator's constructor throws SecurityException for tokens it cannot
 * verify. The cases are a well-formed RS256 token with a zero signature, a null key and token, a
 * value that is not a token, an unsigned alg none token, and a key string that is not a key.
 */
package dalbetor.client.active;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** The licence check refuses every token it can't verify (as DalbeTorClient's start-up uses it). */
class TerminalTokenValidatorTest {

    /**
     * Encodes JSON as one unpadded base64url segment, as the token's parts are joined with dots.
     */
    private static String Parte(String as_json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(as_json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void refusesUnverifiableTokens() throws Exception {
        // a public key, but the signature was made by no one
        final String ls_key = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        // Header, payload and a signature of 256 zero bytes make a well-formed token, so the
        // refusal reads Licença inválida rather than mal formada.
        final String ls_token = Parte("{\"alg\":\"RS256\"}") + "." + Parte("{\"environment\":\"LOCALHOST\",\"device_hash\":\"x\"}") + "."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[256]);

        assertEquals("Licença inválida.", assertThrows(SecurityException.class, () -> new TerminalTokenValidator("LOCALHOST", ls_key, ls_token)).getMessage());
        assertEquals("Licença não encontrada.", assertThrows(SecurityException.class, () -> new TerminalTokenValidator("LOCALHOST", null, null)).getMessage());
        assertEquals("Licença mal formada.", assertThrows(SecurityException.class, () -> new TerminalTokenValidator("LOCALHOST", ls_key, "abc")).getMessage());
        // An alg none token with an empty signature must also be refused.
        assertThrows(SecurityException.class, () -> new TerminalTokenValidator("LOCALHOST", ls_key, Parte("{\"alg\":\"none\"}") + "." + Parte("{}") + "."));
        assertThrows(SecurityException.class, () -> new TerminalTokenValidator("LOCALHOST", "nao-e-chave", ls_token));
    }
}
