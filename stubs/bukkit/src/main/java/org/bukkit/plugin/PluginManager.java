// Stand-in for the Bukkit server API: the plug-ins of the server and the events between them.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    /** The plug-ins in the order they were enabled. */
    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    /** Adds each @EventHandler method with one Event parameter to the HandlerList of that event class. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            if (method.isAnnotationPresent(EventHandler.class) && parameters.length == 1
                    && Event.class.isAssignableFrom(parameters[0])) {
                try {
                    ((HandlerList) parameters[0].getMethod("getHandlerList").invoke(null)).register(listener, method);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(parameters[0] + " has no static getHandlerList()", e);
                }
            }
        }
    }

    /** Runs the event's handlers in the calling thread. */
    public void callEvent(Event event) {
        event.getHandlers().call(event);
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugins.add(plugin);
        plugin.setEnabled(true);
    }

    /** Disables every plug-in, the last enabled first. */
    public void disablePlugins() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        Collections.reverse(reversed);
        reversed.forEach(plugin -> plugin.setEnabled(false));
    }
}
