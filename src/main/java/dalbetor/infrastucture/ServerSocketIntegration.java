/*
 * Runs a serialized service over a socket on a shared pool of daemon threads and waits for the
 * decoded result. Each call builds its own socket client from the client's base address, plus a
 * cancellation flag. The flag's getter is handed to the socket client, and the flag is set when
 * the caller's wait fails or the future is cancelled. A zero timeout means send only, with a null
 * result, and failures are returned as values.
 */
package dalbetor.infrastucture;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import lib.comm.VeSCommAbstract;
import lib.comm.structure.VeSCommServiceExecuted;

import dalbetor.client.graphic.IVSPagueClient;

public class ServerSocketIntegration implements ServerIntegration {

    /**
     * The cached pool grows as calls need it, and its daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newCachedThreadPool(r -> {
        final var t = new Thread(r);
        t.setName("Socket-IO-Pool-".concat(String.valueOf(t.getId())));
        t.setDaemon(true);
        return t;
    });

    @Override
    public Object executingService(
            final IVSPagueClient dalbeTorClient,
            final int timeout,
            final byte[] service) {

        final var socketClient = new SocketClient(dalbeTorClient.urlBaseServer());
        final var cancelledFlag = new AtomicBoolean(false);

        CompletableFuture<Object> completableFuture = null;
        try {
            completableFuture = executingServiceAssync(socketClient, timeout, service, cancelledFlag);
            return completableFuture.get();
        }
        catch (Exception exception) {
            // The flag is set before the cancel, so the socket client's getter already reads true.
            cancelledFlag.set(true);

            if (completableFuture != null) completableFuture.cancel(true);

            if (exception instanceof InterruptedException) {
                return new CancellationException();
            }

            return exception;
        }
    }

    public CompletableFuture<Object> executingServiceAssync(SocketClient socketClient,
                                                            int timeoutService,
                                                            byte[] service,
                                                            final AtomicBoolean cancelledFlag) {

        final var future = CompletableFuture.supplyAsync(() -> {
            try {
                // Example: 0 sends with a fixed 3 s limit and reads no reply, while 1500 waits up
                // to 1.5 s for the reply.
                if (Objects.equals(timeoutService, 0)) {
                    socketClient.send(service, Duration.ofSeconds(3), cancelledFlag::get);
                    return null;
                }

                final byte[] response = socketClient.sendAndReceive(
                        service,
                        Duration.ofMillis(timeoutService),
                        cancelledFlag::get
                );

                VeSCommServiceExecuted serviceExecuted = VeSCommAbstract.unmountCommandExecuted(response);
                if (serviceExecuted.io_exception != null) {
                    // Thrown only to be caught below, so the future completes normally with the
                    // exception as its value.
                    throw serviceExecuted.io_exception;
                }

                return serviceExecuted.io_executed;
            }
            catch (Exception e) {
                return e;
            }
        }, IO_EXECUTOR);

        // Covers a cancel made through the returned future by a caller other than
        // executingService.
        future.whenComplete((res, ex) -> {
            if (future.isCancelled()) {
                cancelledFlag.set(true);
            }
        });

        return future;
    }
}
