// Stand-in for the Bukkit server API: something that happened, handed to the listeners registered for its class.
package org.bukkit.event;

public abstract class Event {
    protected Event() {
    }

    /** The stand-in runs every event's handlers in the thread that calls it, so the flag is not kept. */
    protected Event(boolean isAsync) {
    }

    /** Each event class also has a static getHandlerList() returning the same list. */
    public abstract HandlerList getHandlers();
}
