// Stand-in for Paper's RegisteredServiceProvider (not Paper).
package org.bukkit.plugin;

public final class RegisteredServiceProvider<T> {
    private final T provider;
    final Plugin plugin;

    /**
     * Paper's constructor also takes a service and a priority.
     */
    RegisteredServiceProvider(T provider, Plugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() { return provider; }
}
