// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent;

public interface Entity {
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause);

    default CompletableFuture<Boolean> teleportAsync(Location destination) {
        return teleportAsync(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    default CompletableFuture<Boolean> teleportAsync(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        // Teleports at once on the calling thread; Paper may complete later.
        return CompletableFuture.completedFuture(teleport(destination, cause));
    }

    /** Folia's entity scheduler; the stand-in is a plain Paper server, so Scheduler.FOLIA keeps it unused. */
    default EntityScheduler getScheduler() { throw new UnsupportedOperationException("not a Folia server"); }
}
