package dev.synonia.storage;

import dev.synonia.model.Home;
import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists each player's homes in their own YAML file under {@code homes/}.
 *
 * The store is lazy: a player's file is parsed only on first access and kept in
 * memory afterwards. Every mutation writes through to disk synchronously.
 *
 * One file keeps a player's homes together while a per-owner lock serialises
 * changes to that shelf.
 */
public class HomeStore {

    private final File folder;
    private final Logger logger;
    /**
     * Each owner's map also serves as the lock for changes to that shelf.
     */
    private final Map<UUID, Map<String, Home>> cache = new ConcurrentHashMap<>();
    private final Set<UUID> unreadable = ConcurrentHashMap.newKeySet();

    public HomeStore(File dataFolder, Logger logger) {
        this.folder = new File(dataFolder, "homes");
        this.logger = logger;
    }

    public List<Home> homes(UUID owner) {
        Map<String, Home> homes = loaded(owner);
        synchronized (homes) {
            return new ArrayList<>(homes.values());
        }
    }

    /** Cached homes, or one uncached read that does not mark the shelf unreadable. */
    public List<Home> peek(UUID owner) {
        // A cache miss reads from disk without caching, so peeking at offline players leaves no
        // entry behind.
        Map<String, Home> cached = cache.get(owner);
        if (cached != null) {
            return homes(owner);
        }
        Map<String, Home> read = read(owner);
        return read == null ? new ArrayList<>() : new ArrayList<>(read.values());
    }

    public void preload(UUID owner) { loaded(owner); }

    /** Rename a home; returns null if it does not exist. */
    public Home rename(UUID owner, String name, String newName) throws IOException {
        Map<String, Home> homes = loaded(owner);
        synchronized (homes) {
            // A shelf that failed to parse is cached as empty; writing it would erase the file on
            // disk.
            if (unreadable.contains(owner)) {
                throw new IOException("homes file for " + owner + " is unreadable");
            }
            Home previous = homes.get(Names.key(name));
            if (previous == null) return null;
            Home renamed = previous.withName(newName);
            // Renaming to a name with the same key, such as a case change, is allowed.
            if (!renamed.key().equals(previous.key()) && homes.containsKey(renamed.key())) {
                throw new IllegalArgumentException("a home named " + newName + " already exists");
            }
            homes.remove(previous.key());
            homes.put(renamed.key(), renamed);
            // If the write fails, the in-memory change is rolled back so memory matches disk.
            try {
                write(owner, homes);
                return renamed;
            } catch (IOException failure) {
                homes.remove(renamed.key());
                homes.put(previous.key(), previous);
                throw failure;
            }
        }
    }

    public Optional<Home> home(UUID owner, String name) {
        Map<String, Home> homes = loaded(owner);
        synchronized (homes) {
            return Optional.ofNullable(homes.get(Names.key(name)));
        }
    }

    public int count(UUID owner) {
        Map<String, Home> homes = loaded(owner);
        synchronized (homes) {
            return homes.size();
        }
    }

    /** Whether this shelf failed to parse and is therefore read-only until repaired. */
    public boolean locked(UUID owner) {
        loaded(owner);
        return unreadable.contains(owner);
    }

    /** Add or overwrite a home. Returns the previous home of the same name, if any. */
    public Home put(Home home) throws IOException {
        Map<String, Home> homes = loaded(home.owner());
        synchronized (homes) {
            if (unreadable.contains(home.owner())) {
                throw new IOException("homes file for " + home.owner() + " is unreadable");
            }
            Home previous = homes.put(home.key(), home);
            try {
                write(home.owner(), homes);
                return previous;
            } catch (IOException failure) {
                // Restores the map exactly: either removes the new key or puts the overwritten
                // home back.
                if (previous == null) homes.remove(home.key());
                else homes.put(home.key(), previous);
                throw failure;
            }
        }
    }

    /** Remove a home. Returns it if it existed. */
    public Home remove(UUID owner, String name) throws IOException {
        Map<String, Home> homes = loaded(owner);
        synchronized (homes) {
            if (unreadable.contains(owner)) {
                throw new IOException("homes file for " + owner + " is unreadable");
            }
            Home removed = homes.remove(Names.key(name));
            if (removed == null) return null;
            try {
                write(owner, homes);
                return removed;
            } catch (IOException failure) {
                homes.put(removed.key(), removed);
                throw failure;
            }
        }
    }

    /** Drop a player's cached shelf once nothing needs it any longer. */
    public void unload(UUID owner) { cache.remove(owner); unreadable.remove(owner); }

    public void clearCache() { cache.clear(); unreadable.clear(); }

    /** Every player with a shelf on disk. */
    public List<UUID> owners() {
        // Returns an empty list when the folder is missing or cannot be listed.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".yml"));
        List<UUID> owners = new ArrayList<>();
        if (files == null) return owners;
        for (File file : files) {
            try {
                // Removes the ".yml" suffix; names that are not UUIDs are skipped.
                owners.add(UUID.fromString(file.getName().substring(0, file.getName().length() - 4)));
            } catch (IllegalArgumentException ignored) {
                // Not a shelf file.
            }
        }
        return owners;
    }

    private Map<String, Home> loaded(UUID owner) {
        // A failed parse caches an empty map and marks the owner unreadable, so a
        // broken file is not re-read on every access and every later change fails.
        return cache.computeIfAbsent(owner, key -> {
            Map<String, Home> loaded = read(key);
            if (loaded != null) return loaded;
            unreadable.add(key);
            return new TreeMap<>();
        });
    }

    private Map<String, Home> read(UUID owner) {
        Map<String, Home> homes = new TreeMap<>();
        File file = file(owner);
        try {
            YamlConfiguration data = YamlFiles.load(file);
            ConfigurationSection section = data.getConfigurationSection("homes");
            // A file with no homes section, or a file that does not exist if YamlFiles.load
            // accepts that, gives an empty shelf.
            if (section == null) return homes;
            for (String key : section.getKeys(false)) {
                ConfigurationSection entry = section.getConfigurationSection(key);
                SavedLocation location = SavedLocation.read(entry);
                // The stored name wins over the section key; the key is only a fallback.
                String name = entry == null ? null : entry.getString("name", key);
                if (location == null || !Names.valid(name)) {
                    logger.warning("Skipping invalid home '" + key + "' in " + file.getName());
                    continue;
                }
                homes.put(Names.key(name), new Home(owner, name, location,
                        entry.getLong("created", 0L), entry.getBoolean("public", false),
                        entry.getString("description"), invited(entry)));
            }
            return homes;
        } catch (Exception ex) {
            logger.severe("Could not read " + file.getPath()
                    + "; these homes stay read-only until the file is fixed: " + ex.getMessage());
            return null;
        }
    }

    private void write(UUID owner, Map<String, Home> homes) throws IOException {
        File file = file(owner);
        // An empty shelf deletes its file instead of writing an empty one.
        if (homes.isEmpty()) {
            Files.deleteIfExists(file.toPath());
            return;
        }
        YamlConfiguration data = new YamlConfiguration();
        for (Home home : homes.values()) {
            ConfigurationSection entry = data.createSection("homes." + home.key());
            entry.set("name", home.name());
            entry.set("created", home.createdAt());
            // Only true is written; absence means private, which keeps the files small.
            entry.set("public", home.publicHome() ? true : null);
            entry.set("description", home.description());
            entry.set("invited", home.invited().isEmpty() ? null
                    : home.invited().stream().map(UUID::toString).sorted().toList());
            home.location().write(entry);
        }
        YamlFiles.save(data, file);
    }

    private static Set<UUID> invited(ConfigurationSection entry) {
        Set<UUID> invited = new HashSet<>();
        for (String value : entry.getStringList("invited")) {
            try {
                invited.add(UUID.fromString(value.trim()));
            } catch (IllegalArgumentException ignored) {
                // Skip an invalid id rather than the whole home.
            }
        }
        return invited;
    }

    private File file(UUID owner) {
        return new File(folder, owner + ".yml");
    }
}
