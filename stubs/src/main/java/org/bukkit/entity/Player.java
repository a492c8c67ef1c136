// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit.entity;

import java.util.Set;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachmentInfo;

public interface Player extends Entity, OfflinePlayer, CommandSender {
    boolean canSee(Player other);
    Set<PermissionAttachmentInfo> getEffectivePermissions();
    void playSound(Location location, String sound, float volume, float pitch);
    /** The client's locale, such as en_us or tr_tr. */
    String getLocale();
    Spigot spigot();

    /** Chat components; a server without them throws UnsupportedOperationException. */
    class Spigot {
        public void sendMessage(BaseComponent... components) {
            // Always throws here; Spigot and Paper send the components.
            throw new UnsupportedOperationException("chat components are not supported");
        }
    }
}
