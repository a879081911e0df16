/*
 * JSON body of the boot request: the client's X25519 public key in Base64.
 */
package dalbetor.infrastucture;

public record BootRequest(String publicKey) {}
