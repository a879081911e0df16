/*
 * Contract a connection handler exposes to report its end and hand over bytes read early.
 */
package dalbetor.client;

public interface InstanceCallback {

    void callback(boolean isComunicationSucess);

    byte[] getReadTemporary();

}
