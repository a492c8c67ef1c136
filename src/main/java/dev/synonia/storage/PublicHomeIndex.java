/*
 * Keeps an in-memory map of public homes, keyed by owner UUID plus home key, that mirrors the
 * "homes" section of a YAML file. reload parses the file and skips entries whose owner is not a
 * UUID or whose home name fails Names.valid. update and replace edit the map, and each edit
 * rebuilds the whole document and submits it to the deferred writer. entries() serves a sorted,
 * unmodifiable copy that stays cached until the next edit or reload. Every method except flush
 * holds the instance lock.
 */
package dev.synonia.storage;

import dev.synonia.model.Home;
import dev.synonia.model.Names;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML listing of every public home, kept in public-homes.yml and written through a
 * {@link DeferredWriter}.
 */
public class PublicHomeIndex {

    /**
     * Two homes of one owner whose names give the same Names.key share one key, so the later one
     * replaces the earlier in the map.
     */
    public record Entry(UUID owner, String ownerName, String home) {
        public String key() { return owner + ":" + Names.key(home); }
    }

    private final File file;
    private final Logger logger;
    /**
     * Insertion order decides the order save writes the entries in, and re-putting an existing key
     * keeps its old position.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private final DeferredWriter writer;
    /**
     * Null means the cache is stale and entries() must rebuild it.
     */
    private List<Entry> sorted;
    /**
     * False when the file is missing or could not be parsed, and set true by every save.
     */
    private boolean loaded;

    public PublicHomeIndex(File dataFolder, Logger logger) { this(dataFolder, logger, null); }

    public PublicHomeIndex(File dataFolder, Logger logger, Executor io) {
        this.file = new File(dataFolder, "public-homes.yml");
        this.logger = logger;
        this.writer = new DeferredWriter(file, logger, io);
        reload();
    }

    public synchronized void reload() {
        // Any snapshot already handed to the writer is written before the file is read back, so a
        // pending change is not lost by the reload.
        writer.flush();
        entries.clear();
        sorted = null; // the cache points at the entries just cleared
        // A missing file leaves this false, while an existing file stays true unless parsing
        // throws below.
        loaded = file.exists();
        try {
            ConfigurationSection section = YamlFiles.load(file).getConfigurationSection("homes");
            if (section == null) return;
            for (String key : section.getKeys(false)) {
                ConfigurationSection e = section.getConfigurationSection(key);
                if (e == null) continue;
                try {
                    // A missing "owner" falls back to "", which UUID.fromString rejects with
                    // IllegalArgumentException, so only this entry is skipped and the rest still
                    // load.
                    Entry entry = new Entry(UUID.fromString(e.getString("owner", "")),
                            e.getString("owner-name", "?"), e.getString("home", ""));
                    // Names that fail validation are dropped without a warning, and a later entry
                    // with the same key overwrites an earlier one.
                    if (Names.valid(entry.home())) entries.put(entry.key(), entry);
                } catch (IllegalArgumentException ex) {
                    logger.warning("Skipping invalid public home '" + key + "' in public-homes.yml");
                }
            }
        } catch (Exception ex) {
            // A broken file is only logged and marked as not loaded, so it can be rebuilt.
            logger.warning("Could not read public-homes.yml; it will be rebuilt: " + ex.getMessage());
            loaded = false;
        }
    }

    public synchronized boolean loaded() { return loaded; }

    public synchronized List<Entry> entries() {
        // The sorted copy is cached and dropped on every edit.
        if (sorted == null) {
            List<Entry> all = new ArrayList<>(entries.values());
            // For example, owners "alice" and "Bob" sort as alice before Bob because case is
            // ignored, and two homes of one owner then sort by home key.
            all.sort(Comparator.comparing((Entry e) -> e.ownerName().toLowerCase(Locale.ROOT))
                    .thenComparing(e -> Names.key(e.home())));
            // The copy is unmodifiable, so callers cannot change the cached list.
            sorted = List.copyOf(all);
        }
        return sorted;
    }

    /** (Re)register or remove one home after it was saved, made public or made private. */
    public synchronized void update(Home home, String ownerName, boolean exists) {
        String key = home.owner() + ":" + home.key();
        boolean changed;
        if (exists && home.publicHome()) {
            Entry prev = entries.put(key, new Entry(home.owner(), ownerName, home.name()));
            // A re-save with the same owner name and home name counts as unchanged and writes
            // nothing, but a rename from "Base" to "base" counts as a change.
            changed = prev == null || !prev.ownerName().equals(ownerName) || !prev.home().equals(home.name());
        } else {
            // Deleted and private homes both take this path, and removing a key that was never
            // indexed writes nothing.
            changed = entries.remove(key) != null;
        }
        if (changed) save();
    }

    /** Replace the index wholesale. */
    public synchronized void replace(List<Entry> rebuilt) {
        entries.clear();
        // A later entry with a duplicate key wins, and the file is written even if nothing
        // changed.
        for (Entry entry : rebuilt) entries.put(entry.key(), entry);
        save();
    }

    private void save() {
        sorted = null;
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.createSection("homes");
        int i = 0;
        for (Entry e : entries.values()) {
            // Sections are numbered 0, 1, 2 and so on, and reload ignores these keys, reading only
            // the fields inside each one.
            ConfigurationSection s = cfg.createSection("homes." + i++);
            s.set("owner", e.owner().toString());
            s.set("owner-name", e.ownerName());
            s.set("home", e.home());
        }
        // Handed to the deferred writer instead of being written here.
        writer.submit(cfg.saveToString());
        // Marks the index as loaded even after a broken file, since the snapshot just submitted
        // replaces it.
        loaded = true;
    }

    /** Write any pending snapshot now. */
    public void flush() { writer.flush(); }
}
