// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit.plugin;

/**
 * Unlike Bukkit, register takes no ServicePriority here.
 */
public interface ServicesManager {
    <T> void register(Class<T> service, T provider, Plugin plugin);
    void unregister(Object provider);
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
