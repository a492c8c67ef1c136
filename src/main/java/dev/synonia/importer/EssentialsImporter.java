package dev.synonia.importer;

import dev.synonia.model.Home;
import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;
import dev.synonia.model.Warp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/// One-way importer from Essentials flat files. Reads homes, warps and the default spawn.
public final class EssentialsImporter {

    private final File essentials;
    private final Logger logger;

    public EssentialsImporter(File pluginsFolder, Logger logger) {
        this.essentials = new File(pluginsFolder, "Essentials");
        this.logger = logger;
    }

    public boolean present() {
        return essentials.isDirectory();
    }

    public Result read() {
        Result result = new Result();
        // listFiles returns null when the folder is missing or cannot be listed, which the loop
        // below guards against.
        File[] users = new File(essentials, "userdata").listFiles((dir, name) -> name.endsWith(".yml"));
        if (users != null) for (File file : users) {
            UUID owner;
            // Strips the four-character .yml suffix; a name that is not a UUID is passed over
            // without being counted.
            try { owner = UUID.fromString(file.getName().substring(0, file.getName().length() - 4)); }
            catch (IllegalArgumentException notUuid) { continue; }
            YamlConfiguration data = load(file, result);
            // A user file that failed to load or has no homes section adds nothing.
            ConfigurationSection homes = data == null ? null : data.getConfigurationSection("homes");
            if (homes == null) continue;
            for (String name : homes.getKeys(false)) {
                SavedLocation location = location(homes.getConfigurationSection(name));
                if (location != null && Names.valid(name))
                    result.homes.add(new Home(owner, name, location, System.currentTimeMillis()));
                else result.skipped++;
            }
        }
        File[] warps = new File(essentials, "warps").listFiles((dir, name) -> name.endsWith(".yml"));
        if (warps != null) for (File file : warps) {
            YamlConfiguration data = load(file, result);
            if (data == null) continue;
            // A name key inside the file takes precedence; otherwise the file name without .yml is
            // used.
            String name = data.getString("name", file.getName().substring(0, file.getName().length() - 4));
            // Warp files hold their coordinates at the top level, so the whole file is passed as
            // the section.
            SavedLocation location = location(data);
            if (location != null && Names.valid(name))
                result.warps.add(new Warp(name, location, null, System.currentTimeMillis()));
            else result.skipped++;
        }
        File spawnFile = new File(essentials, "spawn.yml");
        if (spawnFile.isFile()) {
            YamlConfiguration data = load(spawnFile, result);
            // A missing or invalid spawns.default leaves spawn null without counting anything as
            // skipped.
            if (data != null) result.spawn = location(data.getConfigurationSection("spawns.default"));
        }
        return result;
    }

    private YamlConfiguration load(File file, Result result) {
        try {
            YamlConfiguration data = new YamlConfiguration();
            data.load(file);
            return data;
        } catch (Exception exception) {
            result.unreadable++;
            logger.warning("Skipping unreadable Essentials file " + file.getName()
                + ": " + exception.getMessage());
            return null;
        }
    }

    static SavedLocation location(ConfigurationSection section) {
        // All three coordinates must be set; yaw and pitch read as 0 when absent.
        if (section == null || !section.isSet("x") || !section.isSet("y") || !section.isSet("z")) return null;
        String world = section.getString("world"), worldName = section.getString("world-name");
        UUID worldId = null;
        // The world key may hold a UUID or a name: a parseable UUID becomes worldId, otherwise the
        // text becomes the name unless world-name already supplied one.
        if (world != null) try { worldId = UUID.fromString(world); }
            catch (IllegalArgumentException isName) { if (worldName == null) worldName = world; }
        // With only a UUID, the name comes from a currently loaded world; if that world is not
        // loaded the location is dropped below.
        if (worldName == null && worldId != null) {
            World loaded = Bukkit.getWorld(worldId);
            if (loaded != null) worldName = loaded.getName();
        }
        if (worldName == null || worldName.isBlank()) return null;
        double x = section.getDouble("x"), y = section.getDouble("y"), z = section.getDouble("z");
        // NaN and infinite coordinates are rejected.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return null;
        return new SavedLocation(worldName, worldId, x, y, z,
            (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }

    public static final class Result {
        public final List<Home> homes = new ArrayList<>();
        public final List<Warp> warps = new ArrayList<>();
        public SavedLocation spawn;
        /**
         * skipped counts entries with a bad name or position; unreadable counts files that failed
         * to load.
         */
        public int skipped, unreadable;
    }
}
