package dev.synonia.teleport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks {@code /tpa} and {@code /tpahere} requests.
 *
 * <p>Requests are kept only in memory.
 */
public class TpaService {

    public enum Direction {
        /** The sender wants to go to the target. */
        TO,
        /** The sender wants the target to come to them. */
        HERE
    }

    /**
     * A single open request.
     *
     * @param direction decides who moves on accept.
     */
    public record Request(UUID sender, String senderName, UUID target, String targetName,
                          Direction direction, long expiresAt) {

        public boolean expired(long now) {
            // Strict comparison: a request is still valid at exactly expiresAt.
            return now > expiresAt;
        }

        /** The player that will actually be teleported. */
        public UUID mover() {
            return direction == Direction.TO ? sender : target;
        }

        /** The player that stays in place and defines the destination. */
        public UUID anchor() {
            return direction == Direction.TO ? target : sender;
        }
    }

    public enum SendResult {
        /** Created; no earlier open request from the sender existed. */
        SENT,
        /** Created; an earlier open request from the sender was dropped. */
        REPLACED,
        SELF,
        TARGET_DISABLED
    }

    /**
     * At most one open request exists per sender and target pair.
     */
    private record Key(UUID sender, UUID target) {
    }

    private final Map<Key, Request> outgoing = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> disabled = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastSent = new ConcurrentHashMap<>();

    /** Sends a single request, replacing any earlier ones from the sender. */
    public synchronized SendResult send(UUID sender, String senderName, UUID target, String targetName,
                                        Direction direction, long lifetimeMillis, long now) {
        if (sender.equals(target)) {
            return SendResult.SELF;
        }
        if (disabled.getOrDefault(target, false)) {
            return SendResult.TARGET_DISABLED;
        }
        // Dropping earlier requests first leaves the sender with only one outstanding request.
        boolean replaced = removeFrom(sender, now);
        outgoing.put(new Key(sender, target), new Request(sender, senderName, target, targetName, direction, now + lifetimeMillis));
        // The cooldown runs from every send, including one that replaces an earlier request.
        lastSent.put(sender, now);
        return replaced ? SendResult.REPLACED : SendResult.SENT;
    }

    /**
     * Sends a {@link Direction#HERE} request to each of {@code targets}.
     *
     * @return who was asked.
     */
    public synchronized List<UUID> sendAll(UUID sender, String senderName, Map<UUID, String> targets,
                                           long lifetimeMillis, long now) {
        // Earlier requests are dropped even when no target ends up asked; lastSent is updated only
        // when at least one is.
        removeFrom(sender, now);
        List<UUID> asked = new ArrayList<>();
        targets.forEach((uuid, name) -> {
            // The sender and targets who have disabled requests are skipped silently.
            if (uuid.equals(sender) || disabled.getOrDefault(uuid, false)) {
                return;
            }
            outgoing.put(new Key(sender, uuid), new Request(sender, senderName, uuid, name, Direction.HERE, now + lifetimeMillis));
            asked.add(uuid);
        });
        if (!asked.isEmpty()) {
            lastSent.put(sender, now);
        }
        return asked;
    }

    /** @return milliseconds left on the cooldown, 0 when a new request may be sent. */
    public long cooldownRemaining(UUID sender, long cooldownMillis, long now) {
        if (cooldownMillis <= 0) {
            return 0;
        }
        Long last = lastSent.get(sender);
        if (last == null) {
            return 0;
        }
        // With last 1000, cooldown 5000 and now 4000, 2000 ms remain; never negative.
        return Math.max(0, last + cooldownMillis - now);
    }

    /** Drops open requests from a sender (cooldown is kept). @return whether any were unexpired. */
    private boolean removeFrom(UUID sender, long now) {
        // Callers hold the instance lock; this is not synchronized itself.
        boolean open = false;
        Iterator<Request> it = outgoing.values().iterator();
        while (it.hasNext()) {
            Request request = it.next();
            if (!request.sender().equals(sender)) {
                continue;
            }
            open |= !request.expired(now);
            it.remove();
        }
        return open;
    }

    /** @return the incoming, non-expired requests, soonest to expire first. */
    public synchronized List<Request> incoming(UUID target, long now) {
        List<Request> result = new ArrayList<>();
        // Expired requests are purged from the whole map here, not only those for this target.
        outgoing.values().removeIf(request -> request.expired(now));
        for (Request request : outgoing.values()) {
            if (request.target().equals(target)) {
                result.add(request);
            }
        }
        // Soonest expiry first, so the last element is the newest request given an equal lifetime.
        result.sort((a, b) -> Long.compare(a.expiresAt(), b.expiresAt()));
        return result;
    }

    /**
     * Takes one incoming request, removing it.
     *
     * @param senderName a name to pick by, or {@code null} for the one expiring last.
     * @return the request, or {@code null} when none matches.
     */
    public synchronized Request take(UUID target, String senderName, long now) {
        List<Request> incoming = incoming(target, now);
        if (incoming.isEmpty()) {
            return null;
        }
        Request picked = null;
        if (senderName == null) {
            // With no name given, the request expiring last is taken.
            picked = incoming.get(incoming.size() - 1);
        } else {
            for (Request request : incoming) {
                if (request.senderName().equalsIgnoreCase(senderName)) {
                    // keep scanning: the last match wins
                    picked = request;
                }
            }
        }
        if (picked != null) {
            // removed only while the key still maps to this exact request
            outgoing.remove(new Key(picked.sender(), picked.target()), picked);
        }
        return picked;
    }

    /** Drops every request the player sent out. @return the ones that were still open. */
    public synchronized List<Request> cancel(UUID sender, long now) {
        List<Request> open = new ArrayList<>();
        Iterator<Request> it = outgoing.values().iterator();
        while (it.hasNext()) {
            Request request = it.next();
            if (!request.sender().equals(sender)) {
                continue;
            }
            if (!request.expired(now)) {
                open.add(request);
            }
            it.remove();
        }
        return open;
    }

    /** Drops all requests involving the player. */
    public synchronized void forget(UUID player) {
        // Does not clear the player's lastSent or disabled setting.
        outgoing.values().removeIf(request -> request.sender().equals(player) || request.target().equals(player));
    }

    /** @return whether requests are now accepted; flips the previous setting. */
    public boolean toggle(UUID player) {
        // Not synchronized; concurrent toggles for one player can both read the same old value.
        boolean nowDisabled = !disabled.getOrDefault(player, false);
        if (nowDisabled) {
            disabled.put(player, true);
        } else {
            disabled.remove(player);
        }
        return !nowDisabled;
    }

    public void setAccepting(UUID player, boolean accepting) {
        if (accepting) {
            disabled.remove(player);
        } else {
            disabled.put(player, true);
        }
    }

    public boolean accepting(UUID player) {
        return !disabled.getOrDefault(player, false);
    }

    /**
     * Accept or deny settings are kept.
     */
    public synchronized void clear() {
        outgoing.clear();
        lastSent.clear();
    }
}
