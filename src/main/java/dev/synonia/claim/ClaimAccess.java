/*
 * Answers whether a player may set or use a location under the claim plugin, as ALLOWED, DENIED or
 * UNAVAILABLE. The public methods read the right name from config, apply the bypass permission and
 * funnel into check(UUID, ...), which finds the plugin, reuses reflection handles from api() and
 * maps the call results to a Result. An uninstalled plugin, the config switch being off, or no
 * claim at the spot allows the action.
 */
package dev.synonia.claim;

import dev.synonia.SynoNia;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Reaches DyClaim only through reflection, so SynoNia still loads and runs when DyClaim is not
 * installed.
 */
public class ClaimAccess {

    /**
     * UNAVAILABLE marks checks where the claim plugin is present but gave no usable answer, unlike
     * ALLOWED, which also covers the plugin being absent.
     */
    public enum Result {
        ALLOWED, DENIED, UNAVAILABLE
    }

    // Cached reflection handles, pinned to the plugin instance they were resolved
    // from so a DyClaim reload re-resolves to the new instance's classes.
    private record Api(Plugin owner, Method isAvailable, Method getClaimAt, Method allows) {
    }

    private final SynoNia plugin;
    private volatile boolean warnedMissingApi;
    private volatile Api cached;

    public ClaimAccess(SynoNia plugin) {
        this.plugin = plugin;
    }

    public Result canSet(Player player, Location location) {
        return check(player, location, plugin.getConfig().getString("dyclaim.set-right", "build"));
    }

    public Result canUse(Player player, Location location) {
        return check(player, location, plugin.getConfig().getString("dyclaim.use-right", "teleport"));
    }

    // The claim right is checked for the home's owner; the visitor only matters for the bypass permission
    public Result canUseAs(UUID owner, Player visitor, Location location) {
        if (visitor.hasPermission("synonia.bypass.claims")) {
            return Result.ALLOWED;
        }
        return check(owner, location, plugin.getConfig().getString("dyclaim.use-right", "teleport"));
    }

    /**
     * Player-side entry: holders of synonia.bypass.claims pass outright, everyone else is checked
     * under their own UUID.
     */
    Result check(Player player, Location location, String right) {
        if (player.hasPermission("synonia.bypass.claims")) {
            return Result.ALLOWED;
        }
        return check(player.getUniqueId(), location, right);
    }

    private Api api(Plugin dyClaim) throws ClassNotFoundException, NoSuchMethodException {
        Api api = cached;
        // Cached handles are reused only when they came from this exact plugin object (identity,
        // not equality); otherwise the classes are resolved again and the cache replaced.
        if (api != null && api.owner() == dyClaim) {
            return api;
        }
        ClassLoader loader = dyClaim.getClass().getClassLoader();
        // Resolved through DyClaim's own class loader, because the loader SynoNia uses need not
        // see those classes.
        Class<?> type = Class.forName("dev.dyclaim.api.DyClaimAPI", true, loader);
        Class<?> claimType = Class.forName("dev.dyclaim.api.Claim", true, loader);
        api = new Api(dyClaim, type.getMethod("isAvailable"), type.getMethod("getClaimAt", Location.class),
                claimType.getMethod("allows", UUID.class, String.class));
        cached = api;
        return api;
    }

    /**
     * The config switch is read first, so turning it off skips all plugin lookup and reflection.
     */
    Result check(UUID subject, Location location, String right) {
        if (!plugin.getConfig().getBoolean("dyclaim.enabled", true)) {
            return Result.ALLOWED;
        }
        Plugin dyClaim = plugin.getServer().getPluginManager().getPlugin("DyClaim");
        if (dyClaim == null) {
            return Result.ALLOWED;
        }
        if (!dyClaim.isEnabled()) {
            return Result.UNAVAILABLE;
        }
        try {
            Api api = api(dyClaim);
            // The availability method is static, hence the null receiver; anything but
            // Boolean.TRUE, null included, counts as not ready.
            if (!Boolean.TRUE.equals(api.isAvailable().invoke(null))) {
                return Result.UNAVAILABLE;
            }
            Object found = api.getClaimAt().invoke(null, location);
            // A result that is not an Optional means the API has an unexpected shape, so no
            // decision is made.
            if (!(found instanceof Optional<?> optional)) {
                return Result.UNAVAILABLE;
            }
            if (optional.isEmpty()) {
                return Result.ALLOWED;
            }
            Object allowed = api.allows().invoke(optional.get(), subject, right);
            if (allowed instanceof Boolean value) {
                return value ? Result.ALLOWED : Result.DENIED;
            }
            return Result.UNAVAILABLE;
        } catch (ClassNotFoundException | NoSuchMethodException missing) {
            if (!warnedMissingApi) {
                warnedMissingApi = true;
                // Warned once, not on every check
                plugin.getLogger().warning("This DyClaim version has no public API; update DyClaim to 1.1.0 or later for claim checks. Homes are not checked against claims until then.");
            }
            // Missing API classes or methods allow the action, in line with the logged warning.
            return Result.ALLOWED;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // Any other reflection, runtime or linkage failure is logged each time it happens and
            // yields UNAVAILABLE.
            plugin.getLogger().warning("DyClaim could not answer a claim check: " + failure);
            return Result.UNAVAILABLE;
        }
    }
}
