package dev.synonia.storage;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stores player-scoped preferences in one YAML file, {@code players.yml}.
 */
public class PlayerDataStore {

    private final File file;
    private final Logger logger;
    private final DeferredWriter writer;
    private YamlConfiguration data;

    public PlayerDataStore(File dataFolder, Logger logger) {
        this(dataFolder, logger, null);
    }

    public PlayerDataStore(File dataFolder, Logger logger, Executor io) {
        this.file = new File(dataFolder, "players.yml");
        this.logger = logger;
        this.writer = new DeferredWriter(file, logger, io);
        reload();
    }

    public synchronized void reload() {
        // Pending writes are flushed first so reloading cannot discard queued changes.
        writer.flush();
        try {
            this.data = YamlFiles.load(file);
        } catch (Exception e) {
            // Keep the current in-memory copy. Loading "empty" here would make the
            // next save permanently erase preferences after a transient bad reload.
            if (data == null) {
                // On the first load there is no copy to fall back to, so construction fails.
                throw new IllegalStateException("Could not load players.yml; refusing to overwrite data", e);
            }
            logger.warning("Could not reload players.yml; existing preferences retained: " + e.getMessage());
        }
    }

    public synchronized String getLanguage(UUID uuid) {
        return data.getString("players." + uuid + ".language");
    }

    public synchronized void setLanguage(UUID uuid, String language) {
        // "auto" or null removes the stored choice, falling back to the default.
        if (language == null || language.equalsIgnoreCase("auto")) {
            data.set("players." + uuid + ".language", null);
        } else {
            data.set("players." + uuid + ".language", language.toLowerCase(Locale.ROOT));
        }
        save();
    }

    /** {@code false} once the player has switched their TPA inbox off. */
    public synchronized boolean tpaAccepting(UUID uuid) {
        return !data.getBoolean("players." + uuid + ".tpa-off", false);
    }

    public synchronized void setTpaAccepting(UUID uuid, boolean accepting) {
        // Absence is the default, so only the refusal is written.
        data.set("players." + uuid + ".tpa-off", accepting ? null : true);
        save();
    }

    private void save() {
        // Serialised under the store's lock, so the snapshot matches the state after this change.
        writer.submit(data.saveToString());
    }

    public void flush() {
        writer.flush();
    }
}
