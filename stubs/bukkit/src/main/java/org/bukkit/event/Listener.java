// Stand-in for the Bukkit server API: an object whose @EventHandler methods are registered for events.
package org.bukkit.event;

public interface Listener {
}
