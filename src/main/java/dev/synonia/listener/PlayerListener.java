package dev.synonia.listener;

import dev.synonia.SynoNia;
import dev.synonia.command.SpawnCommands;
import dev.synonia.storage.HomeStore;
import dev.synonia.teleport.BackService;
import dev.synonia.teleport.TeleportService;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Join, quit, movement, damage, death and respawn: loads and drops homes, cancels warmups, keeps
 * /back points and sends players to spawn as the spawn.* switches say.
 */
public class PlayerListener implements Listener {

    private final SynoNia plugin;
    private final TeleportService teleports;
    private final HomeStore homes;
    private final SpawnCommands spawns;
    private final BackService back;
    /**
     * These are volatile so the event thread sees the values from a reload without locking.
     */
    private volatile boolean spawnOnFirstJoin;
    private volatile boolean spawnOnJoin;
    private volatile boolean spawnOnRespawn;

    public PlayerListener(SynoNia plugin, TeleportService teleports, HomeStore homes,
                          SpawnCommands spawns, BackService back) {
        this.plugin = plugin;
        this.teleports = teleports;
        this.homes = homes;
        this.spawns = spawns;
        this.back = back;
        reload();
    }

    public void reload() {
        spawnOnFirstJoin = plugin.getConfig().getBoolean("spawn.on-first-join", true);
        spawnOnJoin = plugin.getConfig().getBoolean("spawn.on-join", false);
        spawnOnRespawn = plugin.getConfig().getBoolean("spawn.on-respawn", true);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID id = player.getUniqueId();
        // Homes load off the main thread, so the join never waits on disk.
        plugin.scheduler().runAsync(() -> homes.preload(id));
        // A returning player is governed by spawn.on-join, and a first-time player by
        // spawn.on-first-join.
        if (player.hasPlayedBefore() ? !spawnOnJoin : !spawnOnFirstJoin) {
            return;
        }
        Location spawn = spawns.spawnLocation(player.getWorld());
        if (spawn != null) {
            // The spawn teleport on joining is not a place to go back to.
            back.ignoreNext(id);
            teleports.teleportNow(player, spawn);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The warmup, the /back point and the cached homes all go with the player. The warmup is
        // cancelled without a message, since the player has left.
        teleports.cancelSilently(player);
        back.forget(player.getUniqueId());
        homes.unload(player.getUniqueId());
    }

    /** Leaving the block where the warmup began cancels it. */
    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // Move events fire constantly. With no warmup pending anywhere, the handler stops here.
        if (!teleports.anyPending()) {
            return;
        }
        Location start = teleports.pendingStart(event.getPlayer());
        Location to = event.getTo();
        // Only block coordinates and the world are compared. Turning the head or shuffling within
        // the start block keeps the warmup.
        if (start != null && to != null && (to.getWorld() != start.getWorld() || to.getBlockX() != start.getBlockX()
                || to.getBlockY() != start.getBlockY() || to.getBlockZ() != start.getBlockZ())) {
            teleports.cancel(event.getPlayer(), "moved");
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && teleports.hasPending(player)) {
            teleports.cancel(player, "damaged");
        }
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        back.died(event.getEntity(), event.getEntity().getLocation());
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // Bed and anchor respawns keep the location the game chose.
        if (!spawnOnRespawn || event.isBedSpawn() || event.isAnchorSpawn()) {
            return;
        }
        Location spawn = spawns.respawnLocation(event.getPlayer().getWorld());
        if (spawn != null) {
            // A null spawn leaves the game's respawn location unchanged.
            event.setRespawnLocation(spawn);
        }
    }

    /**
     * ignoreCancelled means only teleports that actually go ahead are recorded for /back.
     */
    @EventHandler(ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        back.teleported(event.getPlayer(), event.getFrom(), event.getTo());
    }
}
