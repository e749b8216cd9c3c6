// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager): registers listeners and calls their handlers.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                this.handlers.add(Map.entry(listener, method));
            }
        }
    }

    /** Calls each registered handler whose parameter takes the event. */
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : this.handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    // A failing handler throws out of callEvent here; Bukkit logs it and keeps
                    // calling the rest.
                    throw new IllegalStateException(e.getCause());
                }
            }
        }
    }
}
