/*
 * Chooses and holds one process-wide integration. The first call to getActiveIntegration creates
 * an HTTP or socket integration according to currentProtocol, and every later call, including
 * executingService, reuses that same instance.
 */
package dalbetor.infrastucture;

import java.util.Objects;

import dalbetor.client.graphic.IVSPagueClient;

public class ServerIntegrationProtocol {

    public enum ProtocolType {
        /**
         * Assina cada request com a sessionKey e permite cancelar o request
         */
        HTTP,
        SOCKET
    }

    /**
     * Read only when the integration is first created; changing it afterwards has no effect on the
     * instance already held.
     */
    public static ProtocolType currentProtocol = ProtocolType.HTTP;

    private static final Object LOCK = new Object();

    private static volatile ServerIntegration serverIntegration = null;

    /**
     * Double-checked locking: the volatile field is read once without the lock, and again inside
     * it so that two racing callers cannot both create an instance.
     */
    public static ServerIntegration getActiveIntegration() {

        ServerIntegration result = serverIntegration;

        if (Objects.isNull(result)) {
            synchronized (LOCK) {
                result = serverIntegration;

                if (Objects.isNull(result)) {
                    if (currentProtocol == ProtocolType.SOCKET) {
                        result = new ServerSocketIntegration();
                        serverIntegration = result;
                    }
                    else {
                        result = new ServerHttpIntegration();
                        serverIntegration = result;
                    }
                }
            }
        }

        return result;
    }

    public static Object executingService(
            final IVSPagueClient dalbeTorClient,
            final int timeoutService,
            final byte[] service) {

        return getActiveIntegration().executingService(dalbeTorClient, timeoutService, service);
    }
}
