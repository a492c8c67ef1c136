// Stand-in server (not Paper): the main-thread task queue at 20 ticks a second and the async pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    private final Logger log;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Server async");
        thread.setDaemon(true);
        return thread;
    });
    private final Queue<Future<?>> running = new ConcurrentLinkedQueue<>();
    private long tick;

    StandInScheduler(Logger log) {
        this.log = log;
    }

    private synchronized Task add(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, tick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 1, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period is raised to 1, so the task repeats every tick; on Bukkit a negative
        // period means the task runs once.
        return add(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Future<?> future = pool.submit(() -> {
            try {
                task.run();
            } catch (Throwable failure) {
                log.log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception in an async task", failure);
            }
        });
        running.add(future);
        return () -> future.cancel(false);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        // Only main-thread tasks are removed and async tasks of the plugin keep running; Bukkit's
        // cancelTasks cancels those too.
        tasks.removeIf(task -> task.plugin == plugin);
    }

    /** Runs one tick: every task that is due, in the order they were scheduled. */
    void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            for (Task task : tasks) if (!task.cancelled && task.due <= tick) due.add(task);
        }
        for (Task task : due) {
            if (task.cancelled) continue;
            try {
                task.body.run();
            } catch (Throwable failure) {
                log.log(Level.WARNING, "Plugin " + task.plugin.getName() + " generated an exception in a task", failure);
            }
            synchronized (this) {
                if (task.period > 0) task.due = tick + task.period;
                else task.cancelled = true;
            }
        }
        synchronized (this) {
            tasks.removeIf(task -> task.cancelled);
        }
    }

    /** Waits for the async tasks started so far, and those they start. */
    void awaitAsync() {
        Future<?> future;
        while ((future = running.poll()) != null) {
            try {
                future.get(30, TimeUnit.SECONDS);
            } catch (Exception ignored) {
                // a failed or cancelled task was already logged
            }
        }
    }

    void shutdown() {
        pool.shutdownNow();
    }
}
