package dev.synonia.model;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * A location that outlives its world being loaded: the world is kept by name and, when known, by id.
 */
public record SavedLocation(String world, UUID worldId, double x, double y, double z, float yaw, float pitch) {

    public static SavedLocation of(Location location) {
        World world = location.getWorld();
        // Precondition: the location has a world, since its name and id are read directly.
        return new SavedLocation(world.getName(), world.getUID(), location.getX(), location.getY(),
                location.getZ(), location.getYaw(), location.getPitch());
    }

    /**
     * Null for a missing section or one without a world and coordinates. The section is shared with
     * the home or warp fields, so these keys stay apart from theirs.
     */
    public static SavedLocation read(ConfigurationSection section) {
        if (section == null || section.getString("world") == null || !section.isSet("x")
                || !section.isSet("y") || !section.isSet("z")) {
            return null;
        }
        UUID worldId = null;
        String id = section.getString("world-id");
        if (id != null) {
            try {
                worldId = UUID.fromString(id);
            } catch (IllegalArgumentException ignored) {
                // the name alone still finds the world
            }
        }
        // Yaw and pitch are optional and read as 0 when absent.
        return new SavedLocation(section.getString("world"), worldId, section.getDouble("x"),
                section.getDouble("y"), section.getDouble("z"), (float) section.getDouble("yaw"),
                (float) section.getDouble("pitch"));
    }

    public void write(ConfigurationSection section) {
        section.set("world", world);
        // Setting null removes the world-id key instead of writing an empty value.
        section.set("world-id", worldId == null ? null : worldId.toString());
        section.set("x", x);
        section.set("y", y);
        section.set("z", z);
        // Yaw and pitch are stored as doubles, and read reads them back with getDouble and casts
        // them to float.
        section.set("yaw", (double) yaw);
        section.set("pitch", (double) pitch);
    }

    /** The loaded world by id, else by name; null when neither is loaded. */
    public Location toLocation() {
        // The id is tried first, so a renamed world is still found. The name is used when there is
        // no id or the world now has a different id.
        World loaded = worldId == null ? null : Bukkit.getWorld(worldId);
        if (loaded == null) {
            loaded = Bukkit.getWorld(world);
        }
        return loaded == null ? null : new Location(loaded, x, y, z, yaw, pitch);
    }
}
