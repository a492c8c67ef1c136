/*
 * Holds warps keyed by Names.key of their name, loaded from the "warps" section of a YAML file and
 * rewritten in full, synchronously, on every successful put or remove. reload builds a fresh map
 * and swaps it in only when parsing finishes. If parsing throws, the previous map stays and locked
 * is set, which makes put and remove throw before touching memory. put and remove change the map
 * first and restore the prior entry if the write fails, so memory matches the last successful
 * write. Every method holds the instance lock.
 */
package dev.synonia.storage;

import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;
import dev.synonia.model.Warp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns warps.yml. The store is locked when the file cannot be read, so an empty result in
 * memory is never written over data that may still be on disk.
 */
public class WarpStore {

    private final File file;
    private final Logger logger;
    /**
     * Insertion order decides the order that write puts sections in the file.
     */
    private Map<String, Warp> warps = new LinkedHashMap<>();
    private boolean locked;

    public WarpStore(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "warps.yml");
        this.logger = logger;
        reload();
    }

    public synchronized void reload() {
        Map<String, Warp> loaded = new LinkedHashMap<>();
        try {
            YamlConfiguration data = YamlFiles.load(file);
            ConfigurationSection warps = data.getConfigurationSection("warps");
            if (warps != null) {
                for (String key : warps.getKeys(false)) {
                    ConfigurationSection section = warps.getConfigurationSection(key);
                    SavedLocation location = SavedLocation.read(section);
                    // Without a stored "name", the section key serves as the warp's name.
                    String name = section == null ? null : section.getString("name", key);
                    if (location == null || !Names.valid(name)) {
                        logger.warning("Skipping invalid warp '" + key + "' in warps.yml");
                        continue;
                    }
                    UUID creator = null;
                    try {
                        String raw = section.getString("creator");
                        // A creator that is not a valid UUID is dropped without a warning and left
                        // null.
                        if (raw != null) creator = UUID.fromString(raw);
                    } catch (IllegalArgumentException ignored) {}
                    // For example, "price: 25" gives 25.0, "price: abc" gives null and logs the
                    // warning below, and an absent price gives null with no warning.
                    Double price = section.isSet("price") && section.get("price") instanceof Number n
                            ? n.doubleValue() : null;
                    if (section.isSet("price") && price == null) {
                        logger.warning("Ignoring the price of warp '" + key + "' in warps.yml: not a number");
                    }
                    // Two sections whose names give the same key leave only the later one. A
                    // missing "created" reads as 0.
                    loaded.put(Names.key(name), new Warp(name, location, creator,
                            section.getLong("created", 0L), section.getString("category"),
                            price, section.getString("permission")));
                }
            }
            // The map is replaced only here, after every section was parsed, so a failure part-way
            // keeps the old warps.
            this.warps = loaded;
            this.locked = false;
        } catch (Exception ex) {
            // Locking stops put and remove from writing the in-memory map over a file that could
            // not be read.
            locked = true;
            logger.severe("Could not read warps.yml; warps stay read-only until the file is fixed: "
                    + ex.getMessage());
        }
    }

    public synchronized List<Warp> warps() {
        List<Warp> all = new ArrayList<>(warps.values());
        // A fresh list on each call, sorted by key, which callers may modify freely.
        all.sort(Comparator.comparing(Warp::key));
        return all;
    }

    /** The categories in use, one per category key, as written on warps. */
    public synchronized List<String> categories() {
        // Keyed by category key, so the first spelling seen wins among warps whose categories
        // share a key, and the output is ordered by key.
        Map<String, String> seen = new TreeMap<>();
        for (Warp warp : warps.values()) {
            if (warp.category() != null) seen.putIfAbsent(warp.categoryKey(), warp.category());
        }
        return new ArrayList<>(seen.values());
    }

    public synchronized Optional<Warp> warp(String name) {
        return Optional.ofNullable(warps.get(Names.key(name)));
    }

    public synchronized boolean locked() {
        return locked;
    }

    /** Create or replace a warp; returns the one it replaced, if any. */
    public synchronized Warp put(Warp warp) throws IOException {
        if (locked) throw new IOException("warps.yml is unreadable");
        // The map changes before the write, so write() serializes the new warp.
        Warp previous = warps.put(warp.key(), warp);
        try {
            write();
        } catch (IOException ex) {
            // Restores the map to its state before this call, so a failed write leaves memory
            // matching the file.
            if (previous == null) warps.remove(warp.key());
            else warps.put(warp.key(), previous);
            throw ex;
        }
        return previous;
    }

    public synchronized Warp remove(String name) throws IOException {
        if (locked) throw new IOException("warps.yml is unreadable");
        Warp removed = warps.remove(Names.key(name));
        // Removing an unknown name writes nothing and returns null.
        if (removed == null) return null;
        try {
            write();
        } catch (IOException ex) {
            // Puts the removed warp back under its key, undoing the removal after a failed write.
            warps.put(removed.key(), removed);
            throw ex;
        }
        return removed;
    }

    private void write() throws IOException {
        YamlConfiguration data = new YamlConfiguration();
        data.createSection("warps");
        for (Warp warp : warps.values()) {
            // Sections are keyed by warp key, while the display name is stored in the "name"
            // field, which reload reads back.
            ConfigurationSection section = data.createSection("warps." + warp.key());
            section.set("name", warp.name());
            // Setting null removes the key in Bukkit configurations, so absent optional fields
            // leave no entry and reload then sees price as unset.
            section.set("creator", warp.creator() == null ? null : warp.creator().toString());
            section.set("created", warp.createdAt());
            section.set("category", warp.category());
            section.set("price", warp.price());
            section.set("permission", warp.permission());
            // The location's fields go into the same section as the warp's other fields, where
            // reload's SavedLocation.read finds them.
            warp.location().write(section);
        }
        // IOException from this call is what put and remove catch to roll back their change.
        YamlFiles.save(data, file);
    }
}
