// Stand-in for the Paper server API, in memory.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A task in the scheduler's queue; a period of 0 or less runs it once.
 */
public class BukkitTask {

    private final Plugin owner;
    final Runnable runnable;
    final long period;
    long nextRunTick;
    private boolean cancelled;

    BukkitTask(Plugin owner, Runnable runnable, long nextRunTick, long period) {
        this.owner = owner;
        this.runnable = runnable;
        this.nextRunTick = nextRunTick;
        this.period = period;
    }

    public Plugin getOwner() {
        return owner;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
