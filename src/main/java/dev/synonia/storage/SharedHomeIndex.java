/*
 * Records which guests were invited to which owners' homes, stored as one YAML record per home and
 * guest pair and held in memory as one list per guest. reload feeds each parsed record through
 * add. update, forget and replace change the lists through removeHome and add and then rewrite the
 * whole file through the deferred writer; update and forget do so only when something changed, and
 * replace always does. sharedWith looks up a single guest directly, while guestNames scans every
 * guest's list for one home key. Every method except flush holds the instance lock.
 */
package dev.synonia.storage;

import dev.synonia.model.Home;
import dev.synonia.model.Names;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A YAML listing of shared homes, kept in shared-homes.yml with one entry per invited guest and
 * grouped by guest in memory.
 */
public class SharedHomeIndex {

    public record Entry(UUID owner, String ownerName, String home, UUID guest, String guestName) {
        /**
         * Identifies a home independently of the guest, and is the key that removeHome, add and
         * guestNames match on.
         */
        String homeKey() { return owner + ":" + Names.key(home); }
        /** Owner and home together, as "owner:home". */
        public String shown() { return ownerName + ":" + home; }
    }

    private final File file;
    private final Logger logger;
    private final DeferredWriter writer;
    /**
     * After add, each guest's list holds at most one entry per homeKey, kept sorted by owner name
     * and then home key, and removeHome drops lists that become empty.
     */
    private final Map<UUID, List<Entry>> byGuest = new HashMap<>();
    private boolean loaded;

    public SharedHomeIndex(File dataFolder, Logger logger) { this(dataFolder, logger, null); }

    public SharedHomeIndex(File dataFolder, Logger logger, Executor io) {
        this.file = new File(dataFolder, "shared-homes.yml");
        this.logger = logger;
        this.writer = new DeferredWriter(file, logger, io);
        reload();
    }

    public synchronized void reload() {
        // Any pending snapshot is written before the file is read back, so an earlier change is
        // not lost by the reload.
        writer.flush();
        byGuest.clear();
        loaded = file.exists();
        try {
            ConfigurationSection section = YamlFiles.load(file).getConfigurationSection("shared");
            if (section == null) return;
            for (String key : section.getKeys(false)) {
                ConfigurationSection e = section.getConfigurationSection(key);
                if (e == null) continue;
                try {
                    Entry entry = new Entry(UUID.fromString(e.getString("owner", "")),
                            e.getString("owner-name", "?"), e.getString("home", ""),
                            UUID.fromString(e.getString("guest", "")), e.getString("guest-name", "?"));
                    if (Names.valid(entry.home())) add(entry);
                } catch (IllegalArgumentException ex) {
                    logger.warning("Skipping invalid shared home '" + key + "' in shared-homes.yml");
                }
            }
        } catch (Exception ex) {
            logger.warning("Could not read shared-homes.yml; it will be rebuilt: " + ex.getMessage());
            loaded = false;
        }
    }

    public synchronized boolean loaded() { return loaded; }

    /** Every home shared with {@code guest}. */
    public synchronized List<Entry> sharedWith(UUID guest) {
        List<Entry> list = byGuest.get(guest);
        // Returns a snapshot, so later edits to the index do not show up in a list already
        // returned.
        return list == null ? List.of() : List.copyOf(list);
    }

    /** Guest names on one home, sorted without regard to case. */
    public synchronized List<String> guestNames(UUID owner, String home) {
        String key = owner + ":" + Names.key(home);
        List<String> names = new ArrayList<>();
        // The cost grows with the total number of entries, because the lists are grouped by guest
        // rather than by home.
        for (List<Entry> list : byGuest.values()) {
            for (Entry entry : list) if (entry.homeKey().equals(key)) names.add(entry.guestName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** Record one home's invite list after a save. */
    public synchronized void update(Home home, String ownerName, boolean exists,
                                    Function<UUID, String> names) {
        // Every existing entry for the home is dropped first, so guests no longer in
        // home.invited() disappear. For example, invites {A, B} becoming {A} remove both entries
        // and re-add A. Any non-empty invite list sets changed and triggers a save, even when it
        // is unchanged.
        boolean changed = removeHome(home.owner() + ":" + home.key());
        if (exists) {
            for (UUID guest : home.invited()) {
                String guestName = names.apply(guest);
                add(new Entry(home.owner(), ownerName, home.name(), guest,
                        guestName == null ? guest.toString().substring(0, 8) : guestName));
                changed = true;
            }
        }
        if (changed) save();
    }

    /** Forget a deleted home and all its guests. */
    public synchronized void forget(UUID owner, String home) {
        // Nothing is written when the home had no guests in the index.
        if (removeHome(owner + ":" + Names.key(home))) save();
    }

    /** Replace the index wholesale. */
    public synchronized void replace(List<Entry> rebuilt) {
        byGuest.clear();
        for (Entry entry : rebuilt) add(entry);
        // Writes even when the rebuilt list matches what is already there.
        save();
    }

    private boolean removeHome(String homeKey) {
        boolean removed = false;
        for (Iterator<List<Entry>> it = byGuest.values().iterator(); it.hasNext();) {
            List<Entry> list = it.next();
            removed |= list.removeIf(e -> e.homeKey().equals(homeKey));
            // Dropping emptied lists keeps sharedWith on its List.of() path for guests with no
            // homes left.
            if (list.isEmpty()) it.remove();
        }
        return removed;
    }

    private void add(Entry entry) {
        List<Entry> list = byGuest.computeIfAbsent(entry.guest(), g -> new ArrayList<>());
        // A second record for the same guest and home replaces the first, so duplicate records in
        // the file collapse with the last one winning.
        list.removeIf(e -> e.homeKey().equals(entry.homeKey()));
        list.add(entry);
        // The list is re-sorted after every add, so sharedWith always returns it in owner-name,
        // then home-key order.
        list.sort(Comparator.comparing((Entry e) -> e.ownerName().toLowerCase(Locale.ROOT))
                .thenComparing(e -> Names.key(e.home())));
    }

    private void save() {
        YamlConfiguration cfg = new YamlConfiguration();
        cfg.createSection("shared");
        // LinkedHashMap flattens the per-guest lists back into one pair per (home, guest).
        Map<String, Entry> all = new LinkedHashMap<>();
        for (List<Entry> list : byGuest.values()) {
            for (Entry entry : list) all.put(entry.homeKey() + ":" + entry.guest(), entry);
        }
        // Sections are numbered from 0, and reload reads only the fields inside each one, not
        // these keys.
        int i = 0;
        for (Entry e : all.values()) {
            ConfigurationSection s = cfg.createSection("shared." + i++);
            s.set("owner", e.owner().toString());
            s.set("owner-name", e.ownerName());
            s.set("home", e.home());
            s.set("guest", e.guest().toString());
            s.set("guest-name", e.guestName());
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
