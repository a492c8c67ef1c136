package dev.synonia.lang;

import java.util.Arrays;
import java.util.List;

/**
 * The shipped languages. The code is what players type after /synonia language and what
 * language.default holds.
 */
public enum Language {
    EN("en"),
    TR("tr");

    private final String code;

    Language(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /** The message file, in the jar and in the data folder. */
    public String fileName() {
        return "messages_" + code + ".yml";
    }

    /**
     * The codes in declaration order: en, then tr.
     */
    public static List<String> codes() {
        return Arrays.stream(values()).map(Language::code).toList();
    }

    /** The language of a code, or null for an unknown one. */
    public static Language of(String code) {
        for (Language language : values()) {
            // The match ignores case, so TR finds the same language as tr. A null code matches
            // nothing and gives null.
            if (language.code.equalsIgnoreCase(code)) {
                return language;
            }
        }
        return null;
    }
}
