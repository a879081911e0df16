/*
 * Contract for running serialized service bytes and returning a result or exception object.
 */
package dalbetor.infrastucture;

import dalbetor.client.graphic.IVSPagueClient;

public interface ServerIntegration {

    Object executingService(
            final IVSPagueClient dalbeTorClient,
            final int timeoutService,
            final byte[] service);
}
