// Stand-in for the Paper server API, in memory.
package org.bukkit.event;

/**
 * The stand-in keeps the cancelled flag here for brevity; only events that implement Cancellable
 * are treated as cancellable.
 */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    /**
     * Whether an action an event stands for goes ahead: DENY stops it, DEFAULT leaves it to the
     * server.
     */
    public enum Result {
        DENY,
        DEFAULT
    }
}
