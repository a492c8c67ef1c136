// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, version, main, depend/softdepend, commands and permissions. */
public class PluginDescriptionFile {
    private final Map<String, Object> data;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream input) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(input);
        // Only name and main are required here, and a failure throws IllegalArgumentException;
        // Bukkit also requires a version and throws InvalidDescriptionException.
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null)
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        this.data = (Map<String, Object>) map;
    }

    public PluginDescriptionFile(String name, String version, String main) {
        this.data = Map.of("name", name, "version", version, "main", main);
    }

    public String getName() { return String.valueOf(data.get("name")); }
    public String getVersion() { return String.valueOf(data.getOrDefault("version", "")); }
    public String getMain() { return String.valueOf(data.get("main")); }

    @SuppressWarnings("unchecked")
    public List<String> list(String key) {
        return data.get(key) instanceof List<?> list ? (List<String>) list : List.of();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> section(String key) {
        return data.get(key) instanceof Map<?, ?> map ? (Map<String, Map<String, Object>>) map : Map.of();
    }
}
