package dev.synonia.rank;

import java.util.OptionalLong;
import java.util.function.Supplier;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;

/**
 * Reads per-rank overrides from the permission set.
 *
 * <p>The convention is {@code synonia.limit.<N>} (a player may own up to N homes) and
 * {@code synonia.cooldown.<N>} (the delay between teleports is N seconds).
 *
 * <ul>
 *   <li>no matching node means no override: the configured default stands;</li>
 *   <li>{@code synonia.limit.unlimited} disables the homes cap outright.</li>
 * </ul>
 *
 * <p>The cooldown uses the lowest node granted, the limit the highest.
 * Only numbers of one to nine digits count, which keeps the parse from overflowing.
 */
public final class RankRules {

    /** Longest number accepted in a node. */
    private static final int MAX_GRANT_DIGITS = 9;

    /**
     * Sentinel for "no cap"; granted limits are clamped just below it so a numeric node can never
     * look unlimited.
     */
    public static final int UNLIMITED = Integer.MAX_VALUE;

    private final Supplier<FileConfiguration> config;

    public RankRules(Supplier<FileConfiguration> config) {
        this.config = config;
    }

    /**
     * The most homes this player may own.
     */
    public int homeLimit(Player player) {
        // Checked before numeric nodes, so it wins even when a limit.N node is also granted.
        if (player.hasPermission("synonia.limit.unlimited")) {
            return UNLIMITED;
        }
        // A negative configured default is treated as zero homes.
        int base = Math.max(0, config.get().getInt("homes.default-limit", 3));
        OptionalLong rank = pick(player, "synonia.limit.", false);
        // The parsed value is at most nine digits, so the clamp keeps the cast within int range.
        return rank.isPresent() ? (int) Math.min(UNLIMITED - 1L, rank.getAsLong()) : base;
    }

    /**
     * The delay this player waits between teleports. Without
     * {@code cooldown.permission-overrides} it is the configured value and the
     * permission set is never asked.
     */
    public int cooldownSeconds(Player player, int configured) {
        // With overrides off, the permission set is never scanned.
        if (!config.get().getBoolean("cooldown.permission-overrides", true)) {
            return configured;
        }
        OptionalLong rank = pick(player, "synonia.cooldown.", true);
        // Nine digits always fits an int; the min keeps the narrowing cast explicit.
        return rank.isPresent() ? (int) Math.min(Integer.MAX_VALUE, rank.getAsLong()) : configured;
    }

    /**
     * The largest (or smallest, with {@code lowest}) {@code <prefix>N} node granted,
     * with the prefix matched case-insensitively.
     */
    static OptionalLong pick(Player player, String prefix, boolean lowest) {
        // The start value doubles as the "nothing found" marker tested on return.
        long best = lowest ? Long.MAX_VALUE : Long.MIN_VALUE;
        for (PermissionAttachmentInfo info : player.getEffectivePermissions()) {
            // Nodes explicitly set to false are ignored, so negating a node removes its grant.
            if (!info.getValue()) {
                continue;
            }
            String node = info.getPermission();
            if (!node.regionMatches(true, 0, prefix, 0, prefix.length())) {
                continue;
            }
            String tail = node.substring(prefix.length());
            // Only plain digit tails of one to nine characters count, so "limit.5x", "limit." and
            // overlong numbers are skipped. For example synonia.limit.10 and synonia.limit.3 give
            // 10 for the limit, and the same numbers on cooldown nodes give 3.
            if (tail.isEmpty() || tail.length() > MAX_GRANT_DIGITS
                    || !tail.chars().allMatch(Character::isDigit)) {
                continue;
            }
            // Character.isDigit accepts non-ASCII digits as well, and Long.parseLong parses those
            // too.
            long value = Long.parseLong(tail);
            best = lowest ? Math.min(best, value) : Math.max(best, value);
        }
        return best == (lowest ? Long.MAX_VALUE : Long.MIN_VALUE) ? OptionalLong.empty() : OptionalLong.of(best);
    }
}
