/*
 * Validates a compact JWS entirely in the constructor. The header's "alg" picks the key and
 * signature algorithms, the public key is rebuilt from X.509 Base64 with PEM armour and whitespace
 * removed, and the signature is checked over the encoded "header.payload" text. Only after the
 * check passes is the payload parsed for environment and device_hash. Every failure surfaces as
 * SecurityException, so an instance exists only for a verified token; isDeviceValid then compares
 * its device hash with a given one.
 */
package dalbetor.client.active;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Licenca do terminal: token JWS compacto (cabecalho.dados.assinatura, Base64 URL) emitido na
 * ativacao e assinado pelo servico; a assinatura e conferida com a chave publica recebida junto
 * (X.509 em Base64). Os dados trazem "environment" e "device_hash" (a maquina licenciada).
 * Algoritmos: RS256, ES256 e EdDSA.
 */
public class TerminalTokenValidator {

    private final String is_token;
    private final String is_environment;
    private final String is_device_hash;

    /** @throws SecurityException licenca ausente, mal formada ou com assinatura invalida. */
    public TerminalTokenValidator(String as_ambiente, String as_public_key, String as_token) {
        // Either value null means no licence at all, reported before any parsing.
        if (as_public_key == null || as_token == null) {
            throw new SecurityException("Licença não encontrada.");
        }
        final JsonObject lo_dados;
        try {
            // split drops trailing empty strings, so "a.b." gives two parts and is rejected as
            // malformed, like a token with an extra dot.
            final String[] ls_partes = as_token.trim().split("\\.");
            if (ls_partes.length != 3) {
                throw new SecurityException("Licença mal formada.");
            }
            final Base64.Decoder lo_base64 = Base64.getUrlDecoder();
            // A header without "alg" makes get return null and getAsString throw, which the
            // generic catch reports as "Licença inválida.".
            final String ls_alg = JsonParser.parseString(new String(lo_base64.decode(ls_partes[0]), StandardCharsets.UTF_8)).getAsJsonObject().get("alg").getAsString();
            final String ls_key_alg;
            final String ls_sig_alg;
            switch (ls_alg) {
                case "RS256" -> { ls_key_alg = "RSA"; ls_sig_alg = "SHA256withRSA"; }
                // JWS carries ES256 signatures as raw r||s (64 bytes), not DER, hence the P1363
                // form of the algorithm.
                case "ES256" -> { ls_key_alg = "EC"; ls_sig_alg = "SHA256withECDSAinP1363Format"; }
                case "EdDSA" -> { ls_key_alg = "Ed25519"; ls_sig_alg = "Ed25519"; }
                default -> throw new SecurityException("Algoritmo de licença não suportado: " + ls_alg);
            }
            // Accepts a PEM block or bare Base64: the BEGIN/END lines and all whitespace go before
            // standard (not URL) Base64 decoding.
            final String ls_key = as_public_key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            final PublicKey lo_key = KeyFactory.getInstance(ls_key_alg).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(ls_key)));
            final Signature lo_signature = Signature.getInstance(ls_sig_alg);
            lo_signature.initVerify(lo_key);
            // The signed input is the header and payload exactly as received in Base64 URL form,
            // joined by '.', not their decoded JSON.
            lo_signature.update((ls_partes[0] + "." + ls_partes[1]).getBytes(StandardCharsets.US_ASCII));
            if (!lo_signature.verify(lo_base64.decode(ls_partes[2]))) {
                throw new SecurityException("Licença inválida.");
            }
            lo_dados = JsonParser.parseString(new String(lo_base64.decode(ls_partes[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (SecurityException ex) {
            // Rethrown as is, so the specific messages above are not replaced by the generic one
            // below.
            throw ex;
        } catch (Exception ex) {
            throw new SecurityException("Licença inválida.", ex);
        }
        final String ls_environment = Texto(lo_dados.get("environment"));
        is_token = as_token.trim();
        // The token's environment wins; the constructor argument is only used when the payload has
        // none or it is JSON null.
        is_environment = ls_environment != null ? ls_environment : as_ambiente;
        is_device_hash = Texto(lo_dados.get("device_hash"));
    }

    private static String Texto(JsonElement ao_elemento) {
        return ao_elemento == null || ao_elemento.isJsonNull() ? null : ao_elemento.getAsString();
    }

    /** A licenca pertence a esta maquina. */
    public boolean isDeviceValid(String as_device_hash) {
        // Constant-time, case-sensitive comparison of the two hex strings; a token without
        // device_hash never matches.
        return is_device_hash != null && as_device_hash != null
                && MessageDigest.isEqual(is_device_hash.getBytes(StandardCharsets.UTF_8), as_device_hash.getBytes(StandardCharsets.UTF_8));
    }

    public String getToken() {
        return is_token;
    }

    public String getEnvironment() {
        return is_environment;
    }
}
