/*
 * Checks a loaded plugin configuration against fixed type and range rules and throws
 * IllegalArgumentException for the first offending path it meets, with a message naming the
 * expected form. validate runs every rule in sequence, and the helpers bounded, price and
 * stringList return early when a key is absent, so missing entries pass. Every failure goes
 * through invalid, so a caller only needs one catch to reject the whole file.
 */
package dev.synonia;

import dev.synonia.lang.Language;

import java.util.List;
import java.util.Set;

import org.bukkit.configuration.file.FileConfiguration;

final class ConfigValidator {
    private ConfigValidator() {}

    static void validate(FileConfiguration config) {
        String language = config.getString("language.default", "auto");
        // A missing key reads as "auto" through the default, so only a present value that is
        // neither "auto" nor one of Language.codes() fails.
        if (!"auto".equals(language) && !Language.codes().contains(language))
            invalid("language.default", "expected auto or one of " + Language.codes());
        bounded(config, "homes.default-limit", 0, 100000);
        bounded(config, "warmup.seconds", 0, 3600);
        bounded(config, "safety.max-fall", 0, 64);
        bounded(config, "public-homes.max-per-player", 0, 100000);
        // Set.of has no fixed iteration order, so when several cooldowns are wrong, which one is
        // reported can differ between runs.
        for (String type : Set.of("home", "warp", "spawn", "back", "tpa"))
            bounded(config, "cooldown." + type, 0, Integer.MAX_VALUE);
        for (String feature : Set.of("home", "warp", "spawn", "sethome", "back", "tpa"))
            price(config, "economy.prices." + feature);
        bounded(config, "tpa.expire-seconds", 10, 3600);
        // tpa.enabled is the one flag that takes a Boolean or the literal string "auto"; any other
        // value fails.
        if (config.contains("tpa.enabled") && !(config.get("tpa.enabled") instanceof Boolean)
                && !"auto".equals(config.getString("tpa.enabled")))
            invalid("tpa.enabled", "expected auto, true or false");
        bounded(config, "tpa.request-cooldown", 0, 86400);
        bounded(config, "homes.descriptions.max-length", 1, 256);
        bounded(config, "home-sharing.max-per-home", 1, 1000);
        for (String flag : Set.of("homes.rename", "warps.categories",
                "warps.custom-settings", "tpa.all"))
            if (config.contains(flag) && !(config.get(flag) instanceof Boolean))
                invalid(flag, "expected true or false");
        stringList(config, "homes.disabled-worlds");
        stringList(config, "back.disabled-worlds");
        // Both claim rights must be one of the seven listed names when present; a missing key
        // passes.
        for (String right : Set.of("dyclaim.set-right", "dyclaim.use-right"))
            if (config.contains(right) && !Set.of("build", "containers", "doors", "trapdoors",
                    "redstone", "entities", "teleport").contains(config.getString(right, "")))
                invalid(right, "expected a DyClaim right such as build or teleport");
        // tpa.enabled also accepts "auto" and is checked above
        for (String key : config.getKeys(true))
            if (!key.equals("tpa.enabled") && (key.endsWith(".enabled")
                    || key.endsWith("-permission") || key.startsWith("spawn.")
                    || key.startsWith("maps.") || key.startsWith("back.on-")
                    || key.endsWith(".check") || key.endsWith("-overrides"))
                    && !config.isConfigurationSection(key) && !(config.get(key) instanceof Boolean))
                invalid(key, "expected true or false");
    }

    /**
     * Accepts any finite, non-negative Number, including decimals: 2.5 passes, while -1, NaN or a
     * quoted string fail.
     */
    private static void price(FileConfiguration config, String path) {
        if (!config.contains(path)) return;
        Object value = config.get(path);
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() < 0) invalid(path, "expected a non-negative number");
    }

    /**
     * A value counts as whole when its double and long forms agree: 2.0 passes as 2, but 2.5 fails
     * because longValue gives 2; non-finite values are rejected before the range check.
     */
    private static void bounded(FileConfiguration config, String path, long min, long max) {
        if (!config.contains(path)) return;
        Object value = config.get(path);
        if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())
                || number.doubleValue() != number.longValue()
                || number.longValue() < min || number.longValue() > max)
            invalid(path, "expected a whole number between " + min + " and " + max);
    }

    /**
     * An empty list passes; a single non-string element, such as a number, fails the whole list.
     */
    private static void stringList(FileConfiguration config, String path) {
        if (!config.contains(path)) return;
        if (!(config.get(path) instanceof List<?> values)
                || values.stream().anyMatch(value -> !(value instanceof String)))
            invalid(path, "expected a list of names");
    }

    /**
     * The message is "path: reason", for example "warmup.seconds: expected a whole number between
     * 0 and 3600".
     */
    private static void invalid(String path, String reason) {
        throw new IllegalArgumentException(path + ": " + reason);
    }
}
