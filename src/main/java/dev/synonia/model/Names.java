package dev.synonia.model;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Rules for home, warp and category names.
 */
public final class Names {

    /**
     * Letters, digits, '_' and '-' only, so a name can never hold the owner:home separator, a dot (a
     * YAML path separator) or a colour code.
     */
    private static final Pattern VALID = Pattern.compile("[\\p{L}\\p{N}_-]{1,32}");

    private Names() {
    }

    /** The case-insensitive lookup key, also used as a YAML section name. */
    public static String key(String name) {
        // Locale.ROOT keeps keys the same whatever the server's locale is, for example under
        // Turkish dotted and dotless i.
        return name.toLowerCase(Locale.ROOT);
    }

    public static boolean valid(String name) {
        // Null, empty and longer-than-32-character names all fail.
        return name != null && VALID.matcher(name).matches();
    }
}
