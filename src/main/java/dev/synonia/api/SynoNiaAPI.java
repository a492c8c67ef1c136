/*
 * Static read-only entry point for other plugins: each getter fetches the running plugin through
 * plugin(), which throws IllegalStateException when it is not enabled or has no home store, then
 * forwards to its home, rank, public-home, warp or spawn services. Callers can test isAvailable
 * first to avoid that exception.
 */
package dev.synonia.api;

import dev.synonia.SynoNia;
import dev.synonia.model.Home;
import dev.synonia.model.Names;
import dev.synonia.model.Warp;
import dev.synonia.storage.PublicHomeIndex;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class SynoNiaAPI {

    private SynoNiaAPI() {
    }

    public static boolean isAvailable() {
        SynoNia plugin = SynoNia.getInstance();
        return plugin != null && plugin.isEnabled() && plugin.homeStore() != null;
    }

    public static List<Home> getHomes(UUID player) {
        return plugin().homeStore().peek(player);
    }

    /**
     * The typed name is reduced with Names.key and compared with each home's key(); the first home
     * with an equal key is returned.
     */
    public static Optional<Home> getHome(UUID player, String name) {
        String key = Names.key(name);
        return plugin().homeStore().peek(player).stream().filter(home -> home.key().equals(key)).findFirst();
    }

    public static int getHomeLimit(Player player) {
        return plugin().ranks().homeLimit(player);
    }

    public static List<PublicHomeIndex.Entry> getPublicHomes() {
        return plugin().publicHomes().entries();
    }

    public static List<Warp> getWarps() {
        return plugin().warpStore().warps();
    }

    public static Optional<Warp> getWarp(String name) {
        return plugin().warpStore().warp(name);
    }

    /**
     * The spawn location may be unset, so a null becomes an empty Optional.
     */
    public static Optional<Location> getSpawn() {
        return Optional.ofNullable(plugin().spawnLocation());
    }

    private static SynoNia plugin() {
        SynoNia plugin = SynoNia.getInstance();
        if (plugin == null || !plugin.isEnabled() || plugin.homeStore() == null) {
            throw new IllegalStateException("SynoNia is not enabled");
        }
        return plugin;
    }
}
