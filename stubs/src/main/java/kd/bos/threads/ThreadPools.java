// Stand-in of the host platform (kd.bos): the thread pools. A task runs once on a pool thread (the
// request context is one for the whole stand-in); awaitAll waits for the tasks started so far.
package kd.bos.threads;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "pool");
        thread.setDaemon(true);
        return thread;
    });
    private static final List<Future<?>> STARTED = new CopyOnWriteArrayList<>();

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        STARTED.add(POOL.submit(task));
    }

    public static void awaitAll() {
        for (Future<?> future : STARTED) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            }
            STARTED.remove(future);
        }
    }
}
