package dev.synonia.util;

import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/**
 * Turns configurable display strings into chat-ready legacy text.
 *
 * <p>Text uses the classic <code>&amp;</code> colour codes. On top of that, strings are run
 * through an optional <em>MiniMessage</em> pass, so they may use
 * <a href="https://docs.adventure.kyori.net/minimessage/">MiniMessage</a> tags:
 * <code>&lt;gradient&gt;</code>, <code>&lt;#4ade80&gt;</code>, <code>&lt;bold&gt;</code>,
 * <code>&lt;click&gt;</code>, <code>&lt;hover&gt;</code> and so on.</p>
 *
 * <p>A single string may freely mix both styles: MiniMessage tags are converted first, the legacy
 * <code>&amp;</code> codes afterwards. To write a MiniMessage tag <em>literally</em>, escape the
 * opening bracket with a backslash &mdash; <code>\&lt;gold&gt;</code> is displayed as the text
 * {@code <gold>}.</p>
 *
 * <p>The whole MiniMessage pass is optional: if MiniMessage is absent or a string cannot be
 * parsed, it is rendered with legacy codes alone.</p>
 */
public final class Colors {

    /** Conservative match for a MiniMessage tag: it starts like a real tag, never like an emoticon. */
    private static final Pattern TAG = Pattern.compile("<[a-zA-Z#/!][^<>]*>");

    /**
     * Both classes must load, since the bridge parses with one and serialises with the other.
     */
    private static final boolean MINI_MESSAGE = present("net.kyori.adventure.text.minimessage.MiniMessage")
            && present("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");

    private Colors() {
    }

    /**
     * Renders {@code text}: MiniMessage first (when available and the string uses it), legacy
     * {@code &} colour codes afterwards.
     */
    public static String color(String text) {
        if (text == null) {
            return "";
        }
        String out = text;
        // The backslash checks matter because text whose only markup is an escaped bracket or a
        // doubled backslash still needs the MiniMessage pass to turn "\<" back into "<" and "\\"
        // into "\"; without it the backslashes would be shown.
        if (MINI_MESSAGE && (TAG.matcher(out).find() || out.contains("\\<") || out.contains("\\\\"))) {
            try {
                out = MiniMessageBridge.toLegacy(out);
            } catch (RuntimeException | LinkageError ignored) {
                // Not valid MiniMessage after all — keep the raw text and let the legacy pass run.
            }
        }
        // Runs after MiniMessage so legacy output and any "&" codes it kept are both translated.
        return ChatColor.translateAlternateColorCodes('&', out);
    }

    /**
     * Escapes {@code <} and {@code \} so the text can neither be mistaken for a MiniMessage tag nor
     * escape a tag that follows it.
     */
    public static String escapeTags(String text) {
        // Without MiniMessage, color never unescapes, so escaping here would leave visible
        // backslashes.
        if (!MINI_MESSAGE || text == null || (text.indexOf('<') < 0 && text.indexOf('\\') < 0)) {
            return text;
        }
        // Backslashes are doubled before brackets are escaped, so an existing "\<" becomes "\\\<"
        // and stays literal instead of turning into an escape.
        return text.replace("\\", "\\\\").replace("<", "\\<");
    }

    /** Renders {@code text} and strips every colour and tag to plain text. */
    public static String strip(String text) {
        return ChatColor.stripColor(color(text));
    }

    /** Whether the named class can be loaded, without initialising it. */
    private static boolean present(String className) {
        try {
            // Passing false skips static initialisation, so probing cannot run or fail in library
            // code.
            Class.forName(className, false, Colors.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError missing) {
            return false;
        }
    }

    /** MiniMessage API, resolved lazily so a server without it never links it. */
    private static final class MiniMessageBridge {
        // '&' output with hex colours as &x&r&r&g&g&b&b, which the legacy pass in color translates.
        private static final net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer LEGACY =
                net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer.builder()
                        .character('&').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

        static String toLegacy(String text) {
            return LEGACY.serialize(net.kyori.adventure.text.minimessage.MiniMessage.miniMessage().deserialize(text));
        }
    }
}
