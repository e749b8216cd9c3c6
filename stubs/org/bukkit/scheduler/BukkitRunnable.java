// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitRunnable): a task that can cancel itself.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean cancelled;

    public void cancel() {
        this.cancelled = true;
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public void runTaskTimer(Plugin plugin, long delay, long period) {
        plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
