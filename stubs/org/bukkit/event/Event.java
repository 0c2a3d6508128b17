/* Stand-in for the Bukkit/Paper server API, see README. */
package org.bukkit.event;

/** A cancellable event; the server carries it out only when it ends uncancelled. */
public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
