// Stand-in server (not Paper): plug-ins, events to @EventHandler methods, declared permissions and services.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInPluginManager implements PluginManager, ServicesManager {

    private record Handler(Plugin plugin, Listener listener, Method method, HandlerList list, boolean ignoreCancelled) {
    }

    /** A permission from a plugin.yml: its default (true, false, op, not op) and its children. */
    record Permission(String byDefault, Map<String, Boolean> children) {
    }

    private final StandInServer server;
    private final Logger log;
    final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final List<RegisteredServiceProvider<?>> services = new CopyOnWriteArrayList<>();
    /** The plug-ins in the order they were enabled; disableAll goes back through it. */
    private final List<JavaPlugin> enabled = new ArrayList<>();

    StandInPluginManager(StandInServer server, Logger log) {
        this.server = server;
        this.log = log;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, so inherited handlers are
        // missed; Bukkit also takes the public inherited ones.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            // No EventPriority is kept, so handlers run in the order they were registered, not by
            // priority as on Paper.
            handlers.add(new Handler(plugin, listener, method, handlerList(method.getParameterTypes()[0]), annotation.ignoreCancelled()));
        }
    }

    /** As on Paper, an event reaches the handlers registered for the class that holds its HandlerList. */
    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method getter = current.getDeclaredMethod("getHandlerList");
                getter.setAccessible(true);
                return (HandlerList) getter.invoke(null);
            } catch (NoSuchMethodException notHere) {
                // look in the superclass
            } catch (ReflectiveOperationException failure) {
                throw new IllegalArgumentException("Cannot read the HandlerList of " + type, failure);
            }
        }
        throw new IllegalArgumentException(type.getName() + " has no static getHandlerList method");
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (handler.list != event.getHandlers() || !handler.plugin.isEnabled()) continue;
            if (handler.ignoreCancelled && event instanceof Cancellable cancellable && cancellable.isCancelled()) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException failure) {
                log.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin.getName(), failure.getCause());
            } catch (IllegalAccessException failure) {
                log.log(Level.SEVERE, "Could not call " + handler.method, failure);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    void enable(JavaPlugin plugin) {
        log.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        enabled.add(plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable failure) {
            log.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin java) || !plugin.isEnabled()) return;
        log.info("Disabling " + plugin.getName());
        try {
            java.setEnabled(false);
        } catch (Throwable failure) {
            log.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        handlers.removeIf(handler -> handler.plugin == plugin);
        server.getScheduler().cancelTasks(plugin);
        for (RegisteredServiceProvider<?> service : services)
            if (service.getPlugin() == plugin) unregister(service.getProvider());
    }

    void disableAll() {
        for (int i = enabled.size() - 1; i >= 0; i--) disablePlugin(enabled.get(i));
    }

    /** Reads the permissions section of a plugin.yml. */
    @SuppressWarnings("unchecked")
    void declare(Map<String, Map<String, Object>> declared) {
        declared.forEach((node, details) -> {
            Map<String, Boolean> children = new LinkedHashMap<>();
            Object byDefault = "op";
            if (details != null) {
                byDefault = details.getOrDefault("default", "op");
                if (details.get("children") instanceof Map<?, ?> map)
                    ((Map<String, Object>) map).forEach((child, value) -> children.put(child.toLowerCase(Locale.ROOT),
                            !Boolean.FALSE.equals(value)));
            }
            // A node declared again silently replaces the earlier one, whereas Bukkit refuses a
            // permission that is already defined.
            permissions.put(node.toLowerCase(Locale.ROOT), new Permission(String.valueOf(byDefault).toLowerCase(Locale.ROOT), children));
        });
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, provider, plugin);
        services.add(registration);
        callEvent(new ServiceRegisterEvent(registration));
    }

    @Override
    public void unregister(Object provider) {
        for (RegisteredServiceProvider<?> service : services) {
            if (service.getProvider() != provider) continue;
            services.remove(service);
            callEvent(new ServiceUnregisterEvent(service));
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        // Services have no priority here, so the first registration for the class wins; Bukkit
        // returns the one with the highest ServicePriority.
        for (RegisteredServiceProvider<?> registration : services)
            if (registration.getService() == service) return (RegisteredServiceProvider<T>) registration;
        return null;
    }
}
