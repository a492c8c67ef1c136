/*
 * Handles the teleport-request commands, with TpaService holding the pending requests, acceptance
 * flags and request cooldowns. This class checks permissions and config, sends the messages and,
 * once a request is accepted, moves the right player through TeleportService. onCommand first
 * decides whether the feature is on, forwards to Essentials when it is off and Essentials is
 * enabled, and otherwise routes by command name. The join and quit listeners keep TpaService's
 * accepting flag in step with the value stored in PlayerDataStore. Tab completion offers either
 * visible player names or the senders of current incoming requests.
 */
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.lang.MessageService;
import dev.synonia.storage.PlayerDataStore;
import dev.synonia.teleport.TeleportKind;
import dev.synonia.teleport.TeleportService;
import dev.synonia.teleport.TpaService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** /tpa, /tpahere, /tpaall, /tpaccept, /tpdeny, /tpacancel, /tpatoggle. */
public class TpaCommands implements CommandExecutor, TabCompleter, Listener {

    private final SynoNia plugin;
    private final MessageService messages;
    private final TeleportService teleports;
    private final TpaService tpa;
    /**
     * Persists each player's /tpatoggle choice; toggle writes it and onJoin loads it back into the
     * TpaService.
     */
    private final PlayerDataStore playerData;

    public TpaCommands(
            SynoNia plugin,
            MessageService messages,
            TeleportService teleports,
            TpaService tpa,
            PlayerDataStore playerData
    ) {
        this.plugin = plugin;
        this.messages = messages;
        this.teleports = teleports;
        this.tpa = tpa;
        this.playerData = playerData;
    }

    /**
     * The /tpa family (tpa, tpahere, tpaall, tpaccept, tpdeny, tpacancel,
     * tpatoggle) is turned off when Essentials is running. "auto" (or any
     * other non-boolean) is the default and resolves against that rule; an
     * explicit true/false always wins.
     */
    public static boolean enabled(SynoNia plugin) {
        // With the key absent the default is the string "auto", which is not a Boolean, so the
        // result then depends only on whether Essentials is enabled.
        Object value = plugin.getConfig().get("tpa.enabled", "auto");
        if (value instanceof Boolean configured) {
            return configured;
        }
        return !essentials();
    }

    private static boolean essentials() {
        // Only an enabled Essentials counts; one that is installed but failed to enable leaves the
        // commands here active under "auto".
        return Bukkit.getPluginManager().isPluginEnabled("Essentials");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String name = command.getName();
        // The setting is read on every invocation, so the result follows the current config and
        // the current Essentials state.
        if (!enabled(plugin)) {
            // When Essentials is loaded, hand the command over to it through
            // its namespaced label; otherwise just say it is turned off.
            if (essentials()) {
                // For example, "/tpa someone" becomes "essentials:tpa someone", and a bare "/tpa"
                // becomes "essentials:tpa" with no trailing space.
                Bukkit.dispatchCommand(sender, "essentials:" + name
                        + (args.length > 0 ? " " + String.join(" ", args) : ""));
            } else {
                messages.send(sender, "tpa.disabled");
            }
            return true;
        }
        // This comes after the enabled check, so the console's commands are still forwarded to
        // Essentials when the feature is off.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return true;
        }
        switch (name) {
            case "tpa" -> send(player, args, TpaService.Direction.TO);
            case "tpahere" -> send(player, args, TpaService.Direction.HERE);
            case "tpaall" -> sendAll(player);
            case "tpaccept" -> answer(player, args, true);
            case "tpdeny" -> answer(player, args, false);
            case "tpacancel" -> cancel(player);
            case "tpatoggle" -> toggle(player);
            default -> messages.send(sender, "general.unknown-command");
        }
        return true;
    }

    /**
     * Checks run in this order: permission, the tpa.here switch, usage, target lookup, the travel
     * cooldown for /tpa only, and the request cooldown; only then is the request stored and both
     * players told.
     */
    private void send(Player player, String[] args, TpaService.Direction direction) {
        String permission = direction == TpaService.Direction.TO
                ? "synonia.tpa"
                : "synonia.tpahere";
        if (!player.hasPermission(permission)) {
            messages.send(player, "general.no-permission");
            return;
        }
        // tpa.here blocks only /tpahere; /tpa is unaffected.
        if (direction == TpaService.Direction.HERE && !plugin.getConfig().getBoolean("tpa.here", true)) {
            messages.send(player, "tpa.here-disabled");
            return;
        }
        if (args.length < 1) {
            messages.send(player, direction == TpaService.Direction.TO ? "tpa.usage" : "tpa.usage-here");
            return;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        // A player the sender cannot see gets the same not-found reply as an absent one, so hidden
        // players are not revealed.
        if (target == null || !player.canSee(target)) {
            messages.send(player, "general.player-not-found", Map.of("{player}", args[0]));
            return;
        }
        // /tpa moves the sender: the usual travel timer applies.
        if (direction == TpaService.Direction.TO) {
            // /tpahere moves the target rather than the sender, so it skips this check.
            long remaining = teleports.cooldownRemaining(player, TeleportKind.TPA);
            if (remaining > 0) {
                // {name} is left blank because a TPA has no destination name to show.
                messages.send(player, "teleport.cooldown", Map.of(
                        "{time}", teleports.formatTime(player, remaining),
                        "{name}", ""
                ));
                return;
            }
        }
        // The request cooldown (tpa.request-cooldown) also throttles how often
        // a player can ping people with a /tpa or /tpahere at all.
        if (requestCooldown(player)) {
            return;
        }
        // The configured expiry is clamped to at least 10 seconds: 5 becomes 10000 ms, and the
        // default 60 becomes 60000 ms, shown as 60.
        long timeout = Math.max(10, plugin.getConfig().getInt("tpa.expire-seconds", 60)) * 1000L;
        Map<String, String> values = Map.of(
                "{player}", target.getName(),
                "{seconds}", String.valueOf(timeout / 1000L)
        );
        switch (tpa.send(player.getUniqueId(), player.getName(), target.getUniqueId(),
                target.getName(), direction, timeout, System.currentTimeMillis())) {
            case SELF -> messages.send(player, "tpa.self");
            case TARGET_DISABLED -> messages.send(player, "tpa.target-disabled", values);
            // A new request and one that replaced an earlier request are reported the same way,
            // and the target gets fresh buttons.
            case SENT, REPLACED -> {
                messages.send(player,
                        direction == TpaService.Direction.TO ? "tpa.sent" : "tpa.sent-here", values);
                messages.send(target, direction == TpaService.Direction.TO
                                ? "tpa.received" : "tpa.received-here",
                        Map.of("{player}", player.getName(), "{seconds}", String.valueOf(timeout / 1000L)));
                buttons(target, player.getName());
            }
            default -> {
            }
        }
    }

    /**
     * Whether the sender is still on request cooldown, after telling them how
     * long they have left. bypass: synonia.bypass.cooldown skips it.
     */
    private boolean requestCooldown(Player player) {
        if (player.hasPermission("synonia.bypass.cooldown")) {
            return false;
        }
        // The config value is in seconds and converted to milliseconds; negative values are
        // clamped to 0.
        long cooldown = Math.max(0, plugin.getConfig().getInt("tpa.request-cooldown", 0)) * 1000L;
        long remaining = tpa.cooldownRemaining(player.getUniqueId(), cooldown, System.currentTimeMillis());
        if (remaining <= 0) {
            return false;
        }
        messages.send(player, "tpa.request-cooldown",
                Map.of("{time}", teleports.formatTime(player, (remaining + 999) / 1000)));
        return true;
    }

    /** tpahere to everybody; every player gets their own accept/deny buttons. */
    private void sendAll(Player player) {
        if (!player.hasPermission("synonia.tpaall")) {
            messages.send(player, "general.no-permission");
            return;
        }
        // /tpaall is a /tpahere to everyone, so it needs both tpa.all and tpa.here to be on.
        if (!plugin.getConfig().getBoolean("tpa.all", true) || !plugin.getConfig().getBoolean("tpa.here", true)) {
            messages.send(player, "tpa.all-disabled");
            return;
        }
        // There is no travel-cooldown check here because the sender stays put and the targets
        // move.
        if (requestCooldown(player)) {
            return;
        }
        // targets keeps the online-iteration order for TpaService; online maps ids back to Player
        // objects for the messages below.
        Map<UUID, String> targets = new LinkedHashMap<>();
        Map<UUID, Player> online = new HashMap<>();
        for (Player other : Bukkit.getOnlinePlayers()) {
            if (!other.equals(player) && player.canSee(other)) {
                targets.put(other.getUniqueId(), other.getName());
                online.put(other.getUniqueId(), other);
            }
        }
        long timeout = Math.max(10, plugin.getConfig().getInt("tpa.expire-seconds", 60)) * 1000L;
        List<UUID> asked = tpa.sendAll(player.getUniqueId(), player.getName(), targets,
                timeout, System.currentTimeMillis());
        // asked holds only the ids that tpa.sendAll returned; if it returns none, the sender gets
        // the all-none message and nobody else is contacted.
        if (asked.isEmpty()) {
            messages.send(player, "tpa.all-none");
            return;
        }
        messages.send(player, "tpa.sent-all", Map.of(
                "{count}", String.valueOf(asked.size()),
                "{seconds}", String.valueOf(timeout / 1000L)));
        for (UUID id : asked) {
            // The ids come from targets, which were all taken from the same pass that filled
            // online.
            Player target = online.get(id);
            messages.send(target, "tpa.received-here", Map.of("{player}", player.getName(),
                    "{seconds}", String.valueOf(timeout / 1000L)));
            buttons(target, player.getName());
        }
    }

    /** Accept / deny as clickable buttons beneath the request line. */
    private void buttons(Player target, String senderName) {
        List<BaseComponent> parts = new ArrayList<>();
        // The labels are fetched per target, so each player sees the buttons in their own
        // language.
        for (BaseComponent part : TextComponent.fromLegacyText(messages.get(target, "tpa.accept-button"))) {
            // fromLegacyText splits the text at colour codes into several components. Every piece
            // gets the click event, so the whole label is clickable. The synonia: namespace keeps
            // the click on this plugin's command even if another plugin claims the bare /tpaccept.
            part.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/synonia:tpaccept " + senderName));
            parts.add(part);
        }
        // A plain space keeps the two labels apart without attaching a click to the gap.
        parts.add(new TextComponent(" "));
        for (BaseComponent part : TextComponent.fromLegacyText(messages.get(target, "tpa.deny-button"))) {
            part.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/synonia:tpdeny " + senderName));
            parts.add(part);
        }
        // On servers without the Spigot chat-component API the call throws, and the catch sends
        // the text hint instead.
        try {
            target.spigot().sendMessage(parts.toArray(new BaseComponent[0]));
        } catch (UnsupportedOperationException | LinkageError ignored) {
            // No chat components available: fall back to a plain text hint.
            messages.send(target, "tpa.answer-hint", Map.of("{player}", senderName));
        }
    }

    private void answer(Player player, String[] args, boolean accept) {
        // Either permission is enough, since the request may be a /tpa or a /tpahere.
        if (!player.hasPermission("synonia.tpa") && !player.hasPermission("synonia.tpahere")) {
            messages.send(player, "general.no-permission");
            return;
        }
        // With no argument, null is passed instead of a sender name; a null result means no
        // current request matched.
        TpaService.Request request = tpa.take(player.getUniqueId(),
                args.length > 0 ? args[0] : null, System.currentTimeMillis());
        if (request == null) {
            // With a name given the reply names that player; without one, the placeholder gets an
            // empty string.
            messages.send(player, args.length > 0 ? "tpa.none-from" : "tpa.none",
                    Map.of("{player}", args.length > 0 ? args[0] : ""));
            return;
        }
        // The sender is looked up by UUID, so a name change or a logout between request and answer
        // is handled by id.
        Player sender = Bukkit.getPlayer(request.sender());
        if (sender == null) {
            messages.send(player, "tpa.offline", Map.of("{player}", request.senderName()));
            return;
        }
        // A denial notifies both players and moves nobody.
        if (!accept) {
            messages.send(player, "tpa.denied-you", Map.of("{player}", sender.getName()));
            messages.send(sender, "tpa.denied", Map.of("{player}", player.getName()));
            return;
        }
        messages.send(player, "tpa.accepted-you", Map.of("{player}", sender.getName()));
        messages.send(sender, "tpa.accepted", Map.of("{player}", player.getName()));

        // /tpa -> the sender teleports to the target. /tpahere -> the target
        // teleports to the sender.
        Player mover = request.direction() == TpaService.Direction.TO ? sender : player;
        Player anchor = mover == sender ? player : sender;
        // The anchor's location is read in a task scheduled for the anchor, and the teleport is
        // then queued for the mover. The clone fixes the destination at the moment it was read,
        // even if the anchor walks on.
        plugin.scheduler().run(anchor, () -> {
            Location destination = anchor.getLocation().clone();
            plugin.scheduler().run(mover, () -> teleports.request(
                    mover, TeleportKind.TPA, anchor.getName(), destination, null, false, null));
        });
    }

    private void cancel(Player player) {
        // Every outgoing request of this player is returned; one request names its target, and
        // several give only a count.
        List<TpaService.Request> requests = tpa.cancel(player.getUniqueId(), System.currentTimeMillis());
        if (requests.isEmpty()) {
            messages.send(player, "tpa.cancel-none");
            return;
        }
        if (requests.size() == 1) {
            messages.send(player, "tpa.cancelled", Map.of("{player}", requests.get(0).targetName()));
        } else {
            messages.send(player, "tpa.cancelled-all",
                    Map.of("{count}", String.valueOf(requests.size())));
        }
        for (TpaService.Request request : requests) {
            Player target = Bukkit.getPlayer(request.target());
            // Targets who have gone offline are skipped without a message.
            if (target != null) {
                messages.send(target, "tpa.cancelled-by", Map.of("{player}", player.getName()));
            }
        }
    }

    private void toggle(Player player) {
        if (!player.hasPermission("synonia.tpatoggle")) {
            messages.send(player, "general.no-permission");
            return;
        }
        // TpaService returns the new state, and it is written to PlayerDataStore so a relog keeps
        // it.
        boolean accepting = tpa.toggle(player.getUniqueId());
        playerData.setTpaAccepting(player.getUniqueId(), accepting);
        messages.send(player, accepting ? "tpa.toggled-on" : "tpa.toggled-off");
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // The stored preference is loaded into TpaService each time a player joins, because onQuit
        // calls forget on TpaService for that player.
        tpa.setAccepting(event.getPlayer().getUniqueId(),
                playerData.tpaAccepting(event.getPlayer().getUniqueId()));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        tpa.forget(event.getPlayer().getUniqueId());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed, and nothing is offered while the feature is off or
        // to the console.
        if (args.length != 1 || !enabled(plugin) || !(sender instanceof Player player)) {
            return List.of();
        }
        String name = command.getName();
        if (name.equals("tpa") || name.equals("tpahere")) {
            List<String> names = new ArrayList<>();
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!online.equals(player) && player.canSee(online)) {
                    names.add(online.getName());
                }
            }
            return Commands.complete(args[0], names);
        }
        if (name.equals("tpaccept") || name.equals("tpdeny")) {
            List<String> names = new ArrayList<>();
            // Only requests that are current at this moment are suggested, by sender name.
            for (TpaService.Request request : tpa.incoming(player.getUniqueId(), System.currentTimeMillis())) {
                names.add(request.senderName());
            }
            return Commands.complete(args[0], names);
        }
        return List.of();
    }
}
