// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * A section of nested values addressed by dotted paths. Values missing here fall back to the
 * root's defaults where a call has no default of its own.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;

    protected ConfigurationSection() {
        this.root = (FileConfiguration) this;
        this.path = "";
    }

    private ConfigurationSection(FileConfiguration root, String path) {
        this.root = root;
        this.path = path;
    }

    private String full(String key) {
        return path.isEmpty() ? key : path + "." + key;
    }

    /** The section holding the last part of the path, created on the way when asked. */
    private ConfigurationSection parent(String path, boolean create) {
        ConfigurationSection section = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            Object child = section.values.get(key);
            if (!(child instanceof ConfigurationSection)) {
                if (!create) return null;
                child = new ConfigurationSection(root, section.full(key));
                section.values.put(key, child);
            }
            section = (ConfigurationSection) child;
            path = path.substring(dot + 1);
        }
        return section;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private Object own(String path) {
        ConfigurationSection parent = parent(path, false);
        return parent == null ? null : parent.values.get(last(path));
    }

    private Object fallback(String path) {
        ConfigurationSection defaults = root.getDefaults();
        return defaults == null || defaults == this ? null : defaults.get(full(path));
    }

    public Object get(String path) {
        Object value = own(path);
        return value != null ? value : fallback(path);
    }

    public Object get(String path, Object def) {
        Object value = own(path);
        return value != null ? value : def;
    }

    public void set(String path, Object value) {
        ConfigurationSection parent = parent(path, value != null);
        if (parent == null) return;
        String key = last(path);
        // A Map value becomes a nested section here, unlike Bukkit, whose set stores the Map as
        // given and turns maps into sections only while loading YAML.
        if (value == null) parent.values.remove(key);
        else if (value instanceof Map<?, ?> map) parent.createSection(key).fill(map);
        else parent.values.put(key, value);
    }

    /** Copies a loaded YAML map in, turning nested maps into sections. */
    protected void fill(Map<?, ?> map) {
        map.forEach((key, value) -> set(String.valueOf(key), value));
    }

    /** The values as plain nested maps, defaults merged in when the root copies them. */
    protected Map<String, Object> plain() {
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection all = root.getDefaults(), defaults = null;
        if (all != null && all != this && root.options().copyDefaults())
            defaults = path.isEmpty() ? all : all.getConfigurationSection(path);
        if (defaults != null) {
            for (String key : defaults.values.keySet()) {
                if (!values.containsKey(key)) {
                    Object value = defaults.values.get(key);
                    out.put(key, value instanceof ConfigurationSection section ? section.plain() : value);
                }
            }
        }
        values.forEach((key, value) -> out.put(key, value instanceof ConfigurationSection section ? section.plain() : value));
        return out;
    }

    public ConfigurationSection createSection(String path) {
        ConfigurationSection parent = parent(path, true);
        ConfigurationSection section = new ConfigurationSection(root, parent.full(last(path)));
        parent.values.put(last(path), section);
        return section;
    }

    /**
     * Only this section's own keys are listed here; Bukkit also adds the default section's keys
     * when copyDefaults is on, and here defaults show up only in plain() on save.
     */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect("", deep, keys);
        return keys;
    }

    private void collect(String prefix, boolean deep, Set<String> keys) {
        values.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof ConfigurationSection section) section.collect(prefix + key + ".", true, keys);
        });
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isSet(String path) {
        return root.options().copyDefaults() ? contains(path) : own(path) != null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    /**
     * Where only the defaults hold a section at this path, this returns the defaults' own section,
     * so set calls on it change the defaults; Bukkit instead creates and returns an empty section
     * in this configuration.
     */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? null : value.toString();
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? def : value.toString();
    }

    public int getInt(String path) { return get(path) instanceof Number number ? number.intValue() : 0; }

    public int getInt(String path, int def) {
        return get(path, null) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, null) instanceof Number number ? number.longValue() : def;
    }

    public double getDouble(String path) { return get(path) instanceof Number number ? number.doubleValue() : 0.0; }

    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) { return get(path) instanceof Boolean value && value; }

    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean value ? value : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list)
            for (Object value : list)
                if (value instanceof String || value instanceof Number || value instanceof Boolean)
                    out.add(String.valueOf(value));
        return out;
    }
}
