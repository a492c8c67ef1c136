package dev.synonia.api.event;

import dev.synonia.model.Home;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Fired before a home is set or moved, and before any payment. getPrevious is null for a new home.
 */
public class HomeSetEvent extends PlayerEvent implements Cancellable {

    /**
     * Bukkit needs one static HandlerList per event class. Both getHandlers and getHandlerList
     * must return this list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Home home;
    /**
     * Null for a new home. When the home is moved, this is the home as it stood before.
     */
    private final Home previous;
    private boolean cancelled;

    /**
     * previous may be null. Listeners use it to tell a new home from a move.
     */
    public HomeSetEvent(Player player, Home home, Home previous) {
        super(player);
        this.home = home;
        this.previous = previous;
    }

    public Home getHome() {
        return home;
    }

    public Home getPrevious() {
        return previous;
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
