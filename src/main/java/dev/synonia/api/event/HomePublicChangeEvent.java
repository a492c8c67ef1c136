/*
 * Non-cancellable event carrying a player and one home whose public state changed, with the single
 * static handler list that Bukkit event classes require.
 */
package dev.synonia.api.event;

import dev.synonia.model.Home;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

public class HomePublicChangeEvent extends PlayerEvent {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Home home;

    public HomePublicChangeEvent(Player player, Home home) {
        super(player);
        this.home = home;
    }

    public Home getHome() {
        return home;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
