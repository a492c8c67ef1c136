package dev.synonia.lang;

import dev.synonia.SynoNia;
import dev.synonia.storage.PlayerDataStore;
import dev.synonia.util.Colors;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Every text a player or the console reads, in the sender's language. The data folder copy of each
 * message file wins; a key missing there falls back to the copy in the jar.
 */
public class MessageService {

    private final SynoNia plugin;
    private final PlayerDataStore players;
    /**
     * The whole map is replaced on reload, under its own lock, so a reader never sees it half
     * filled.
     */
    private final Map<Language, YamlConfiguration> files = new EnumMap<>(Language.class);

    public MessageService(SynoNia plugin, PlayerDataStore players) {
        this.plugin = plugin;
        this.players = players;
        reload();
    }

    public void reload() {
        // Every file is read before the lock is taken, so message lookups never wait on disk work.
        Map<Language, YamlConfiguration> loaded = new EnumMap<>(Language.class);
        for (Language language : Language.values()) {
            // A missing data folder copy gives an empty configuration, which leaves only the jar
            // defaults.
            YamlConfiguration file = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), language.fileName()));
            try (InputStream stock = plugin.getResource(language.fileName())) {
                if (stock != null) {
                    file.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(stock, StandardCharsets.UTF_8)));
                }
            } catch (java.io.IOException ignored) {
                // the data folder copy alone is used
            }
            loaded.put(language, file);
        }
        synchronized (files) {
            files.clear();
            files.putAll(loaded);
        }
    }

    /**
     * A player's own choice, else language.default; auto follows a player's client locale and means
     * English for the console.
     */
    public Language language(CommandSender sender) {
        // Only players have a stored choice. The console always starts from language.default.
        String code = sender instanceof Player player ? players.getLanguage(player.getUniqueId()) : null;
        if (code == null) {
            code = plugin.getConfig().getString("language.default", "auto");
        }
        // 'auto' and any unknown code give null here and fall through to the locale check.
        Language chosen = Language.of(code);
        if (chosen != null) {
            return chosen;
        }
        // For example, a tr_tr locale gives TR, while en_gb, a null locale or the console gives
        // EN.
        return sender instanceof Player player && player.getLocale() != null
                && player.getLocale().toLowerCase(Locale.ROOT).startsWith("tr") ? Language.TR : Language.EN;
    }

    private YamlConfiguration file(CommandSender sender) {
        synchronized (files) {
            return files.get(language(sender));
        }
    }

    public String get(CommandSender sender, String key) {
        return get(sender, key, Map.of());
    }

    /** The text with each {placeholder} replaced by its value, made safe from MiniMessage tags. */
    public String get(CommandSender sender, String key, Map<String, String> values) {
        // A missing key shows the key itself, so a gap in a message file is visible rather than
        // blank.
        String text = file(sender).getString(key);
        return Colors.color(fill(text == null ? key : text, values));
    }

    public List<String> getList(CommandSender sender, String key) {
        YamlConfiguration file = file(sender);
        Object value = file.get(key);
        // A single string is read as a one-line list. A missing key gives no lines.
        List<String> lines = value instanceof List<?> ? file.getStringList(key)
                : value == null ? List.of() : List.of(value.toString());
        List<String> colored = new ArrayList<>();
        for (String line : lines) {
            colored.add(Colors.color(line));
        }
        return colored;
    }

    public void send(CommandSender sender, String key) {
        send(sender, key, Map.of());
    }

    public void send(CommandSender sender, String key, Map<String, String> values) {
        sender.sendMessage(get(sender, key, values));
    }

    private static String fill(String text, Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            // Keys are replaced literally and include their braces, such as "{version}". Values
            // are escaped before color runs over the whole text, so a typed name cannot add tags,
            // while the file's own tags still apply.
            text = text.replace(value.getKey(), Colors.escapeTags(value.getValue()));
        }
        return text;
    }
}
