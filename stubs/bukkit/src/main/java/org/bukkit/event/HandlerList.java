// Stand-in for the Bukkit server API: the handlers registered for one event class.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private record Handler(Listener listener, Method method) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    public void register(Listener listener, Method method) {
        method.setAccessible(true);
        handlers.add(new Handler(listener, method));
    }

    /** Runs each handler in turn; one that throws is logged and the rest still run. */
    public void call(Event event) {
        for (Handler handler : handlers) {
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                System.err.println("Could not pass event " + event.getClass().getSimpleName() + " to " + handler.listener());
                (e instanceof InvocationTargetException ite ? ite.getCause() : e).printStackTrace();
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) {
            list.handlers.removeIf(handler -> handler.listener() == listener);
        }
    }
}
