/*
 * Imports homes, warps and player names from a HuskHomes SQLite database into a Result. read
 * requires the database file and resolves and checks table names from config.yml. It then copies
 * the database into the temporary folder and queries only that copy, which the finally block
 * deletes. Homes and warps share one base query joining saved positions to their coordinates, and
 * each extends it with a join on its own table. Rows with a bad owner, name or position are
 * counted as skipped. databaseType reports the configured database type, defaulting to SQLITE.
 */
package dev.synonia.importer;

import dev.synonia.model.Home;
import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;
import dev.synonia.model.Warp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/// One-way SQLite importer from HuskHomes. The database is copied to a temporary file
/// before it is read.
public final class HuskHomesImporter {

    /**
     * Table names are concatenated into the SQL, so each must be 1 to 64 letters, digits or
     * underscores.
     */
    private static final Pattern TABLE = Pattern.compile("[A-Za-z0-9_]{1,64}");
    private final File folder, temporaryFolder;
    private final Logger logger;

    public HuskHomesImporter(File pluginsFolder, File temporaryFolder, Logger logger) {
        this.folder = new File(pluginsFolder, "HuskHomes");
        this.temporaryFolder = temporaryFolder;
        this.logger = logger;
    }

    public boolean present() {
        // Either file counts as present, but read still throws unless the database file exists.
        return new File(folder, "HuskHomesData.db").isFile()
            || new File(folder, "config.yml").isFile();
    }

    public String databaseType() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(folder, "config.yml"));
        // Uppercased so the result compares directly with SQLITE however the config spells it; a
        // missing key gives SQLITE.
        return config.getString("database.type", "SQLITE").toUpperCase(Locale.ROOT);
    }

    public Result read() throws Exception {
        Result result = new Result();
        File database = new File(folder, "HuskHomesData.db");
        if (!database.isFile()) throw new IllegalStateException("HuskHomesData.db not found");
        // Table names are resolved and checked before the copy is made, so a bad name aborts
        // without writing the temporary file.
        Map<String, String> tables = tables();
        temporaryFolder.mkdirs();
        File copy = new File(temporaryFolder, "huskhomes-import.db");
        // REPLACE_EXISTING overwrites a copy left behind by an earlier run.
        Files.copy(database.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            // Loads the SQLite JDBC driver by name; if it is missing, ClassNotFoundException
            // leaves read after the finally block has removed the copy.
            Class.forName("org.sqlite.JDBC");
            try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + copy.getAbsolutePath());
                 Statement statement = connection.createStatement()) {
                // Names are keyed by UUID; rows with an unparseable UUID are ignored, and a
                // repeated UUID keeps the last name read.
                try (ResultSet users = statement.executeQuery("SELECT uuid, username FROM " + tables.get("PLAYER_DATA"))) {
                    while (users.next()) {
                        UUID id = uuid(users.getString("uuid"));
                        if (id != null) result.names.put(id, users.getString("username"));
                    }
                }
                // Base query shared by homes and warps; each saved position is joined to its
                // coordinates through position_id.
                String saved = "SELECT s.name, s.timestamp, p.x, p.y, p.z, p.yaw, p.pitch, p.world_name, p.world_uuid FROM "
                    + tables.get("SAVED_POSITION_DATA") + " s JOIN " + tables.get("POSITION_DATA") + " p ON p.id = s.position_id";
                // Adds the owner and public columns by rewriting the start of the base query, then
                // joins home rows through saved_position_id.
                try (ResultSet homes = statement.executeQuery(saved.replace("SELECT s.name",
                    "SELECT h.owner_uuid, h.public, s.name") + " JOIN " + tables.get("HOME_DATA") + " h ON h.saved_position_id = s.id")) {
                    while (homes.next()) {
                        UUID owner = uuid(homes.getString("owner_uuid"));
                        String name = homes.getString("name");
                        SavedLocation location = location(homes);
                        // Owner, position and name must all pass, otherwise the row only raises
                        // skipped.
                        if (owner != null && location != null && Names.valid(name))
                            result.homes.add(new Home(owner, name, location, timestamp(homes),
                                homes.getBoolean("public")));
                        else result.skipped++;
                    }
                }
                // Uses the unmodified base query, so warp rows carry no owner or public column.
                try (ResultSet warps = statement.executeQuery(saved + " JOIN " + tables.get("WARP_DATA")
                    + " w ON w.saved_position_id = s.id")) {
                    while (warps.next()) {
                        String name = warps.getString("name");
                        SavedLocation location = location(warps);
                        if (location != null && Names.valid(name))
                            result.warps.add(new Warp(name, location, null, timestamp(warps)));
                        else result.skipped++;
                    }
                }
            }
        } finally {
            // Runs whether the queries succeeded or threw; a failed delete is logged at fine level
            // and neither replaces the result nor hides the original exception.
            try { Files.deleteIfExists(copy.toPath()); } catch (Exception ignored) {
                logger.fine("Could not delete the temporary HuskHomes copy");
            }
        }
        return result;
    }

    private Map<String, String> tables() {
        // Defaults for all five tables, copied into a HashMap because Map.of is immutable and
        // configured names overwrite entries.
        Map<String, String> tables = new HashMap<>(Map.of(
            "PLAYER_DATA", "huskhomes_users", "POSITION_DATA", "huskhomes_position_data",
            "SAVED_POSITION_DATA", "huskhomes_saved_positions", "HOME_DATA", "huskhomes_homes",
            "WARP_DATA", "huskhomes_warps"));
        ConfigurationSection configured = YamlConfiguration.loadConfiguration(new File(folder, "config.yml"))
            .getConfigurationSection("database.table_names");
        // Only the five known keys are looked up, so other entries under database.table_names are
        // ignored.
        if (configured != null) for (String key : tables.keySet()) {
            String value = configured.getString(key);
            if (value != null) tables.put(key, value);
        }
        // Every final name, default or configured, is checked, and a single bad one aborts the
        // whole import.
        for (Map.Entry<String, String> entry : tables.entrySet())
            if (!TABLE.matcher(entry.getValue()).matches())
                throw new IllegalArgumentException("Unexpected HuskHomes table name for " + entry.getKey());
        return tables;
    }

    private static SavedLocation location(ResultSet row) throws Exception {
        String world = row.getString("world_name");
        double x = row.getDouble("x"), y = row.getDouble("y"), z = row.getDouble("z");
        // A blank world name or a non-finite coordinate makes the row unusable; the world UUID is
        // optional and becomes null if it cannot be parsed.
        if (world == null || world.isBlank() || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z))
            return null;
        return new SavedLocation(world, uuid(row.getString("world_uuid")), x, y, z,
            row.getFloat("yaw"), row.getFloat("pitch"));
    }

    private static long timestamp(ResultSet row) {
        // Zero or negative values, which include an SQL NULL read by getLong, and unreadable
        // columns fall back to the import time.
        try { long value = row.getLong("timestamp"); return value > 0 ? value : System.currentTimeMillis(); }
        catch (Exception absent) { return System.currentTimeMillis(); }
    }

    private static UUID uuid(String value) {
        if (value == null) return null;
        // Trims surrounding whitespace first; a malformed value becomes null rather than throwing.
        try { return UUID.fromString(value.trim()); } catch (IllegalArgumentException invalid) { return null; }
    }

    public static final class Result {
        public final List<Home> homes = new ArrayList<>();
        public final List<Warp> warps = new ArrayList<>();
        /**
         * Usernames by player UUID, filled from the player table.
         */
        public final Map<UUID, String> names = new HashMap<>();
        public int skipped;
    }
}
