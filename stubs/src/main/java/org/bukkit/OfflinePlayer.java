// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean hasPlayedBefore();
    boolean isOnline();
    Player getPlayer();
}
