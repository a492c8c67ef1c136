// Stand-in for Folia's scheduler API, which SynoNia compiles against; the stand-in server is not Folia, so nothing calls it.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
    void cancelTasks(Plugin plugin);
}
