// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();
    String getVersion();
    boolean getOnlineMode();
    PluginManager getPluginManager();
    ServicesManager getServicesManager();
    BukkitScheduler getScheduler();
    boolean isPrimaryThread();
    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    OfflinePlayer getOfflinePlayerIfCached(String name);
    OfflinePlayer[] getOfflinePlayers();
    boolean dispatchCommand(CommandSender sender, String commandLine);

    // Folia's schedulers: the stand-in is a plain Paper server, so Scheduler.FOLIA keeps these unused.
    default GlobalRegionScheduler getGlobalRegionScheduler() { throw new UnsupportedOperationException("not a Folia server"); }
    /**
     * This stub throws here and in getAsyncScheduler, unlike Paper, which also provides the region
     * and async schedulers on servers that are not Folia.
     */
    default RegionScheduler getRegionScheduler() { throw new UnsupportedOperationException("not a Folia server"); }
    default AsyncScheduler getAsyncScheduler() { throw new UnsupportedOperationException("not a Folia server"); }
}
