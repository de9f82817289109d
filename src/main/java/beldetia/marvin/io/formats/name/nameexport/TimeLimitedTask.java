package beldetia.marvin.io.formats.name.nameexport;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs a function on its own thread and gives up waiting for it after a time limit.
 */
public final class TimeLimitedTask {

    public interface Function {
        Object run();
    }

    private TimeLimitedTask() {
    }

    /**
     * The function's result, or null when it did not finish within the limit; it is then
     * interrupted.
     */
    public static Object run(Function function, long millis) {
        FutureTask<Object> task = new FutureTask<>(function::run);
        Thread thread = new Thread(task, "TimeLimitedTask");
        // A daemon, so a function that ignores interruption does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        try {
            return task.get(millis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // Interrupts the function; one that ignores interrupts keeps running unseen. A null
            // result of the function itself looks the same as a timeout.
            task.cancel(true);
            return null;
        } catch (InterruptedException e) {
            task.cancel(true);
            // Restores the caller's interrupt status.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            // Errors pass through unwrapped; every other failure becomes a RuntimeException.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }
}
