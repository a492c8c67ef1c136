package dev.synonia.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reading and atomically replacing the plugin's YAML files.
 */
public final class YamlFiles {

    private YamlFiles() {
    }

    /** An empty configuration for a missing file; a broken file throws. */
    public static YamlConfiguration load(File file) throws IOException, InvalidConfigurationException {
        YamlConfiguration data = new YamlConfiguration();
        if (file.exists()) {
            data.load(file);
        }
        return data;
    }

    public static void save(YamlConfiguration data, File file) throws IOException {
        write(data.saveToString(), file);
    }

    /**
     * Writes a temporary file beside the target and moves it over, so a crash mid-write never leaves
     * a half-written file.
     */
    public static void write(String content, File file) throws IOException {
        Path target = file.toPath().toAbsolutePath();
        // The temporary file sits in the target's directory, so the move stays on one file system
        // and can be atomic.
        Files.createDirectories(target.getParent());
        Path temporary = Files.createTempFile(target.getParent(), file.getName(), ".tmp");
        try {
            Files.writeString(temporary, content, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone. This only removes it when
            // writing or moving failed.
            Files.deleteIfExists(temporary);
        }
    }
}
