// Stand-in for Paper's PluginManager (not Paper): plugins by name and @EventHandler dispatch by priority.
package org.bukkit.plugin;

import com.selvevan.standin.StandInServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(Plugin plugin) { plugins.put(plugin.getName(), plugin); }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public boolean isPluginEnabled(String name) {
        Plugin p = plugins.get(name);
        return p != null && p.isEnabled();
    }

    /**
     * There is no enabled check here; Paper refuses to register listeners for a disabled plugin.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned here; Paper also finds private and other declared
        // handler methods.
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, info));
            }
        }
    }

    /** Calls every enabled plugin's handler for this event, LOWEST first and MONITOR last. */
    public void callEvent(Event event) {
        handlers.stream()
                .filter(h -> h.plugin.isEnabled() && h.method.getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparing(h -> h.info.priority()))
                .forEach(h -> {
                    try {
                        h.method.invoke(h.listener, event);
                    } catch (IllegalAccessException | InvocationTargetException e) {
                        Throwable t = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                        StandInServer.print("Could not pass " + event.getClass().getSimpleName() + " to "
                                + h.plugin.getName() + ": " + t);
                    }
                });
    }
}
