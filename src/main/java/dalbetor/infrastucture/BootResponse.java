/*
 * Boot reply: the server's Base64 public key and its clock in epoch seconds.
 */
package dalbetor.infrastucture;

public record BootResponse(String sessionKey, Long serverTime) {}
