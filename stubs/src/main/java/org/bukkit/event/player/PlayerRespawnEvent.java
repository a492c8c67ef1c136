// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerRespawnEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private Location respawnLocation;
    private final boolean bedSpawn;
    private final boolean anchorSpawn;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn, boolean anchorSpawn) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
    }

    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * Null is stored as given; Bukkit's setRespawnLocation rejects a null location, or one without
     * a world, with IllegalArgumentException.
     */
    public void setRespawnLocation(Location location) { this.respawnLocation = location; }
    public boolean isBedSpawn() { return bedSpawn; }
    public boolean isAnchorSpawn() { return anchorSpawn; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
