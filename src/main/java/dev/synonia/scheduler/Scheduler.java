package dev.synonia.scheduler;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Routes work to the correct execution context.
 *
 * On Folia world mutation must run on the owning region thread. We therefore
 * prefer the async entry points ({@link Entity#teleportAsync}, {@link World#getChunkAtAsync})
 * when reflection finds them (present on Paper), and fall back to the synchronous
 * call only when they are missing.
 *
 * Scheduled tasks return a {@link Task} handle, and {@link #cancelAll()} stops the
 * plugin's tasks on disable.
 */
public class Scheduler {

    /** A handle to a scheduled unit of work. */
    public interface Task {
        void cancel();
    }

    /**
     * Checked once, at class load, without initialising the probed class.
     */
    public static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    /**
     * These reflective probes let code paths avoid calling methods the running server lacks.
     */
    private static final boolean ASYNC_TELEPORT = hasMethod(Entity.class, "teleportAsync", Location.class);
    private static final boolean ASYNC_CHUNKS = hasMethod(World.class, "getChunkAtAsync", Location.class);

    private final Plugin plugin;

    public Scheduler(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Run the task on the entity's owning region (Folia) or the main thread (Spigot). */
    public Task runLater(Entity entity, Runnable task, long delayTicks) {
        if (FOLIA) {
            // Folia's entity scheduler rejects delays below one tick, so the delay is raised to
            // one.
            return FoliaBridge.entity(plugin, entity, task, Math.max(1L, delayTicks));
        }
        // Bukkit treats a delay of 0 as the next tick, so only negative delays need clamping.
        BukkitTask t = plugin.getServer().getScheduler().runTaskLater(plugin, task, Math.max(0L, delayTicks));
        return t::cancel;
    }

    public Task run(Entity entity, Runnable task) {
        // Runs one tick later, not right away, on both platforms.
        return runLater(entity, task, 1L);
    }

    /**
     * Run {@code task} on the thread that owns {@code location}'s region (Folia) or
     * the main thread (Spigot), and deliver its result as a future. Used to capture
     * world state that may only be read on the region thread.
     */
    public <T> CompletableFuture<T> supplyAt(Location location, Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // Any failure in the task completes the future exceptionally instead of leaving it
        // pending.
        Runnable body = () -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                future.completeExceptionally(t);
            }
        };
        if (FOLIA) {
            FoliaBridge.region(plugin, location, body);
        } else if (plugin.getServer().isPrimaryThread()) {
            body.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, body);
        }
        return future;
    }

    /** Run a global (i.e. region-agnostic) repeating task. */
    public Task runGlobalTimer(Runnable task, long delayTicks, long periodTicks) {
        if (FOLIA) {
            // Folia requires a delay and period of at least one tick.
            return FoliaBridge.globalTimer(plugin, task, Math.max(1L, delayTicks), Math.max(1L, periodTicks));
        }
        BukkitTask t = plugin.getServer().getScheduler().runTaskTimer(plugin, task, delayTicks, periodTicks);
        return t::cancel;
    }

    /**
     * Run a global task once on the next tick. Folia routes it to the global region.
     */
    public Task runGlobal(Runnable task) {
        if (FOLIA) {
            // A negative period is the one-shot signal for globalTimer.
            return FoliaBridge.globalTimer(plugin, task, 1L, -1L);
        }
        BukkitTask t = plugin.getServer().getScheduler().runTask(plugin, task);
        return t::cancel;
    }

    /** Run a task off the server thread. The task must not touch the world. */
    public void runAsync(Runnable task) {
        if (FOLIA) {
            FoliaBridge.async(plugin, task);
        } else {
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin, task);
        }
    }

    /** Load a chunk without blocking the calling thread where possible. */
    public CompletableFuture<?> loadChunk(Location location) {
        // Without a world there is nothing to load, so the future completes at once.
        if (ASYNC_CHUNKS && location.getWorld() != null) {
            return PaperBridge.loadChunk(location);
        }
        // No async chunk API (or no world): report done without loading anything.
        return CompletableFuture.completedFuture(null);
    }

    public CompletableFuture<Boolean> teleport(Player player, Location destination) {
        if (ASYNC_TELEPORT) {
            return PaperBridge.teleport(player, destination);
        }
        // Fallback teleport is synchronous and must run on a thread allowed to move the player.
        return CompletableFuture.completedFuture(
                player.teleport(destination, PlayerTeleportEvent.TeleportCause.PLUGIN));
    }

    /** Cancel the plugin's tasks (on Folia: its global-region and async tasks). */
    public void cancelAll() {
        if (FOLIA) {
            FoliaBridge.cancelAll(plugin);
        } else {
            plugin.getServer().getScheduler().cancelTasks(plugin);
        }
    }

    private static boolean present(String className) {
        try {
            Class.forName(className, false, Scheduler.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    private static boolean hasMethod(Class<?> type, String name, Class<?>... params) {
        try {
            type.getMethod(name, params);
            return true;
        } catch (NoSuchMethodException | LinkageError e) {
            return false;
        }
    }

    /** Folia-only API, resolved lazily so Spigot never links it. */
    private static final class FoliaBridge {
        static Task entity(Plugin plugin, Entity entity, Runnable task, long delay) {
            // The retired callback is null, so a task whose entity is removed first never runs.
            ScheduledTask sched = entity.getScheduler().runDelayed(plugin, t -> task.run(), null, delay);
            // runDelayed returns null when the entity is already retired.
            return () -> { if (sched != null) sched.cancel(); };
        }

        static void region(Plugin plugin, Location location, Runnable task) {
            plugin.getServer().getRegionScheduler().execute(plugin, location, task);
        }

        /** {@code period}: positive = fixed-rate repeating; negative = run once. */
        static Task globalTimer(Plugin plugin, Runnable task, long delay, long period) {
            GlobalRegionScheduler scheduler = plugin.getServer().getGlobalRegionScheduler();
            ScheduledTask sched = period < 0
                    ? scheduler.runDelayed(plugin, t -> task.run(), delay)
                    : scheduler.runAtFixedRate(plugin, t -> task.run(), delay, period);
            return sched::cancel;
        }

        static void async(Plugin plugin, Runnable task) {
            plugin.getServer().getAsyncScheduler().runNow(plugin, t -> task.run());
        }

        static void cancelAll(Plugin plugin) {
            // Region and entity tasks are not cancelled here.
            plugin.getServer().getGlobalRegionScheduler().cancelTasks(plugin);
            plugin.getServer().getAsyncScheduler().cancelTasks(plugin);
        }
    }

    /** Paper-only API, resolved lazily so CraftBukkit never links it. */
    private static final class PaperBridge {
        static CompletableFuture<?> loadChunk(Location location) {
            return location.getWorld().getChunkAtAsync(location);
        }

        static CompletableFuture<Boolean> teleport(Player player, Location destination) {
            return player.teleportAsync(destination, PlayerTeleportEvent.TeleportCause.PLUGIN);
        }
    }
}
