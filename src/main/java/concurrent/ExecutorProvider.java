/*
 * Hands out one process-wide cached thread pool, which starts threads as needed and reuses idle
 * ones.
 */
package concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorProvider {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ExecutorProvider() {
    }

    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
