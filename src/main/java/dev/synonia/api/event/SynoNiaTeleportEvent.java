/*
 * Cancellable event describing a pending teleport: the player, its kind, a name and the
 * destination. Listeners can veto it through setCancelled, and the shared static handler list
 * follows the Bukkit event contract.
 */
package dev.synonia.api.event;

import dev.synonia.teleport.TeleportKind;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class SynoNiaTeleportEvent extends PlayerEvent implements Cancellable {

    private static final HandlerList HANDLERS = new HandlerList();

    private final TeleportKind kind;
    private final String name;
    private final Location destination;
    private boolean cancelled;

    public SynoNiaTeleportEvent(Player player, TeleportKind kind, String name, Location destination) {
        super(player);
        this.kind = kind;
        this.name = name;
        this.destination = destination;
    }

    public TeleportKind getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns a copy, so a listener that moves the returned location does not change the
     * destination stored in the event.
     */
    public Location getDestination() {
        return destination.clone();
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
