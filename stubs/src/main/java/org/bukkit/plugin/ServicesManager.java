// Stand-in for Paper's ServicesManager (not Paper): one provider a service, gone when its plugin is disabled.
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServicesManager {
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();

    /**
     * No ServicePriority here; a later call for the service replaces the provider.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        services.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<?> r = services.get(service);
        return r != null && r.plugin.isEnabled() ? (RegisteredServiceProvider<T>) r : null;
    }
}
