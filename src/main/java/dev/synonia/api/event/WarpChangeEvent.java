/*
 * Non-cancellable event about a warp change made by a command sender, which may be the console as
 * well as a player. The created and deleted flags tell listeners what happened to the warp and are
 * stored exactly as the caller passes them.
 */
package dev.synonia.api.event;

import dev.synonia.model.Warp;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class WarpChangeEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender sender;
    private final Warp warp;
    private final boolean created;
    private final boolean deleted;

    public WarpChangeEvent(CommandSender sender, Warp warp, boolean created, boolean deleted) {
        this.sender = sender;
        this.warp = warp;
        this.created = created;
        this.deleted = deleted;
    }

    public CommandSender getSender() {
        return sender;
    }

    public Warp getWarp() {
        return warp;
    }

    public boolean isCreated() {
        return created;
    }

    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
