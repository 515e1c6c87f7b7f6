// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitRunnable: a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    /**
     * Unlike Bukkit, no already-scheduled check.
     */
    public void runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
    }
}
