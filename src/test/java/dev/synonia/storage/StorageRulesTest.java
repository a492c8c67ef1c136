/*
 * Tests the storage classes directly on a JUnit temporary folder. It covers HomeStore's per-owner
 * files and lock, DeferredWriter's merging of pending writes, YamlFiles loading and saving, and
 * the Names and SavedLocation rules. In the DeferredWriter test queued::add stands in for the
 * scheduler, so the test decides when a queued write runs. That lets it show flush() writing at
 * once.
 */
package dev.synonia.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.synonia.model.Home;
import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** HomeStore's lock, DeferredWriter's ordering, YamlFiles, and the name and location rules stores rely on. */
class StorageRulesTest {
    @TempDir
    Path folder;

    private final Logger logger = Logger.getAnonymousLogger();
    private final UUID owner = UUID.randomUUID();
    private final SavedLocation spot = new SavedLocation("world", null, 1, 64, 2, 90f, 0f);

    @Test
    void anUnreadableHomeFileLocksThatShelfAndIsNeverOverwritten() throws Exception {
        Path file = folder.resolve("homes/" + owner + ".yml");
        Files.createDirectories(file.getParent());
        // Broken YAML in an owner's file makes the HomeStore built next lock that owner.
        Files.writeString(file, "homes: [broken\n");
        HomeStore store = new HomeStore(folder.toFile(), logger);
        assertTrue(store.locked(owner));
        // A put for the locked owner throws IOException, and the broken file keeps its exact text.
        assertThrows(IOException.class, () -> store.put(new Home(owner, "base", spot, 0)));
        assertEquals("homes: [broken\n", Files.readString(file));

        UUID other = UUID.randomUUID();
        store.put(new Home(other, "Base", spot, 5));
        assertFalse(store.locked(other));
        // Dropping the cache forces the next lookup to read the file back from disk.
        store.clearCache();
        Home read = store.home(other, "BASE").orElseThrow();
        // The lookup by "BASE" ignores case, yet the stored name keeps its own case, "Base".
        assertEquals("Base", read.name());
        assertEquals(spot, read.location());
        store.remove(other, "base");
        // Removing the owner's only home deletes the owner's file.
        assertFalse(Files.exists(folder.resolve("homes/" + other + ".yml")));
    }

    @Test
    void theDeferredWriterKeepsTheNewestSnapshot() throws Exception {
        Path file = folder.resolve("index.yml");
        List<Runnable> queued = new ArrayList<>();
        DeferredWriter writer = new DeferredWriter(file.toFile(), logger, queued::add);
        writer.submit("first");
        writer.submit("second");
        // Two submits before the task runs schedule one task, not two.
        assertEquals(1, queued.size());
        queued.remove(0).run();
        // That single task writes the newest snapshot, "second".
        assertEquals("second", Files.readString(file));
        writer.submit("third");
        writer.flush();
        // flush writes "third" at once, without waiting for the queued task.
        assertEquals("third", Files.readString(file));
        queued.remove(0).run();
        // The task queued for "third" still runs afterwards and leaves the same content.
        assertEquals("third", Files.readString(file));
    }

    @Test
    void yamlFilesReadMissingAsEmptyRejectBrokenAndReplaceWhole() throws Exception {
        Path file = folder.resolve("deep/data.yml");
        // A missing file under a missing folder loads as an empty configuration.
        assertTrue(YamlFiles.load(file.toFile()).getKeys(true).isEmpty());
        YamlConfiguration data = new YamlConfiguration();
        spot.write(data.createSection("spot"));
        // save creates the missing deep folder itself.
        YamlFiles.save(data, file.toFile());
        assertEquals(spot, SavedLocation.read(YamlFiles.load(file.toFile()).getConfigurationSection("spot")));
        try (var files = Files.list(file.getParent())) {
            // Only data.yml is in the folder after saving, so no side file is left behind.
            assertEquals(List.of(file), files.toList());
        }
        Files.writeString(file, "spot: [x\n");
        // Broken YAML throws InvalidConfigurationException instead of loading as empty.
        assertThrows(InvalidConfigurationException.class, () -> YamlFiles.load(file.toFile()));
    }

    @Test
    void namesAndLocationsFollowTheirRules() throws Exception {
        assertTrue(Names.valid("Ev_1-a"));
        assertTrue(Names.valid("çiftlik"));
        // Rejected names: null, empty, a space, ':', '.', a leading '&', and a 33-character name.
        for (String bad : new String[]{null, "", "a b", "owner:home", "a.b", "&cred", "x".repeat(33)}) {
            assertFalse(Names.valid(bad), bad);
        }
        // key lower-cases a name, which is what makes home lookups ignore case.
        assertEquals("base", Names.key("BASE"));
        YamlConfiguration incomplete = new YamlConfiguration();
        incomplete.loadFromString("world: world\nx: 1\ny: 2\n");
        // Without z, read gives null rather than a partial location.
        assertNull(SavedLocation.read(incomplete));
    }
}
