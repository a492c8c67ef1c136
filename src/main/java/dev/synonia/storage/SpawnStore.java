package dev.synonia.storage;

import dev.synonia.model.SavedLocation;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns spawn.yml — the global spawn point and any per-world spawns.
 *
 * When a reload fails, the live values are kept and the store is locked, so the file is never
 * overwritten from memory until it can be read again.
 */
public class SpawnStore {

    private final File file;
    private final Logger logger;
    /**
     * Volatile fields let the getters read without the lock; writers still hold it.
     */
    private volatile SavedLocation spawn;
    /** Keyed by lower-cased world name. */
    private volatile Map<String, SavedLocation> worlds = Map.of();
    private volatile boolean locked;

    public SpawnStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "spawn.yml");
        this.logger = logger;
        reload();
    }

    public synchronized void reload() {
        try {
            YamlConfiguration data = YamlFiles.load(file);
            spawn = SavedLocation.read(data.getConfigurationSection("spawn"));
            Map<String, SavedLocation> loaded = new TreeMap<>();
            ConfigurationSection section = data.getConfigurationSection("worlds");
            if (section != null) {
                for (String key : section.getKeys(false)) {
                    SavedLocation location = SavedLocation.read(section.getConfigurationSection(key));
                    // Keyed by the world named inside the location, not by the section key, which
                    // may have dots replaced.
                    if (location != null) loaded.put(location.world().toLowerCase(Locale.ROOT), location);
                }
            }
            // Fields change only after the whole file has parsed, so a failed reload keeps the old
            // values.
            worlds = Map.copyOf(loaded);
            locked = false;
        } catch (Exception ex) {
            // Locking blocks set and setWorld, so a half-read file is never overwritten from
            // memory.
            locked = true;
            logger.severe("Could not read spawn.yml; the spawn stays as it was until the file is fixed: "
                    + ex.getMessage());
        }
    }

    /** The global spawn, or null if none is set. */
    public SavedLocation spawn() { return spawn; }

    /** The per-world spawn for {@code world}, or null if it has none. */
    public SavedLocation worldSpawn(String world) {
        return world == null ? null : worlds.get(world.toLowerCase(Locale.ROOT));
    }

    /** True once anything — global or per-world — is set. */
    public boolean anySet() { return spawn != null || !worlds.isEmpty(); }

    public synchronized void set(SavedLocation location) throws IOException {
        if (locked) throw new IOException("spawn.yml is unreadable");
        // Writes before updating memory, so a failed save leaves the live spawn unchanged.
        write(location, worlds);
        spawn = location;
    }

    public synchronized void setWorld(SavedLocation location) throws IOException {
        if (locked) throw new IOException("spawn.yml is unreadable");
        // Built on a copy so readers never see a half-edited map, and a failed write leaves worlds
        // as it was.
        Map<String, SavedLocation> next = new TreeMap<>(worlds);
        next.put(location.world().toLowerCase(Locale.ROOT), location);
        write(spawn, next);
        worlds = Map.copyOf(next);
    }

    private void write(SavedLocation global, Map<String, SavedLocation> perWorld) throws IOException {
        YamlConfiguration data = new YamlConfiguration();
        if (global != null) global.write(data.createSection("spawn"));
        for (Map.Entry<String, SavedLocation> world : new TreeMap<>(perWorld).entrySet()) {
            // A dot in a path means a nested section, so dots in world names are replaced.
            world.getValue().write(data.createSection("worlds." + world.getKey().replace('.', '_')));
        }
        YamlFiles.save(data, file);
    }
}
