// Stand-in for the Bukkit server API: a task that schedules itself.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public void runTask(Plugin plugin) {
        Bukkit.getScheduler().runTask(plugin, this);
    }

    public void runTaskAsynchronously(Plugin plugin) {
        Bukkit.getScheduler().runTaskAsynchronously(this);
    }

    /** Runs on the main thread after delayTicks, then every periodTicks. */
    public void runTaskTimer(Plugin plugin, long delayTicks, long periodTicks) {
        Bukkit.getScheduler().runTaskTimer(this, delayTicks, periodTicks);
    }
}
