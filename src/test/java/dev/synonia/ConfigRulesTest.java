/*
 * Checks that ConfigValidator.validate accepts the bundled config.yml and rejects a single value
 * that is out of range or of the wrong kind, naming the offending path at the start of its
 * message. It also checks that SynoNia.copyMissing adds absent keys but replaces only texts still
 * equal to the stock copy. The helpers build configurations by parsing YAML text, so each value
 * keeps the type YAML would give it.
 */
package dev.synonia;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** ConfigValidator's bounds and kinds, and copyMissing's upgrade of message files. */
class ConfigRulesTest {

    /**
     * Parses the text as YAML into a fresh configuration; loadFromString throws on malformed text,
     * which fails the test.
     */
    private static YamlConfiguration yaml(String text) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString(text);
        return config;
    }

    /** A config holding one value, written as YAML would have it. */
    private static YamlConfiguration with(String path, String value) throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        // The value goes through a one-key YAML document, so 2.5 becomes a Double, [1, 2] a list
        // and "yes" a quoted string, rather than all arriving as the raw CSV text.
        config.set(path, yaml("value: " + value).get("value"));
        return config;
    }

    @Test
    void theShippedConfigPasses() {
        YamlConfiguration shipped = YamlConfiguration.loadConfiguration(new InputStreamReader(
                Objects.requireNonNull(getClass().getResourceAsStream("/config.yml")), StandardCharsets.UTF_8));
        // The key count makes sure a real, populated file was read and not an empty one.
        assertTrue(shipped.getKeys(true).size() > 50);
        assertDoesNotThrow(() -> ConfigValidator.validate(shipped));
    }

    /**
     * Each row sets one path to a value that is out of range or of the wrong kind, such as 3601
     * for warmup.seconds, or the quoted string "true" where a boolean is expected; the config
     * holds no other key.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "language.default | de",
            "homes.default-limit | 2.5",
            "warmup.seconds | 3601",
            "tpa.expire-seconds | 5",
            "tpa.enabled | \"yes\"",
            "economy.prices.home | -1",
            "economy.prices.tpa | free",
            "homes.disabled-worlds | [1, 2]",
            "dyclaim.set-right | fly",
            "spawn.on-join | \"true\""})
    void aBadValueIsRejectedByItsPath(String path, String value) throws Exception {
        YamlConfiguration config = with(path, value);
        IllegalArgumentException rejected = assertThrows(IllegalArgumentException.class, () -> ConfigValidator.validate(config));
        // The message must begin with the path and ": ", so every failure names its key; the
        // message also serves as the assertion text.
        assertTrue(rejected.getMessage().startsWith(path + ": "), rejected.getMessage());
    }

    /**
     * These are boundary cases that must pass: 2.0 is accepted where 2.5 is not, the word auto is
     * accepted for tpa.enabled, and a fractional price and an empty list are both allowed.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "homes.default-limit | 2.0",
            "tpa.enabled | auto",
            "economy.prices.home | 2.5",
            "homes.disabled-worlds | []"})
    void aValueWithinItsBoundsPasses(String path, String value) throws Exception {
        YamlConfiguration config = with(path, value);
        assertDoesNotThrow(() -> ConfigValidator.validate(config));
    }

    @Test
    void copyMissingAddsKeysAndUpgradesOnlyUntouchedStockTexts() throws Exception {
        // plain.e exists only as a section under a key that target already holds as a plain
        // string.
        YamlConfiguration defaults = yaml("a: new a\nb: new b\nc: new c\nsection:\n  d: new d\nplain:\n  e: e\n");
        YamlConfiguration target = yaml("a: old a\nb: my own b\nplain: kept\n");
        YamlConfiguration stock = yaml("a: old a\nb: old b\n");
        // The key a equals the stock text and is upgraded to new a, while b differs from stock and
        // is kept. c and section.d are missing and are added, and plain stays "kept"; true reports
        // that something changed.
        assertTrue(SynoNia.copyMissing(defaults, target, stock));
        assertEquals("new a", target.getString("a"));
        assertEquals("my own b", target.getString("b"));
        assertEquals("new c", target.getString("c"));
        assertEquals("new d", target.getString("section.d"));
        assertEquals("kept", target.getString("plain"));
        // A second run finds nothing left to do and returns false.
        assertFalse(SynoNia.copyMissing(defaults, target, stock));
    }
}
