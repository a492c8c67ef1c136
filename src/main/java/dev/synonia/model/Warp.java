package dev.synonia.model;

import java.util.UUID;

/**
 * A public warp point.
 *
 * <p>The optional {@code category}, {@code price} and {@code permission} all default
 * to unset. Blank texts and a negative or non-finite price are stored as unset.
 *
 * @param category   a single grouping label, or {@code null} for uncategorised
 * @param price      the price of one use, or {@code null} for none
 * @param permission a permission node for this warp, or {@code null} for none
 */
public record Warp(
        String name,
        SavedLocation location,
        UUID creator,
        long createdAt,
        String category,
        Double price,
        String permission
) {
    /**
     * Normalises optional fields so null is the single "unset" value: blank text, NaN, infinities
     * and negative prices all become null.
     */
    public Warp {
        if (category != null && category.isBlank()) {
            category = null;
        }
        if (permission != null && permission.isBlank()) {
            permission = null;
        }
        // Double.isFinite unboxes the price, which is safe here because null was checked first.
        if (price != null && (!Double.isFinite(price) || price < 0)) {
            price = null;
        }
    }

    /** A warp with no category, price or permission. */
    public Warp(String name, SavedLocation location, UUID creator, long createdAt) {
        this(name, location, creator, createdAt, null, null, null);
    }

    public String key() {
        return Names.key(name);
    }

    /** The normalised category, or null. */
    public String categoryKey() {
        // Categories are compared by key, so labels that differ only in the way Names.key
        // normalises them fall into one group.
        return category == null ? null : Names.key(category);
    }

    /** Copy with a different location (and re-stamped by whoever moved it). */
    public Warp withLocation(SavedLocation moved, UUID by, long at) {
        // Moving a warp replaces creator and createdAt with the mover and the move time, so the
        // original creator is not kept.
        return new Warp(name, moved, by, at, category, price, permission);
    }

    /** Copy with a changed category; null or blank clears it. */
    public Warp withCategory(String value) {
        return new Warp(name, location, creator, createdAt, value, price, permission);
    }
}
