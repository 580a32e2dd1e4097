// Stand-in for the Paper server API, in memory.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Loads plug-ins through their plugin.yml, holds the installed ones by name and delivers events
 * to their listeners.
 */
public class PluginManager {

    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    /**
     * Permission nodes that plugin.yml grants everyone by default.
     */
    private final Set<String> defaultPermissions = new HashSet<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Installs an enabled plug-in that has only a name, for the stand-ins of hooked plug-ins.
     */
    public Plugin installPlugin(String name) {
        Plugin plugin = new Plugin() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }
        };
        plugins.put(name, plugin);
        return plugin;
    }

    public void removePlugin(String name) {
        plugins.remove(name);
    }

    /**
     * Reads plugin.yml from the jar or folder, creates its main class, and registers its commands
     * and permission defaults.
     */
    @SuppressWarnings("unchecked")
    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(server, name, new File(server.getPluginsFolder(), name), loader);
        Map<String, Map<String, Object>> commands = (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        commands.forEach((label, properties) ->
                server.registerCommand(new PluginCommand(label, plugin, (String) properties.get("permission"))));
        Map<String, Map<String, Object>> permissions = (Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of());
        permissions.forEach((node, properties) -> {
            // Only a default of true counts here; Paper also applies defaults such as op and not
            // op.
            if (Boolean.TRUE.equals(properties.get("default"))) {
                defaultPermissions.add(node);
            }
        });
        plugins.put(name, plugin);
        return plugin;
    }

    public boolean isGrantedByDefault(String permission) {
        return defaultPermissions.contains(permission);
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin && !plugin.isEnabled()) {
            // An exception from onEnable reaches the caller here, where Paper logs it instead.
            javaPlugin.setEnabled(true);
        }
    }

    /**
     * Calls onDisable, then drops the plug-in's tasks and listeners.
     */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin javaPlugin && plugin.isEnabled()) {
            // If onDisable throws, the exception propagates and the tasks and listeners stay
            // registered; Paper logs the failure and carries on.
            javaPlugin.setEnabled(false);
            server.getScheduler().cancelTasks(plugin);
            registrations.removeIf(registration -> registration.plugin() == plugin);
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are scanned; Paper also registers handlers the listener class
        // declares as non-public.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                registrations.add(new Registration(plugin, listener, method, handler));
            }
        }
    }

    /**
     * Runs the handlers from LOWEST to MONITOR. A handler that ignores cancelled events is skipped
     * once the event is cancelled, and a handler's failure is logged without stopping the rest.
     */
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Registration registration : new ArrayList<>(registrations)) {
                EventHandler handler = registration.handler();
                if (handler.priority() != priority || !registration.method().getParameterTypes()[0].isInstance(event)
                        || handler.ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                    continue;
                }
                try {
                    registration.method().invoke(registration.listener(), event);
                } catch (InvocationTargetException failure) {
                    Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName()
                            + " to " + registration.plugin().getName(), failure.getCause());
                } catch (IllegalAccessException failure) {
                    throw new IllegalStateException(failure);
                }
            }
        }
    }

    private record Registration(Plugin plugin, Listener listener, Method method, EventHandler handler) {
    }
}
