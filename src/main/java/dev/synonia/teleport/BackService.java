package dev.synonia.teleport;

import dev.synonia.model.SavedLocation;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Remembers the last location each player left behind, so {@code /back} can return them.
 *
 * <p>Storage is in memory only.
 */
public class BackService {

    /** Teleports shorter than this within one world are not remembered. */
    private static final double MIN_DISTANCE = 4.0;

    private final Supplier<FileConfiguration> config;
    private final Map<UUID, SavedLocation> last = new ConcurrentHashMap<>();
    private final Set<UUID> ignored = ConcurrentHashMap.newKeySet();

    public BackService(Supplier<FileConfiguration> config) {
        this.config = config;
    }

    /**
     * Records the location the player left after a teleport.
     */
    public void teleported(Player player, Location from, Location to) {
        // The flag is consumed by the first teleport after ignoreNext, even one that would not
        // have been recorded anyway.
        if (ignored.remove(player.getUniqueId())) {
            return; // skipped once after ignoreNext
        }
        if (!config.get().getBoolean("back.enabled", true) || !config.get().getBoolean("back.on-teleport", true)) {
            return;
        }
        if (from == null || from.getWorld() == null || to == null || to.getWorld() == null) {
            return;
        }
        // Squared distances avoid a square root; with MIN_DISTANCE 4 a same-world move under 4
        // blocks (16 squared) is skipped, while any cross-world move is always recorded.
        if (from.getWorld().equals(to.getWorld()) && from.distanceSquared(to) < MIN_DISTANCE * MIN_DISTANCE) {
            return;
        }
        remember(player, from);
    }

    /**
     * Records the death location for /back; a null location or one without a world is dropped.
     */
    public void died(Player player, Location at) {
        if (!config.get().getBoolean("back.enabled", true) || !config.get().getBoolean("back.on-death", true)) {
            return;
        }
        if (at != null && at.getWorld() != null) {
            remember(player, at);
        }
    }

    /**
     * Worlds in back.disabled-worlds are matched case-insensitively and leave any earlier entry
     * untouched rather than clearing it.
     */
    private void remember(Player player, Location location) {
        String world = location.getWorld().getName();
        for (String disabled : config.get().getStringList("back.disabled-worlds")) {
            if (disabled.equalsIgnoreCase(world)) {
                return;
            }
        }
        last.put(player.getUniqueId(), SavedLocation.of(location));
    }

    /** @return the remembered location, or {@code null} when there is none to return to. */
    public SavedLocation last(UUID player) {
        return last.get(player);
    }

    /**
     * Also clears a pending ignoreNext flag so it cannot carry over to a later session.
     */
    public void forget(UUID player) {
        last.remove(player);
        ignored.remove(player);
    }

    /** Prevents the next teleport from overwriting the remembered location. */
    public void ignoreNext(UUID player) {
        ignored.add(player);
    }
}
