/*
 * Supplies home, warp and cooldown values to PlaceholderAPI under the synonia identifier. register
 * builds and registers an expansion and returns it typed as Object, and unregister takes that
 * Object back, which lets callers store it without a PlaceholderAPI type. onRequest lowercases the
 * parameter and answers warps for anyone. It answers the other keys for an online player from the
 * home store, rank home limits and home teleport cooldowns.
 */
package dev.synonia.hook;

import dev.synonia.SynoNia;
import dev.synonia.rank.RankRules;
import dev.synonia.storage.HomeStore;
import dev.synonia.teleport.TeleportKind;

import java.util.Locale;
import java.util.stream.Collectors;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/// Optional PlaceholderAPI integration: {@code %synonia_count%} and friends. Apart from
/// {@code warps}, placeholders need an online player and resolve to an empty string otherwise.
public final class PlaceholderHook extends PlaceholderExpansion {

    private final SynoNia plugin;

    public PlaceholderHook(SynoNia plugin) {
        this.plugin = plugin;
    }

    /// Returns the registered hook, or null when registration fails.
    public static Object register(SynoNia plugin) {
        PlaceholderHook hook = new PlaceholderHook(plugin);
        // A failed registration yields null, which unregister then ignores.
        return hook.register() ? hook : null;
    }

    public static void unregister(Object hook) {
        // Anything that is not a PlaceholderHook, null included, is ignored.
        if (hook instanceof PlaceholderHook expansion) expansion.unregister();
    }

    @Override
    public String getIdentifier() { return "synonia"; }

    @Override
    public String getAuthor() { return "ExampleAuthor"; }

    @Override
    public String getVersion() { return plugin.getDescription().getVersion(); }

    /**
     * Returning true asks PlaceholderAPI to keep the expansion registered across its own reloads.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        // Keys match without regard to case, so COUNT and count are the same placeholder.
        String key = params.toLowerCase(Locale.ROOT);
        if (key.equals("warps")) return String.valueOf(plugin.warpStore().warps().size());
        Player player = offline == null ? null : offline.getPlayer();
        // Offline or unknown players get an empty string, so the placeholder renders as nothing.
        if (player == null) return "";
        HomeStore homes = plugin.homeStore();
        return switch (key) {
            case "count" -> String.valueOf(homes.count(player.getUniqueId()));
            case "limit" -> limit(plugin.ranks().homeLimit(player));
            case "remaining" -> {
                int limit = plugin.ranks().homeLimit(player);
                // An unlimited rank shows the limit marker; otherwise the remainder is clamped at
                // zero, e.g. a limit of 3 with 5 homes gives 0.
                yield limit == RankRules.UNLIMITED ? limit(limit)
                    : String.valueOf(Math.max(0, limit - homes.count(player.getUniqueId())));
            }
            case "names" -> homes.homes(player.getUniqueId()).stream()
                .map(home -> home.name()).collect(Collectors.joining(", "));
            case "cooldown" -> String.valueOf(plugin.teleports()
                .cooldownRemaining(player, TeleportKind.HOME));
            case "cooldown_formatted" -> {
                long seconds = plugin.teleports().cooldownRemaining(player, TeleportKind.HOME);
                // Empty when no cooldown remains, so no zero duration is shown.
                yield seconds > 0 ? plugin.teleports().formatTime(player, seconds) : "";
            }
            // Unknown keys return null, which PlaceholderAPI treats as an unrecognised
            // placeholder.
            default -> null;
        };
    }

    private String limit(int limit) {
        // UNLIMITED maps to a fixed symbol; any other limit is printed as its number.
        return limit == RankRules.UNLIMITED ? "\u221E" : String.valueOf(limit);
    }

}
