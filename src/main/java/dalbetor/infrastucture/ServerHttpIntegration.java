/*
 * Sends a serialized service to the server over HTTPS and turns the reply into a result object,
 * after setting up an HMAC session key. Unless driver mode is on, each call first makes sure a
 * session exists. It posts a fresh X25519 public key to the boot endpoint, signed with the device
 * hash, then combines the server's public key with its own private key and hashes the result into
 * the session key; the same reply also sets the clock offset. Each request is posted as JSON with
 * a timestamp, a nonce and an HMAC over body, timestamp and nonce. The reply is read as JSON lines
 * with keep-alives skipped, and the first real line's payload is decoded by the comm library. A
 * 401 or 403 drops the key under a lock so the next call handshakes again, and most failures come
 * back as exception objects instead of being thrown.
 */
package dalbetor.infrastucture;

import com.google.gson.Gson;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLParameters;

import lib.comm.VeSCommAbstract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dalbetor.client.active.DeviceIdentityManager;
import dalbetor.client.graphic.IVSPagueClient;

public class ServerHttpIntegration implements ServerIntegration {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerHttpIntegration.class);

    /**
     * Used three ways: to generate the client key pair, to parse the server key and to run the key
     * agreement.
     */
    private static final String CURVE_ALGORITHM = "X25519";

    /**
     * Hashes the shared secret into the session key, and hashes the old key for the previous-key
     * header.
     */
    private static final String KDF_ALGORITHM = "SHA-256";

    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * These codes pick the exception object that a non-200 reply is turned into.
     */
    private static final int UNAUTHORIZED = 401;
    private static final int FORBIDDEN = 403;
    private static final int GATEWAY_TIMEOUT = 504;
    private static final int INTERNAL_SERVER_ERROR = 500;
    private static final int BAD_GATEWAY = 502;

    /**
     * A single client is shared by every instance and every request.
     */
    private static final HttpClient clientHttp;

    static {
        final var sslParameters = new SSLParameters();
        // Only TLS 1.3 with these three suites is offered, so a server that cannot negotiate one
        // of them fails the handshake.
        sslParameters.setProtocols(new String[]{"TLSv1.3"});
        sslParameters.setCipherSuites(new String[]{
                "TLS_AES_128_GCM_SHA256",
                "TLS_AES_256_GCM_SHA384",
                "TLS_CHACHA20_POLY1305_SHA256"
        });

        // The 5 s connect timeout applies to every connection and is separate from each request's
        // own timeout.
        clientHttp = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .sslParameters(sslParameters)
                .connectTimeout(Duration.ofSeconds(5)).build();
    }

    /**
     * Guards the handshake and the key rotation, so only one thread handshakes and a rejected key
     * is cleared once.
     */
    private final Object LOCK = new Object();

    /**
     * When true, the handshake is skipped, no previous-key header is sent, and a 401 or 403 leaves
     * the keys as they are.
     */
    private volatile boolean driver = false;

    public boolean isDriver() {
        return driver;
    }

    public void setDriver(boolean driver) {
        this.driver = driver;
    }

    /**
     * Set when a 401 or 403 drops the current key. Later non-driver requests send the Base64
     * SHA-256 of its bytes.
     */
    private volatile SecretKeySpec oldSessionKey = null;

    /**
     * Null until a handshake succeeds. It is volatile because it is read without the lock on the
     * fast path and when signing.
     */
    private volatile SecretKeySpec sessionKey = null;

    /**
     * Seconds the server clock is ahead of the local one. It stays 0 until a boot reply carries
     * serverTime.
     */
    private final AtomicLong clockOffset = new AtomicLong(0);

    /**
     * Example: local 1000 with offset 10 gives 1010, the timestamp the server expects.
     */
    private long getAdjustedTime() {
        return Instant.now().getEpochSecond() + clockOffset.get();
    }

    /**
     * A 32-byte MAC becomes 44 Base64 characters with padding.
     */
    private String calculateHmacSha256(String data, SecretKeySpec key) throws Exception {
        final var mac = Mac.getInstance(HMAC_ALGORITHM);
        mac.init(key);
        final var hashBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(hashBytes);
    }

    /**
     * The 32-byte SHA-256 of the shared secret becomes the HMAC key as is.
     */
    private SecretKeySpec deriveHmacKey(byte[] sharedSecret) throws NoSuchAlgorithmException {
        final var digest = MessageDigest.getInstance(KDF_ALGORITHM);
        final var derivedKey = digest.digest(sharedSecret);
        return new SecretKeySpec(derivedKey, HMAC_ALGORITHM);
    }

    /**
     * Double-checked: the unlocked test avoids locking once a key exists, and the second test
     * inside the lock stops threads that queued behind a successful handshake from running it
     * again.
     */
    private void performSecurityBoot(final String token, final String urlBase) throws Exception {
        if (sessionKey != null) return;

        synchronized (LOCK) {
            if (sessionKey != null) return;

            // 1. Gerar par de chaves X25519
            final var clientKeyPairGen = KeyPairGenerator.getInstance(CURVE_ALGORITHM);
            final KeyPair clientKeyPair = clientKeyPairGen.generateKeyPair();

            // 2. Codificar a chave pública em Base64
            final String publicKeyBase64 = Base64.getEncoder().encodeToString(clientKeyPair.getPublic().getEncoded());

            // 3.1 Obter o Device Hash (Identificador do Dispositivo)
            final String deviceHash = DeviceIdentityManager.getDeviceHashSync();

            // 3.2 Assinar (chave pública + timestamp + nonce) com HMAC-SHA256 usando o device hash
            final var bootRequest = new BootRequest(publicKeyBase64);

            final BootResponse bootResponse;

            final Gson gson = new Gson();
            final String jsonRequest = gson.toJson(bootRequest);

            // Uses the raw local clock, not the adjusted time used for process requests.
            final String timestamp = String.valueOf(Instant.now().getEpochSecond());
            final String nonce = UUID.randomUUID().toString();
            // The parts are concatenated with no separators. The same timestamp and nonce go out
            // as headers so the server can rebuild the signed text.
            String dataToSign = bootRequest.publicKey() + timestamp + nonce;
            // The UTF-8 bytes of the device hash serve as the HMAC key for this one request.
            final var secretKeySpec = new SecretKeySpec(deviceHash.getBytes(StandardCharsets.UTF_8), HMAC_ALGORITHM);
            final String signature = calculateHmacSha256(dataToSign, secretKeySpec);

            final var httpRequest = HttpRequest.newBuilder()
                    .version(HttpClient.Version.HTTP_2)
                    .uri(URI.create(urlBase.concat(ClientUrls.ApiEndpoint.SECURITY_BOOT.endpoint())))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer %s".formatted(token))
                    .header("X-Timestamp", timestamp)
                    .header("X-Nonce", nonce)
                    .header("X-Signature", signature)
                    .POST(HttpRequest.BodyPublishers.ofString(jsonRequest))
                    .build();

            final var response = clientHttp.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            // Any non-200 aborts the handshake with sessionKey still null, so the next call tries
            // again.
            if (response.statusCode() != 200) throw new Exception("Falha ao registrar Terminal: " + response.statusCode());

            bootResponse = gson.fromJson(response.body(), BootResponse.class);

            // A missing body or key aborts the handshake. serverTime is optional and, when absent,
            // leaves the previous offset in place.
            if (bootResponse == null || bootResponse.sessionKey() == null) {
                throw new Exception("Sessao invalida");
            } else if (bootResponse.serverTime() != null) {
                // Example: serverTime 1000 against a local 990 sets the offset to 10.
                clockOffset.set(bootResponse.serverTime() - Instant.now().getEpochSecond());
                LOGGER.info("Relogio sincronizado com o servidor. Offset: {}s", clockOffset.get());
            }

            // 4. Decodifica a chave pública do servidor (X25519)
            final var keyFactory = KeyFactory.getInstance(CURVE_ALGORITHM);
            // Despite its name, this field carries the server's public key: Base64 of its X.509
            // encoding, not a secret.
            final X509EncodedKeySpec serverPubKeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(bootResponse.sessionKey()));
            final PublicKey decodedServerPubKey = keyFactory.generatePublic(serverPubKeySpec);

            // 5. Gera o sharedSecret usando o ECDH
            final var clientKeyAgreement = KeyAgreement.getInstance(CURVE_ALGORITHM);
            clientKeyAgreement.init(clientKeyPair.getPrivate());
            clientKeyAgreement.doPhase(decodedServerPubKey, true);
            final byte[] clientSharedSecret = clientKeyAgreement.generateSecret();

            // 6. Deriva a sessionKey com SHA-256 (usada para assinar as requisições com HMAC-SHA256)
            sessionKey = deriveHmacKey(clientSharedSecret);

            LOGGER.info("Sessao iniciada com sucesso.");
        }
    }

    /**
     * Ensures a session unless in driver mode, then sends the request and blocks until the handled
     * future gives a value.
     */
    private Object executingService(
            final String token,
            final String urlBase,

            final String documento,
            final String estabelecimento,
            final String loja,
            final String terminal,

            final int timeoutService,

            final byte[] service) {

        try {
            if (!isDriver()) {
                performSecurityBoot(token, urlBase);
            }
        }
        catch (Exception e) {
            // A failed handshake is returned as a ConnectException value and the service is not
            // sent.
            LOGGER.error("Erro ao registrar Terminal: {}", e.getMessage(), e);
            return new ConnectException();
        }

        CompletableFuture<Object> completableFuture = null;
        try {
            // A 0 timeout reads for 5 s; otherwise milliseconds are truncated to whole seconds,
            // e.g. 2500 ms gives 2.
            final int timeoutRead = timeoutService == 0 ? 5 : Math.toIntExact(Duration.ofMillis(timeoutService).toSeconds());

            completableFuture = executingServiceAssync(
                    token,
                    urlBase,

                    documento,
                    estabelecimento,
                    loja,
                    terminal,

                    timeoutService,
                    timeoutRead,

                    service);
            // The handle stage turns failures into values, so get mostly throws on interruption.
            // Errors thrown while building or signing also land in the catch, with the future
            // still null.
            return completableFuture.get();
        }
        catch (Exception exception) {

            if (completableFuture != null) completableFuture.cancel(true);

            // An interrupted wait is reported as a CancellationException value.
            if (exception instanceof InterruptedException) {
                return new CancellationException();
            }

            return exception;
        }
    }

    /**
     * Builds the JSON body, signs it when a key exists and sends it asynchronously. The returned
     * future yields the result or an exception object.
     */
    private CompletableFuture<Object> executingServiceAssync(
            final String token,
            final String urlBase,

            final String documento,
            final String estabelecimento,
            final String loja,
            final String terminal,

            final int timeoutService,
            final int timeoutRead,

            final byte[] service) throws Exception {

        final var gson = new Gson();

        // The body's timeout is the same value in whole seconds, so a 0 service timeout sends 0
        // even though the read waits 5 s.
        final var request = new Request(
                documento,
                estabelecimento,
                loja,
                terminal,

                Duration.ofMillis(timeoutService).toSeconds(),
                Base64.getEncoder().encodeToString(service));

        final String json = gson.toJson(request);
        // Uses the server-adjusted clock learned at boot.
        final String timestamp = String.valueOf(getAdjustedTime());
        final String nonce = UUID.randomUUID().toString();
        // Snapshot of the key, so the signature and the later 401/403 check refer to the same key
        // even if another thread rotates it meanwhile.
        final SecretKeySpec currentKey = sessionKey;
        String signature = null;

        // With no key, as in driver mode before any handshake, the request goes out without
        // X-Signature.
        if (currentKey != null) {
            // The signature covers the exact JSON string that is sent, so any change to the
            // serialization must still match what the server verifies.
            String dataToSign = json + timestamp + nonce;

            signature = calculateHmacSha256(dataToSign, currentKey);
        }

        final var httpRequestBuilder = HttpRequest.newBuilder()
                .version(HttpClient.Version.HTTP_2)
                .uri(URI.create(urlBase.concat(ClientUrls.ApiEndpoint.PROCESS.endpoint())))
                .timeout(Duration.ofSeconds(timeoutRead))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer %s".formatted(token))
                .header("X-Timestamp", timestamp)
                .header("X-Nonce", nonce)
                .POST(HttpRequest.BodyPublishers.ofString(json));

        if (signature != null) {
            httpRequestBuilder.header("X-Signature", signature);
        }

        // Sends only a hash of the old key, never its raw bytes, so the server can link the new
        // session to the one it rejected.
        if (Objects.nonNull(oldSessionKey) && !isDriver()) {
            final var digest = MessageDigest.getInstance(KDF_ALGORITHM);
            final var digested = digest.digest(oldSessionKey.getEncoded());
            final var oldKey = Base64.getEncoder().encodeToString(digested);
            httpRequestBuilder.header("X-Previous-Hmac-Signature", oldKey);
        }

        final var finalRequest = httpRequestBuilder.build();

        return clientHttp.sendAsync(finalRequest, HttpResponse.BodyHandlers.ofLines())
                .orTimeout(timeoutRead, TimeUnit.SECONDS)
                .thenApply(response -> {
                    // Non-200 codes are mapped to exception objects without reading the body.
                    final var statusCode = response.statusCode();

                    if (statusCode != 200) {

                        return switch (statusCode) {
                            case UNAUTHORIZED, FORBIDDEN -> {
                                if (!isDriver()) {
                                    synchronized (LOCK) {
                                        // Clears the key only if it is still the one this request
                                        // signed with. This keeps a late rejection from discarding
                                        // a key that another thread has already renegotiated.
                                        if (currentKey == sessionKey) {
                                            oldSessionKey = sessionKey;
                                            sessionKey = null;
                                        }
                                    }
                                }
                                yield new SecurityException("Falha na validação do terminal.");
                            }
                            // 500 maps to CancellationException, 502 to TimeoutException, 504 to
                            // ConnectException, and any other code to a generic Exception.
                            case INTERNAL_SERVER_ERROR -> new CancellationException();
                            case BAD_GATEWAY -> new TimeoutException();
                            case GATEWAY_TIMEOUT -> new ConnectException();
                            default -> new Exception("falha na execucao do servico");
                        };
                    }

                    // Closing the line stream releases the response body.
                    try (Stream<String> lines = response.body()) {

                        // Each line is parsed as a Response, and blank lines (parsed as null) and
                        // KEEPALIVE lines are dropped. findFirst stops at the first other line,
                        // e.g. KEEPALIVE, KEEPALIVE, SUCCESS yields SUCCESS.
                        final var finalResponse = lines
                                .map(line -> gson.fromJson(line, Response.class))
                                .filter((res) -> {
                                    if (res != null) {
                                        LOGGER.debug("status: {}", res.getStatus());
                                        return res.getStatus() != IntegrationStatus.KEEPALIVE;
                                    }

                                    return false;
                                })
                                .findFirst()
                                .orElse(null);

                        // A body that ends with only keep-alives gives a null result.
                        if (finalResponse == null) {
                            return null;
                        }

                        final var payload = finalResponse.getPayload();

                        if (payload != null) {
                            final var payloadDecoded = Base64.getDecoder().decode(payload);
                            final var serviceExecuted = VeSCommAbstract.unmountCommandExecuted(payloadDecoded);

                            // An exception carried in the decoded reply is returned in place of
                            // the executed result.
                            if (serviceExecuted.io_exception != null) {
                                return serviceExecuted.io_exception;
                            }

                            return serviceExecuted.io_executed;
                        }

                    } catch (Throwable t) {
                        // Any parse, decode or unmount failure, even an Error, becomes a generic
                        // Exception value.
                        return new Exception("falha na execucao do servico");
                    }
                    return null;
                }).handle((result, ex) -> {
                    // Unwraps CompletionException so callers see the real cause, e.g.
                    // TimeoutException from orTimeout, or from the request's own timeout (the
                    // same read time), which may fire first.
                    if (ex != null) {
                        if (ex instanceof CompletionException) {
                            // Connect timeouts stay HttpConnectTimeoutException, so callers can
                            // tell a failed connection from a slow reply.
                            return ex.getCause() instanceof HttpTimeoutException && !(ex.getCause() instanceof HttpConnectTimeoutException) ? new TimeoutException() : ex.getCause();
                        }

                        return ex;
                    }
                    return result;
                });
    }

    /**
     * Reads the token, base address and identity fields from the client and delegates.
     */
    @Override
    public Object executingService(
            final IVSPagueClient dalbeTorClient,
            final int timeoutService,
            final byte[] service) {

        return executingService(
                dalbeTorClient.getToken(),
                dalbeTorClient.urlBaseServer(),

                dalbeTorClient.getDocumento(),
                dalbeTorClient.getEstabelecimento(),
                dalbeTorClient.getLoja(),
                dalbeTorClient.getTerminal(),

                timeoutService,
                service);
    }
}
