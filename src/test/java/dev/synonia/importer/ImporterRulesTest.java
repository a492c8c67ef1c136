/*
 * Runs EssentialsImporter and HuskHomesImporter against small data sets that each test writes into
 * a JUnit temporary plugins folder. Each importer is built over that folder with a logger, and
 * read() returns a Result. The Result holds the homes, warps or names found, plus counts of
 * entries skipped and files that could not be read. The Essentials case uses YAML user and warp
 * files. The HuskHomes case builds an SQLite database through JDBC, with a custom home table named
 * in config.yml.
 */
package dev.synonia.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The two importers on small files written here. */
class ImporterRulesTest {
    /**
     * JUnit gives each test a fresh folder that plays the server's plugins directory.
     */
    @TempDir
    Path plugins;

    private final Logger logger = Logger.getAnonymousLogger();

    @Test
    void essentialsSkipsBadEntriesAndCountsUnreadableFiles() throws Exception {
        UUID owner = UUID.randomUUID();
        Path essentials = plugins.resolve("Essentials");
        Files.createDirectories(essentials.resolve("userdata"));
        Files.createDirectories(essentials.resolve("warps"));
        // The user file is named after the owner's UUID. It holds one complete home and one,
        // noworld, that has no world.
        Files.writeString(essentials.resolve("userdata/" + owner + ".yml"), "homes:\n"
                + "  named:\n    world: 8f1c5a9e-0000-4000-8000-000000000000\n    world-name: survival\n    x: 1\n    y: 2\n    z: 3\n    yaw: 45\n"
                + "  noworld:\n    x: 1\n    y: 2\n    z: 3\n");
        // This file's name is not a UUID. Its home is absent from the result, and the totals below
        // show it counts as neither skipped nor unreadable.
        Files.writeString(essentials.resolve("userdata/notes.yml"), "homes:\n  a:\n    world: w\n    x: 1\n    y: 1\n    z: 1\n");
        // An unclosed flow sequence makes this warp file unparseable, so it counts as unreadable.
        Files.writeString(essentials.resolve("warps/Broken.yml"), "x: [\n");
        Files.writeString(essentials.resolve("warps/Plaza.yml"), "world: world\nx: 1\ny: 2\nz: 3\n");
        EssentialsImporter.Result read = new EssentialsImporter(plugins.toFile(), logger).read();
        assertEquals(1, read.homes.size());
        // The world name is taken from world-name, while world supplies the UUID checked next.
        assertEquals("survival", read.homes.get(0).location().world());
        assertEquals(UUID.fromString("8f1c5a9e-0000-4000-8000-000000000000"), read.homes.get(0).location().worldId());
        assertEquals(45f, read.homes.get(0).location().yaw());
        // The one skipped entry is the noworld home.
        assertEquals(1, read.skipped);
        assertEquals(1, read.unreadable);
        assertEquals("Plaza", read.warps.get(0).name());
        // No spawn data was written, so spawn stays null.
        assertNull(read.spawn);
    }

    @Test
    void huskHomesUsesConfiguredTablesAndRefusesUnsafeNames() throws Exception {
        Path husk = plugins.resolve("HuskHomes");
        Files.createDirectories(husk);
        // config.yml renames the home table, so the importer must read my_homes and not a
        // huskhomes_ prefixed table.
        Files.writeString(husk.resolve("config.yml"), "database:\n  table_names:\n    HOME_DATA: my_homes\n");
        UUID owner = UUID.randomUUID();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + husk.resolve("HuskHomesData.db"));
             Statement sql = db.createStatement()) {
            sql.execute("CREATE TABLE huskhomes_users (uuid TEXT, username TEXT)");
            sql.execute("CREATE TABLE huskhomes_position_data (id INTEGER, x REAL, y REAL, z REAL, yaw REAL, pitch REAL, world_name TEXT, world_uuid TEXT)");
            sql.execute("CREATE TABLE huskhomes_saved_positions (id INTEGER, position_id INTEGER, name TEXT, timestamp INTEGER)");
            sql.execute("CREATE TABLE my_homes (saved_position_id INTEGER, owner_uuid TEXT, public INTEGER)");
            sql.execute("CREATE TABLE huskhomes_warps (saved_position_id INTEGER)");
            // The owner's UUID is padded with spaces, and the second row holds no UUID. The
            // asserts show the padding is tolerated and the bad row dropped from names.
            sql.execute("INSERT INTO huskhomes_users VALUES (' " + owner + " ', 'Steve'), ('not-a-uuid', 'Ghost')");
            // Position 1 carries an unparseable world UUID, and position 2 has no world at all.
            sql.execute("INSERT INTO huskhomes_position_data VALUES (1, 1, 64, 1, 0, 0, 'world', 'bad'), (2, 2, 64, 2, 0, 0, NULL, NULL)");
            sql.execute("INSERT INTO huskhomes_saved_positions VALUES (1, 1, 'home', 1234), (2, 2, 'lost', 0)");
            sql.execute("INSERT INTO my_homes VALUES (1, '" + owner + "', 0), (2, '" + owner + "', 0)");
        }
        HuskHomesImporter importer = new HuskHomesImporter(plugins.toFile(), plugins.resolve("tmp").toFile(), logger);
        HuskHomesImporter.Result read = importer.read();
        assertEquals("Steve", read.names.get(owner));
        assertEquals(1, read.names.size());
        assertEquals(1, read.homes.size());
        // createdAt is the saved position's timestamp, 1234.
        assertEquals(1234, read.homes.get(0).createdAt());
        // The unparseable world UUID gives a null worldId instead of dropping the home.
        assertNull(read.homes.get(0).location().worldId());
        // The home on position 2, which has no world, is the one skipped.
        assertEquals(1, read.skipped);
        // No huskhomes-import.db is left in the temp folder passed to the constructor after read()
        // returns.
        assertTrue(Files.notExists(plugins.resolve("tmp/huskhomes-import.db")));

        Files.writeString(husk.resolve("config.yml"), "database:\n  table_names:\n    HOME_DATA: \"homes; DROP TABLE x\"\n");
        // The same importer is reused, so config.yml is read again on each read(). A table name
        // carrying a semicolon and SQL text makes it throw IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, importer::read);
    }
}
