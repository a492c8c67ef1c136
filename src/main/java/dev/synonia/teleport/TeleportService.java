package dev.synonia.teleport;

import dev.synonia.SynoNia;
import dev.synonia.api.event.SynoNiaTeleportEvent;
import dev.synonia.claim.ClaimAccess;
import dev.synonia.economy.EconomyService;
import dev.synonia.lang.MessageService;
import dev.synonia.rank.RankRules;
import dev.synonia.scheduler.Scheduler;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Turns "player wants to be somewhere" into a checked, delayed and paid teleportation.
 *
 * <p>A request runs through a fixed pipeline:
 * <ol>
 *   <li>preconditions: destination world, cooldown, a price the player can afford, claim access</li>
 *   <li>destination safety check, unless forced or disabled</li>
 *   <li>warmup</li>
 *   <li>the charge is taken and refunded if the teleport does not go through</li>
 * </ol>
 *
 * <p>Block reads happen on the destination's region thread and player work on the player's own
 * thread.
 */
public class TeleportService {

    private final SynoNia plugin;
    private final MessageService messages;
    private final EconomyService economy;
    private final ClaimAccess claims;
    private final Scheduler scheduler;
    private final RankRules ranks;

    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    /** key is {@code player:kind}, so each teleport command can have its own cooldown. */
    private final Map<String, Long> cooldowns = new ConcurrentHashMap<>();

    public TeleportService(SynoNia plugin, MessageService messages, EconomyService economy,
                           ClaimAccess claims, Scheduler scheduler, RankRules ranks) {
        this.plugin = plugin;
        this.messages = messages;
        this.economy = economy;
        this.claims = claims;
        this.scheduler = scheduler;
        this.ranks = ranks;
    }

    /**
     * Starts a teleportation to {@code destination}. Homes are claim-checked for the player
     * themself; other kinds skip the claim check.
     *
     * @param force         skips the destination safety check.
     */
    public void request(Player player, TeleportKind kind, String name, Location destination,
                        String forceCommand, boolean force) {
        // Only homes default to a claim check, done as the player themself; other kinds pass null
        // and skip it.
        request(player, kind, name, destination, forceCommand, force,
                kind == TeleportKind.HOME ? player.getUniqueId() : null);
    }

    /**
     * Starts a teleportation to {@code destination}.
     *
     * @param claimOwner whose claim access governs the destination. {@code null} skips the claim
     *                   check entirely.
     */
    public void request(Player player, TeleportKind kind, String name, Location destination,
                        String forceCommand, boolean force, UUID claimOwner) {
        request(player, kind, name, destination, forceCommand, force, claimOwner, null);
    }

    /**
     * @param price a base price given by the caller, priced for this player by the economy.
     *              {@code null} keeps the configured price of {@code kind}.
     */
    public void request(Player player, TeleportKind kind, String name, Location destination,
                        String forceCommand, boolean force, UUID claimOwner, Double price) {
        // a new request cancels whatever was already pending
        cancelSilently(player);
        // values is shared by every message below and gains placeholders as the request proceeds.
        Map<String, String> values = values(name);

        if (destination == null || destination.getWorld() == null) {
            messages.send(player, "teleport.world-missing", values);
            return;
        }

        long remaining = cooldownRemaining(player, kind);
        if (remaining > 0) {
            values.put("{time}", formatTime(player, remaining));
            messages.send(player, "teleport.cooldown", values);
            return;
        }

        // This is only an affordability check; the money is withdrawn in execute, after warmup.
        double cost = price == null
                ? economy.price(player, kind.action())
                : economy.price(player, price);
        if (cost > 0 && !economy.has(player, cost)) {
            values.put("{cost}", economy.format(cost));
            messages.send(player, "teleport.not-enough-money", values);
            return;
        }

        // checked as the player themself, or on behalf of the claim owner
        if (claimOwner != null) {
            // The player's own access is asked directly; otherwise access is asked as the claim
            // owner on the player's behalf.
            ClaimAccess.Result claim = claimOwner.equals(player.getUniqueId())
                    ? claims.canUse(player, destination)
                    : claims.canUseAs(claimOwner, player, destination);
            if (claim == ClaimAccess.Result.DENIED) {
                messages.send(player, "teleport.claim-denied", values);
                return;
            }
            if (claim == ClaimAccess.Result.UNAVAILABLE) {
                // no answer from the claim check; refuse rather than guess
                messages.send(player, "teleport.claim-unavailable", values);
                return;
            }
        }

        // The destination is cloned so later changes to the caller's Location cannot move the
        // pending teleport.
        Pending request = new Pending(kind, name, destination.clone(), cost);
        // Stored before the async check so that a cancel or a newer request during it replaces
        // this entry, which the identity check below detects.
        pending.put(player.getUniqueId(), request);

        if (force || !plugin.getConfig().getBoolean("safety.enabled", true)) {
            begin(player, request);
            return;
        }

        // Negative config values are clamped to 0.
        int maxFall = Math.max(0, plugin.getConfig().getInt("safety.max-fall", 3));
        // the destination chunk may not be loaded, so it has to be loaded first
        scheduler.loadChunk(destination)
                .thenCompose(chunk -> scheduler.supplyAt(destination, () -> SafetyCheck.check(destination, maxFall)))
                .whenComplete((result, error) -> scheduler.run(player, () -> {
                    // Reference comparison: only this exact Pending may proceed.
                    if (pending.get(player.getUniqueId()) != request) {
                        return; // cancelled or replaced while we were reading blocks
                    }
                    if (error != null) {
                        plugin.getLogger().warning("Destination check failed: " + error);
                        // The two-argument remove leaves a newer request for the same player
                        // untouched.
                        pending.remove(player.getUniqueId(), request);
                        messages.send(player, "teleport.failed", values);
                        return;
                    }
                    if (result != SafetyCheck.Result.SAFE) {
                        pending.remove(player.getUniqueId(), request);
                        // The message key is derived from the result, e.g. teleport.unsafe-fall or
                        // teleport.unsafe-void.
                        messages.send(player, "teleport.unsafe-" + result.name().toLowerCase(Locale.ROOT), values);
                        if (forceCommand != null) {
                            values.put("{command}", forceCommand);
                            messages.send(player, "teleport.unsafe-hint", values);
                        }
                        return;
                    }
                    begin(player, request);
                }));
    }

    /** Teleports immediately, without any warmup or cost. */
    public void teleportNow(Player player, Location destination) {
        scheduler.teleport(player, destination);
    }

    private void begin(Player player, Pending request) {
        // The player can log out while the safety check runs asynchronously.
        if (!player.isOnline()) {
            pending.remove(player.getUniqueId(), request);
            return;
        }

        SynoNiaTeleportEvent preview = new SynoNiaTeleportEvent(player, request.kind, request.name, request.destination);
        plugin.getServer().getPluginManager().callEvent(preview);
        if (preview.isCancelled()) {
            // nothing has happened yet - no movement, no cooldown, no charge
            pending.remove(player.getUniqueId(), request);
            return;
        }

        int warmup = player.hasPermission("synonia.bypass.warmup")
                ? 0
                : Math.max(0, plugin.getConfig().getInt("warmup.seconds", 3));

        if (warmup == 0) {
            execute(player, request);
            return;
        }

        // Recorded so pendingStart can report where the warmup began.
        request.start = player.getLocation().clone();
        Map<String, String> values = values(request.name);
        values.put("{seconds}", String.valueOf(warmup));
        messages.send(player, "teleport.warmup", values);
        sound(player, "warmup");

        request.task = scheduler.runLater(player, () -> {
            // A cancel or newer request during warmup makes this a no-op.
            if (pending.get(player.getUniqueId()) == request) {
                execute(player, request);
            }
        }, warmup * 20L);
    }

    private void execute(Player player, Pending request) {
        // the removal is an atomic compare-and-remove, so a teleport fires at most once
        if (!pending.remove(player.getUniqueId(), request) || !player.isOnline()) {
            return;
        }

        Map<String, String> values = values(request.name);

        // the charge is taken here, at the last possible moment
        EconomyService.Withdrawal withdrawal = economy.withdraw(player, request.price);
        if (withdrawal == null) {
            values.put("{cost}", economy.format(request.price));
            messages.send(player, "teleport.not-enough-money", values);
            return;
        }

        // where the player stood before the teleport, for /back
        Location from = player.getLocation().clone();

        scheduler.teleport(player, request.destination).whenComplete((ok, error) -> scheduler.run(player, () -> {
            // A false or missing result counts as failure as well as an exception, and the charge
            // is refunded.
            if (error != null || !Boolean.TRUE.equals(ok)) {
                withdrawal.refund();
                messages.send(player, "teleport.failed", values);
                sound(player, "failed");
                return;
            }

            if (plugin.back() != null) {
                plugin.back().teleported(player, from, request.destination);
            }
            // The cooldown starts only after a successful teleport, so failed or cancelled
            // attempts never consume it.
            startCooldown(player, request.kind);

            messages.send(player, "teleport.success-" + request.kind.key(), values);
            if (withdrawal.amount() > 0) {
                values.put("{cost}", economy.format(withdrawal.amount()));
                messages.send(player, "teleport.charged", values);
            }
            sound(player, "success");
        }));
    }

    /** @return true when the player has a teleportation in warmup. */
    public boolean hasPending(Player player) {
        return pendingStart(player) != null;
    }

    /** @return where the warmup started, or {@code null} when there is none. */
    public Location pendingStart(Player player) {
        // Skips the hash lookup while no teleport is pending, for callers that query often.
        if (pending.isEmpty()) {
            return null; // fast path
        }
        Pending request = pending.get(player.getUniqueId());
        return request == null ? null : request.start;
    }

    /** @return true when anyone at all has a pending teleportation. */
    public boolean anyPending() {
        return !pending.isEmpty();
    }

    /**
     * Cancels a pending teleportation for the given {@code reason} and tells the player why.
     * A no-op when nothing is pending.
     */
    public void cancel(Player player, String reason) {
        Pending request = pending.remove(player.getUniqueId());
        if (request == null) {
            return;
        }
        if (request.task != null) {
            request.task.cancel();
        }
        // The message key follows the reason, as teleport.cancel-<reason>.
        messages.send(player, "teleport.cancel-" + reason, values(request.name));
        sound(player, "cancel");
    }

    /** Cancels a pending teleportation without any feedback. */
    public void cancelSilently(Player player) {
        Pending request = pending.remove(player.getUniqueId());
        if (request != null && request.task != null) {
            request.task.cancel();
        }
    }

    /**
     * Cancels every warmup task and drops all pending requests without notifying anyone.
     */
    public void cancelAll() {
        pending.values().forEach(request -> {
            if (request.task != null) {
                request.task.cancel();
            }
        });
        pending.clear();
    }

    // ---- cooldown ---------------------------------------------------------------------------

    /** @return seconds left on the cooldown, 0 when the player may teleport. */
    public long cooldownRemaining(Player player, TeleportKind kind) {
        if (player.hasPermission("synonia.bypass.cooldown")) {
            return 0;
        }
        // Keys are "<uuid>:<kind key>"; a missing entry is 0, which is always in the past.
        Long expiresAt = cooldowns.getOrDefault(player.getUniqueId() + ":" + kind.key(), 0L);
        // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, and an expired
        // entry gives 0.
        return Math.max(0L, (expiresAt - System.currentTimeMillis() + 999) / 1000);
    }

    private void startCooldown(Player player, TeleportKind kind) {
        int fallback = Math.max(0, plugin.getConfig().getInt("cooldown." + kind.key(), 0));
        // The rank may override the configured fallback; 0 or less means no cooldown is stored.
        int seconds = ranks.cooldownSeconds(player, fallback);
        if (seconds <= 0) {
            return;
        }
        cooldowns.put(player.getUniqueId() + ":" + kind.key(), System.currentTimeMillis() + seconds * 1000L);
    }

    /** Lifts every cooldown. */
    public void clearCooldowns() {
        cooldowns.clear();
    }

    /** @return the hours, minutes or seconds message, chosen by the largest non-zero unit */
    public String formatTime(CommandSender sender, long seconds) {
        // Units are split, e.g. 3725 s gives 1 hour, 2 minutes and 5 seconds, and the hours
        // message is used.
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        Map<String, String> values = Map.of(
                "{hours}", String.valueOf(hours),
                "{minutes}", String.valueOf(minutes),
                "{seconds}", String.valueOf(secs));
        if (hours > 0) {
            return messages.get(sender, "time.hours", values);
        }
        if (minutes > 0) {
            return messages.get(sender, "time.minutes", values);
        }
        return messages.get(sender, "time.seconds", values);
    }

    // ---- helpers ----------------------------------------------------------------------------

    private void sound(Player player, String event) {
        if (!plugin.getConfig().getBoolean("feedback.sounds.enabled", true)) {
            return;
        }
        String id = plugin.getConfig().getString("feedback.sounds." + event, "");
        if (id == null || id.isBlank()) {
            return;
        }
        try {
            // The id is lower-cased for the string-key playSound; an unknown or invalid id throws
            // and is swallowed below.
            player.playSound(player.getLocation(), id.toLowerCase(Locale.ROOT),
                    (float) plugin.getConfig().getDouble("feedback.sounds.volume", 1.0),
                    (float) plugin.getConfig().getDouble("feedback.sounds.pitch", 1.0));
        } catch (RuntimeException ignored) {
            // sounds that cannot be played are ignored
        }
    }

    /**
     * A null name becomes an empty string so the {name} placeholder is always present.
     */
    private static Map<String, String> values(String name) {
        Map<String, String> values = new HashMap<>();
        values.put("{name}", name == null ? "" : name);
        return values;
    }

    /**
     * One pending teleportation. {@code start} and {@code task} may be read from other threads,
     * hence {@code volatile}.
     */
    private static final class Pending {
        final TeleportKind kind;
        final String name;
        final Location destination;
        final double price;
        volatile Location start;
        volatile Scheduler.Task task;

        Pending(TeleportKind kind, String name, Location destination, double price) {
            this.kind = kind;
            this.name = name;
            this.destination = destination;
            this.price = price;
        }
    }
}
