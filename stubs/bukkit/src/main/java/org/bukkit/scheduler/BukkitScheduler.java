// Stand-in for the Bukkit server API: one main thread at 20 ticks a second, and other threads for async tasks.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.Plugin;

/** A task that throws is logged, and a repeating one keeps its schedule. */
public class BukkitScheduler {
    private static final long TICK_MILLIS = 50;
    private final ScheduledExecutorService main =
            Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final ExecutorService async = Executors.newCachedThreadPool();

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        };
    }

    /** Runs the task on the main thread on the next tick. */
    public void runTask(Plugin plugin, Runnable task) {
        main.schedule(logged(task), TICK_MILLIS, TimeUnit.MILLISECONDS);
    }

    void runTaskTimer(Runnable task, long delayTicks, long periodTicks) {
        main.scheduleAtFixedRate(logged(task), delayTicks * TICK_MILLIS, Math.max(1, periodTicks) * TICK_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    void runTaskAsynchronously(Runnable task) {
        async.execute(logged(task));
    }

    /** Runs the work on the main thread and waits for it, as the server does with each command line. */
    public <T> T callSync(Callable<T> work) throws Exception {
        try {
            return main.submit(work).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception cause ? cause : e;
        }
    }

    public void shutdown() {
        main.shutdownNow();
        async.shutdownNow();
    }
}
