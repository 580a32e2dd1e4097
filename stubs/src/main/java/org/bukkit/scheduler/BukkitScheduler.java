// Stand-in for the Paper server API, in memory.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server's ticks. A delay under one tick still waits for the next tick, as on a
 * server.
 */
public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 0L, 0L);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0L);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1L, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.getOwner() == plugin) {
                task.cancel();
            }
        });
    }

    /**
     * Runs every task that is due; tasks scheduled meanwhile wait for a later tick.
     */
    public void tick() {
        currentTick++;
        for (BukkitTask task : new ArrayList<>(tasks)) {
            if (!task.isCancelled() && task.nextRunTick <= currentTick) {
                try {
                    task.runnable.run();
                } catch (RuntimeException failure) {
                    Logger.getLogger("Server").log(Level.WARNING, "Task of " + task.getOwner().getName() + " failed", failure);
                }
                if (task.period > 0L) {
                    task.nextRunTick = currentTick + task.period;
                } else {
                    task.cancel();
                }
            }
            if (task.isCancelled()) {
                tasks.remove(task);
            }
        }
    }
}
