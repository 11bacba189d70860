/*
 * Starts the JavaFX toolkit on first use and runs jobs on the FX thread, handing their result or
 * exception back to the waiting test thread.
 */
package app;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Starts the JavaFX toolkit once (headless through Monocle, set by the build) and runs code on it.
 */
public class FxTestSupport {

    private static boolean started = false;

    /**
     * Platform.startup may be called only once per JVM, hence the flag and the lock; implicit exit
     * is turned off so closing a test's last window does not shut the toolkit down.
     */
    public static synchronized void start() {
        if (!started) {
            CompletableFuture<Void> ready = new CompletableFuture<>();
            Platform.startup(() -> ready.complete(null));
            ready.join();
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    public static <T> T onFx(Callable<T> job) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(job.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        // Waits at most 20 seconds, and a job's exception arrives wrapped in an
        // ExecutionException; calling this on the FX thread itself blocks the thread the job
        // needs, so it ends in a timeout.
        return result.get(20, TimeUnit.SECONDS);
    }
}
