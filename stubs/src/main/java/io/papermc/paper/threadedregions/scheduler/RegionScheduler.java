// Stand-in for Folia's scheduler API, which SynoNia compiles against; the stand-in server is not Folia, so nothing calls it.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public interface RegionScheduler {
    void execute(Plugin plugin, Location location, Runnable task);
}
