/*
 * Shared static helpers for command classes: case-insensitive argument matching and tab
 * completion, lookup of a player by typed name across online, cached and offline players, and
 * rendering of name lists as clickable chat components. Support for the cached profile lookup is
 * probed once, when the class loads.
 */
package dev.synonia.command;

import dev.synonia.lang.MessageService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class Commands {

    private Commands() {
    }

    /**
     * Only the value is lowercased, so options must be written in lowercase: 'FORCE' becomes
     * 'force' and matches, while an option 'Force' could never match. A null value never matches.
     */
    static boolean matches(String value, String... options) {
        if (value == null) {
            return false;
        }
        String normalized = value.toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (normalized.equals(option)) {
                return true;
            }
        }
        return false;
    }

    static boolean force(String[] args, int index) {
        // The length check lets callers pass an index past the end; args {"home"} with index 1
        // gives false.
        return args.length > index && matches(args[index], "force", "zorla", "-f");
    }

    /**
     * Keeps options whose lowercase form starts with the lowercase typed text, in the options'
     * order and original case; an empty typed string keeps them all.
     */
    static List<String> complete(String typed, Collection<String> options) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(option);
            }
        }
        return result;
    }

    // Whether the server offers a memory-only profile lookup (getOfflinePlayerIfCached)
    private static final boolean CACHED_PROFILES = hasCachedProfiles();

    // Resolves a typed name: online players by exact and then case-insensitive name, then the
    // memory-only profile lookup where available, and finally a scan of all known offline players.
    static OfflinePlayer player(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        // The probe result gates the call, so servers lacking the method never reach it.
        if (CACHED_PROFILES) {
            try {
                OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
                // Only accept cached profiles that have actually joined
                if (cached != null && (cached.hasPlayedBefore() || cached.isOnline())) {
                    return cached;
                }
            } catch (RuntimeException | LinkageError ignored) {
                // Treat a failure as a cache miss and fall through to the scan
            }
        }
        // Walks the full offline list only after the other lookups miss; profiles with no stored
        // name are skipped.
        for (OfflinePlayer known : Bukkit.getOfflinePlayers()) {
            if (known.getName() != null && known.getName().equalsIgnoreCase(name)) {
                return known;
            }
        }
        // Null means none of the lookups found a player by that name.
        return null;
    }

    /**
     * Probes by reflection so the class still loads where the API lacks the method; a missing
     * method or linkage error means no.
     */
    private static boolean hasCachedProfiles() {
        try {
            Bukkit.class.getMethod("getOfflinePlayerIfCached", String.class);
            return true;
        } catch (NoSuchMethodException | LinkageError missing) {
            return false;
        }
    }

    // Names render as clickable chat components that run the command (players) or plain
    // comma-separated text (console)
    static void sendNames(CommandSender sender, MessageService messages, String header, Map<String, String> values,
                          List<String> names, String command) {
        sendNames(sender, messages, header, values, names, command, List.of());
    }

    // highlighted names render with the -public message variant
    static void sendNames(CommandSender sender, MessageService messages, String header, Map<String, String> values,
                          List<String> names, String command, List<String> highlighted) {
        sendNames(sender, messages, header, values, names, command, highlighted, name -> null);
    }

    // The details callback supplies an optional extra hover line per name
    static void sendNames(CommandSender sender, MessageService messages, String header, Map<String, String> values,
                          List<String> names, String command, List<String> highlighted, Function<String, String> details) {
        // The header goes out as a normal message before the list, for players and console alike.
        messages.send(sender, header, values);
        if (sender instanceof Player player) {
            String hover = messages.get(sender, "list.hover");
            String separator = messages.get(sender, "list.separator");
            List<BaseComponent> parts = new ArrayList<>();
            // The list.names message with an empty placeholder serves as the leading text before
            // the clickable names.
            for (BaseComponent part : TextComponent.fromLegacyText(messages.get(sender, "list.names", Map.of("{names}", "")))) {
                parts.add(part);
            }
            for (int i = 0; i < names.size(); i++) {
                if (i > 0) {
                    for (BaseComponent part : TextComponent.fromLegacyText(separator)) {
                        parts.add(part);
                    }
                }
                String name = names.get(i);
                // Highlighting uses exact contains, case included.
                String format = highlighted.contains(name) ? "list.name-public" : "list.name";
                String extra = details.apply(name);
                // The command text is joined straight to the name, so it must carry its own
                // trailing space: '/x ' and 'base' give '/x base'.
                String text = hover.replace("{command}", command + name);
                // A non-null details line sits above the command hint in the hover.
                Text hoverText = new Text(extra == null ? text : extra + "\n" + text);
                // Every legacy-text part of the formatted name gets the same click and hover, so
                // the whole name stays clickable across colour changes.
                for (BaseComponent part : TextComponent.fromLegacyText(messages.get(sender, format, Map.of("{name}", name)))) {
                    part.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command + name));
                    part.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverText));
                    parts.add(part);
                }
            }
            try {
                player.spigot().sendMessage(parts.toArray(new BaseComponent[0]));
            } catch (UnsupportedOperationException | LinkageError noChatComponents) {
                // Servers without chat components get the plain comma-separated list
                player.sendMessage(messages.get(sender, "list.names", Map.of("{names}", String.join(", ", names))));
            }
        } else {
            sender.sendMessage(messages.get(sender, "list.names", Map.of("{names}", String.join(", ", names))));
        }
    }
}
