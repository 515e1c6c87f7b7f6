// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitScheduler: sync tasks run on the one main thread,
// async ones and timers on others; 1 tick = 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final ExecutorService mainThread;
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(8);

    public BukkitScheduler(ExecutorService mainThread) {
        this.mainThread = mainThread;
    }

    /**
     * These methods ignore the plugin and return nothing, whereas Bukkit returns a BukkitTask and
     * rejects tasks from disabled plugins.
     */
    public void runTask(Plugin plugin, Runnable task) {
        mainThread.execute(logged(task));
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(logged(task));
    }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        async.scheduleAtFixedRate(logged(task), delay * 50, period * 50, TimeUnit.MILLISECONDS);
    }

    private static Runnable logged(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable e) {
                System.err.println("A task generated an exception");
                e.printStackTrace();
            }
        };
    }
}
