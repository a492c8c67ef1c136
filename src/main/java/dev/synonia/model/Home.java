package dev.synonia.model;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A player home, identified by its unique name inside the owner's shelf.
 *
 * <p>{@code publicHome} makes it visitable by anyone,
 * {@code description} is free text (blank is stored as none), and
 * {@code invited} grants individual visit access even while the home stays private.
 */
public record Home(UUID owner, String name, SavedLocation location, long createdAt,
                   boolean publicHome, String description, Set<UUID> invited) {

    /**
     * Blank descriptions collapse to null so storage and display only ever see "no description"
     * one way.
     */
    public Home {
        if (description != null && description.isBlank()) {
            description = null;
        }
        // The invite set is copied into an immutable set, so later changes to the caller's set
        // never reach this record and the record itself cannot be edited; null becomes an empty
        // set.
        invited = invited == null || invited.isEmpty() ? Set.of() : Set.copyOf(invited);
    }

    /**
     * Private home with no description or invites.
     */
    public Home(UUID owner, String name, SavedLocation location, long createdAt) {
        this(owner, name, location, createdAt, false);
    }

    public Home(UUID owner, String name, SavedLocation location, long createdAt, boolean publicHome) {
        this(owner, name, location, createdAt, publicHome, null, Set.of());
    }

    /**
     * Lookup key for the owner's shelf; two names with the same key cannot coexist there.
     */
    public String key() {
        return Names.key(name);
    }

    /** Whether the given player was individually invited to visit this home. */
    public boolean invites(UUID player) {
        return invited.contains(player);
    }

    /** Copy with a different location. */
    public Home withLocation(SavedLocation moved) {
        return new Home(owner, name, moved, createdAt, publicHome, description, invited);
    }

    /** Copy with a different public flag. */
    public Home withPublic(boolean value) {
        return new Home(owner, name, location, createdAt, value, description, invited);
    }

    /** Copy with a different name. */
    public Home withName(String renamed) {
        return new Home(owner, renamed, location, createdAt, publicHome, description, invited);
    }

    /** Copy with a different description (null or blank clears it). */
    public Home withDescription(String text) {
        return new Home(owner, name, location, createdAt, publicHome, text, invited);
    }

    /** Copy with the invite toggled for one player. */
    public Home withInvite(UUID player, boolean invite) {
        // Works on a mutable copy because the stored set is immutable; the constructor copies it
        // again.
        Set<UUID> changed = new HashSet<>(invited);
        if (invite) {
            changed.add(player);
        } else {
            changed.remove(player);
        }
        return new Home(owner, name, location, createdAt, publicHome, description, changed);
    }
}
