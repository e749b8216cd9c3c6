// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler): runs repeating tasks on the server's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Timer> timers = new ArrayList<>();
    private long currentTick;

    public void runTaskTimer(Plugin plugin, BukkitRunnable task, long delay, long period) {
        this.timers.add(new Timer(task, this.currentTick + delay, period));
    }

    /** One server tick: runs each task that is due; a cancelled task is not run again. */
    public void tick() {
        this.currentTick++;
        for (Timer timer : new ArrayList<>(this.timers)) {
            long since = this.currentTick - timer.first();
            // A period of 0 throws ArithmeticException here; Bukkit treats it as 1.
            if (!timer.task().isCancelled() && since >= 0 && since % timer.period() == 0) {
                timer.task().run();
            }
        }
        this.timers.removeIf(timer -> timer.task().isCancelled());
    }

    /** The tasks that are still scheduled. */
    public List<BukkitRunnable> getPendingTasks() {
        return this.timers.stream().map(Timer::task).toList();
    }

    private record Timer(BukkitRunnable task, long first, long period) {
    }
}
