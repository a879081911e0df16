/*
 * Status of each streamed reply line; KEEPALIVE lines are skipped by the reader.
 */
package dalbetor.infrastucture;

public enum IntegrationStatus {
    SUCCESS,
    ERROR,
    KEEPALIVE
}
