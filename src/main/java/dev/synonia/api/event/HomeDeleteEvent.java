package dev.synonia.api.event;

import dev.synonia.model.Home;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A plain Event rather than a PlayerEvent, since the console may delete a home. Fired before the
 * home is removed.
 */
public class HomeDeleteEvent extends Event implements Cancellable {

    /**
     * Bukkit needs one static HandlerList per event class. Both getHandlers and the static
     * getHandlerList must return this same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender sender;
    private final Home home;
    /**
     * A listener sets this to true to stop the deletion. The console or a player may be the
     * sender.
     */
    private boolean cancelled;

    public HomeDeleteEvent(CommandSender sender, Home home) {
        this.sender = sender;
        this.home = home;
    }

    public CommandSender getSender() {
        return sender;
    }

    public Home getHome() {
        return home;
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
