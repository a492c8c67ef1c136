package dev.synonia.update;

import dev.synonia.SynoNia;
import dev.synonia.lang.MessageService;
import dev.synonia.scheduler.Scheduler;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Asks Modrinth for the project's versions at start and every six hours, logs a newer release once
 * and tells admins about it when they join. The API address is the system property
 * synonia.modrinth.api, so a test or a trial run can point it at a server on this machine.
 */
public class ModrinthUpdateChecker implements Listener {

    static final String PROJECT = "synonia";
    /**
     * 6 h × 60 min × 60 s × 20 ticks = 432,000 ticks.
     */
    private static final long PERIOD_TICKS = 6L * 60 * 60 * 20;

    private final SynoNia plugin;
    private final MessageService messages;
    private volatile Scheduler.Task timer;
    private volatile String latest;
    /**
     * Registered only once, because start runs again on every reload and a second registration
     * would tell admins twice.
     */
    private boolean listening;

    public ModrinthUpdateChecker(SynoNia plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void start() {
        // With checks off, no timer runs, and onJoin stays quiet because timer is null.
        if (!plugin.getConfig().getBoolean("updates.check", true)) {
            return;
        }
        if (!listening) {
            listening = true;
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
        plugin.scheduler().runAsync(this::check);
        // The timer only schedules the check. The network call runs async, so the server thread
        // never waits on it.
        timer = plugin.scheduler().runGlobalTimer(() -> plugin.scheduler().runAsync(this::check),
                PERIOD_TICKS, PERIOD_TICKS);
    }

    public void reload() {
        cancel();
        start();
    }

    public void cancel() {
        Scheduler.Task task = timer;
        timer = null;
        if (task != null) {
            task.cancel();
        }
    }

    private void check() {
        String api = System.getProperty("synonia.modrinth.api", "https://api.modrinth.com");
        String running = plugin.getDescription().getVersion();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(api + "/v2/project/" + PROJECT + "/version").openConnection();
            // Five-second limits stop a stalled connection from holding the async thread
            // indefinitely.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "SynoNia/" + running);
            if (connection.getResponseCode() != 200) {
                throw new java.io.IOException("HTTP " + connection.getResponseCode());
            }
            String newest = null;
            try (InputStream body = connection.getInputStream()) {
                for (JsonElement element : JsonParser.parseReader(new InputStreamReader(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    JsonObject version = element.getAsJsonObject();
                    String number = version.get("version_number").getAsString();
                    // Only releases count, so a higher beta is never announced.
                    if ("release".equals(version.get("version_type").getAsString())
                            && (newest == null || compare(number, newest) > 0)) {
                        newest = number;
                    }
                }
            }
            // latest lives as long as this object, including through reloads, so each newer
            // release is logged only once.
            if (newest != null && compare(newest, running) > 0 && !newest.equals(latest)) {
                latest = newest;
                plugin.getLogger().info("SynoNia " + newest + " is available (running " + running + "): " + page(newest));
            }
        } catch (Exception failure) {
            // Any failure, including unexpected JSON, becomes a warning, and the next period tries
            // again.
            plugin.getLogger().warning("Could not check for SynoNia updates: " + failure.getMessage());
        }
    }

    private static String page(String version) {
        return "https://modrinth.com/plugin/" + PROJECT + "/version/" + version;
    }

    /** Compares versions number by number: 1.10.0 is newer than 1.9.2, and 1.2 equals 1.2.0. */
    static int compare(String a, String b) {
        // Everything but digits and dots is dropped, so 1.3.0-SNAPSHOT compares as 1.3.0. Missing
        // or empty parts count as 0.
        String[] left = a.replaceAll("[^0-9.]", "").split("\\.");
        String[] right = b.replaceAll("[^0-9.]", "").split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            // A part too long for a long throws NumberFormatException, and in check that ends as
            // the logged warning.
            long x = i < left.length && !left[i].isEmpty() ? Long.parseLong(left[i]) : 0;
            long y = i < right.length && !right[i].isEmpty() ? Long.parseLong(right[i]) : 0;
            if (x != y) {
                return Long.compare(x, y);
            }
        }
        return 0;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        String version = latest;
        // timer is non-null only while checks are on, so turning them off also silences this
        // message.
        if (version != null && timer != null && event.getPlayer().hasPermission("synonia.admin")) {
            messages.send(event.getPlayer(), "update.available", Map.of("{version}", version, "{url}", page(version)));
        }
    }
}
