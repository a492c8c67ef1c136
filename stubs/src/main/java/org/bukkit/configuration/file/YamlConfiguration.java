// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.NoSuchFileException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

/** YAML files read and written through SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        DumperOptions dump = new DumperOptions();
        dump.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dump.setIndent(2);
        dump.setWidth(4096);
        dump.setAllowUnicode(true);
        Map<String, Object> values = plain();
        String body = values.isEmpty() ? "" : new Yaml(dump).dump(values);
        String header = options().header();
        if (header == null || header.isEmpty()) return body;
        return "# " + header.replace("\n", "\n# ") + "\n" + body;
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            // YAML comments in the text are dropped here and saveToString writes only the header
            // option back, whereas Bukkit's YamlConfiguration keeps comments by default.
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (YAMLException broken) {
            throw new InvalidConfigurationException(broken.getMessage(), broken);
        }
        if (loaded != null && !(loaded instanceof Map<?, ?>))
            throw new InvalidConfigurationException("Top level is not a Map.", null);
        for (String key : getKeys(false)) set(key, null);
        if (loaded != null) fill((Map<?, ?>) loaded);
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException | NoSuchFileException missing) {
            // a missing file reads as empty
        } catch (IOException | InvalidConfigurationException broken) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, broken);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        // The reader is left open here; Bukkit's load(Reader) closes it when done.
        try {
            StringBuilder text = new StringBuilder();
            char[] buffer = new char[8192];
            for (int read; (read = reader.read(buffer)) > 0; ) text.append(buffer, 0, read);
            config.loadFromString(text.toString());
        } catch (IOException | InvalidConfigurationException broken) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", broken);
        }
        return config;
    }
}
