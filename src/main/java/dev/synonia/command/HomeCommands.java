/*
 * Runs the home chat commands: setting, moving, deleting, renaming, describing, listing and
 * teleporting to homes, plus public homes and per-home guest invites, and gives tab completion for
 * them. onCommand sends each command name to one handler, and each handler checks sender type,
 * permission and config switches before it reads HomeStore. Writes go through HomeStore put,
 * remove or rename first. PublicHomeIndex and SharedHomeIndex are updated, and the map refreshed,
 * only after that save succeeds. Arguments in owner:name form are resolved by target(), and home()
 * and delete() pass the Target they get to release() once they are done with it.
 */
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.api.event.HomeDeleteEvent;
import dev.synonia.api.event.HomePublicChangeEvent;
import dev.synonia.api.event.HomeSetEvent;
import dev.synonia.claim.ClaimAccess;
import dev.synonia.economy.EconomyService;
import dev.synonia.lang.MessageService;
import dev.synonia.model.Home;
import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;
import dev.synonia.rank.RankRules;
import dev.synonia.storage.HomeStore;
import dev.synonia.storage.PublicHomeIndex;
import dev.synonia.storage.SharedHomeIndex;
import dev.synonia.teleport.TeleportKind;
import dev.synonia.teleport.TeleportService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class HomeCommands implements CommandExecutor, TabCompleter {
    private final SynoNia plugin;
    private final MessageService messages;
    private final HomeStore homes;
    private final TeleportService teleports;
    private final ClaimAccess claims;
    private final EconomyService economy;
    private final RankRules ranks;
    /**
     * Index of public homes that matchPublic, listPublic and tab completion read. The handlers
     * here keep it in step after each save, rename or delete that touches a public home.
     */
    private final PublicHomeIndex publicHomes;
    /**
     * Index of which players are invited to which homes. Its update calls take a function from
     * UUID to display name, usually playerName, which is used for guest names.
     */
    private final SharedHomeIndex sharedHomes;

    public HomeCommands(
            SynoNia plugin,
            MessageService messages,
            HomeStore homes,
            TeleportService teleports,
            ClaimAccess claims,
            EconomyService economy,
            RankRules ranks,
            PublicHomeIndex publicHomes,
            SharedHomeIndex sharedHomes
    ) {
        this.plugin = plugin;
        this.messages = messages;
        this.homes = homes;
        this.teleports = teleports;
        this.claims = claims;
        this.economy = economy;
        this.ranks = ranks;
        this.publicHomes = publicHomes;
        this.sharedHomes = sharedHomes;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returns false only for a command name not listed here. Every handled command returns
        // true even when it fails, because the handlers send their own error messages.
        switch (command.getName()) {
            case "home" -> home(sender, args);
            case "homes" -> list(sender, args);
            case "sethome" -> set(sender, args);
            case "delhome" -> delete(sender, args);
            case "publichome" -> togglePublic(sender, args);
            case "phome" -> visitPublic(sender, args);
            case "phomes" -> listPublic(sender, args);
            case "renamehome" -> rename(sender, args);
            case "homedesc" -> describe(sender, args);
            case "homeinvite" -> invite(sender, args, true);
            case "homeuninvite" -> invite(sender, args, false);
            default -> {
                    return false;
            }
        }
        return true;
    }

    private void home(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.home")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        // A missing argument becomes a null name, meaning "pick a default home". Guest lookups are
        // allowed here, so a plain player can reach Owner:name if they were invited to that home.
        Target target = target(sender, args.length == 0 ? null : args[0], true);
        if (target == null) {
            return;
        }
        Home home;
        // Guest targets come from the shared index, not an admin permission, so visitShared checks
        // the invite again against the stored home before teleporting.
        if (target.guest) {
            visitShared(player, target, args);
            return;
        }
        // With no name, a home called "home" wins; failing that, a single home is used. For
        // example, homes [base] teleport to base, while [base, farm] with no "home" show the list
        // instead.
        if (target.name == null) {
            List<Home> owned = homes.homes(target.owner);
            home = homes.home(target.owner, "home").orElse(owned.size() == 1 ? owned.get(0) : null);
            if (home == null) {
                release(target);
                if (owned.isEmpty()) {
                    messages.send(sender, target.other ? "homes.none-other" : "homes.none",
                            Map.of("{player}", target.ownerName));
                } else {
                    // For another player, the owner's name is passed on as the argument so the
                    // list shows that player's homes. target() has already checked the admin
                    // permission that list() asks for.
                    list(sender, target.other ? new String[]{target.ownerName} : new String[0]);
                }
                return;
            }
        } else {
            home = homes.home(target.owner, target.name).orElse(null);
            if (home == null) {
                release(target);
                messages.send(sender, "homes.not-found", Map.of("{name}", target.name));
                return;
            }
        }
        // The label for another player's home is prefixed with the owner, e.g. Steve:base, which
        // matches the form target() accepts.
        String shown = target.other ? target.ownerName + ":" + home.name() : home.name();
        release(target);
        // Commands.force reads the argument at index 1, the one after the home name. The retry
        // text is the home command, the shown label and the localized force word.
        teleports.request(player, TeleportKind.HOME, shown, home.location().toLocation(),
                messages.get(sender, "commands.home") + " " + shown + " " + messages.get(sender, "words.force"),
                Commands.force(args, 1));
    }

    private void visitShared(Player player, Target target, String[] args) {
        // The home is read again because the shared index may be stale. If the home is gone, a
        // placeholder Home with a null location clears its entry. If the home no longer invites
        // this player, the index is refreshed from the stored home. Both cases answer with the
        // same not-found message.
        Home home = homes.home(target.owner, target.name).orElse(null);
        release(target);
        if (home == null || !home.invites(player.getUniqueId())) {
            if (home == null) {
                sharedHomes.update(new Home(target.owner, target.name, null, 0), target.ownerName, false, this::playerName);
            } else {
                sharedHomes.update(home, target.ownerName, true, this::playerName);
            }
            messages.send(player, "homes.not-found", Map.of("{name}", target.ownerName + ":" + target.name));
            return;
        }
        String shown = target.ownerName + ":" + home.name();
        teleports.request(player, TeleportKind.HOME, shown, home.location().toLocation(),
                messages.get(player, "commands.home") + " " + shown + " " + messages.get(player, "words.force"),
                Commands.force(args, 1), target.owner);
    }

    /**
     * With an argument, lists another player's homes and needs synonia.admin.others. Without one,
     * lists the sender's own homes and then the homes shared with them, so the sender must be a
     * player.
     */
    private void list(CommandSender sender, String[] args) {
        if (!sender.hasPermission("synonia.home")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        UUID owner;
        String ownerName;
        String prefix = messages.get(sender, "commands.home") + " ";
        if (args.length > 0) {
            if (!sender.hasPermission("synonia.admin.others")) {
                messages.send(sender, "general.no-permission");
                return;
            }
            OfflinePlayer found = Commands.player(args[0]);
            if (found == null) {
                messages.send(sender, "general.player-not-found", Map.of("{player}", args[0]));
                return;
            }
            owner = found.getUniqueId();
            ownerName = found.getName() == null ? args[0] : found.getName();
            // The prefix given to Commands.sendNames ends in "Owner:" for another player, matching
            // the owner:name form that target() resolves.
            prefix = messages.get(sender, "commands.home") + " " + ownerName + ":";
        } else {
            if (!(sender instanceof Player player)) {
                messages.send(sender, "general.player-only");
                return;
            }
            owner = player.getUniqueId();
            ownerName = player.getName();
        }
        List<Home> owned = args.length > 0 ? homes.peek(owner) : homes.homes(owner);
        if (owned.isEmpty()) {
            messages.send(sender, args.length > 0 ? "homes.none-other" : "homes.none", Map.of("{player}", ownerName));
            // Shared homes are only listed for the sender's own listing, and still appear when the
            // sender owns no homes.
            if (args.length == 0) {
                listShared(sender, owner);
            }
            return;
        }
        Map<String, String> values = new HashMap<>();
        values.put("{count}", String.valueOf(owned.size()));
        values.put("{player}", ownerName);
        // The limit is computed from the viewing player's rank. When listing someone else, or from
        // the console, it is shown as "?" instead.
        values.put("{limit}", args.length == 0 && sender instanceof Player player
                ? limitText(sender, ranks.homeLimit(player)) : "?");
        // Maps names to homes so the details callback can find a Home by the displayed name. If
        // two homes had the same name, the later one would be kept.
        Map<String, Home> byName = new HashMap<>();
        for (Home home : owned) {
            byName.put(home.name(), home);
        }
        // The third list holds the names of public homes. The callback supplies hover text for
        // each name, or null when there is none.
        Commands.sendNames(sender, messages, args.length > 0 ? "homes.list-other" : "homes.list", values,
                owned.stream().map(Home::name).toList(), prefix,
                owned.stream().filter(Home::publicHome).map(Home::name).toList(), name -> details(sender, byName.get(name)));
        if (args.length == 0) {
            listShared(sender, owner);
        }
    }

    /**
     * Builds hover text from the description and the guest names, each only when its config switch
     * is on, joined by a newline. It returns null when neither part is added; for example, a home
     * with a description while descriptions are disabled and no guests gives null.
     */
    private String details(CommandSender sender, Home home) {
        if (home == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        if (home.description() != null && descriptionsEnabled()) {
            text.append(messages.get(sender, "list.hover-description", Map.of("{description}", home.description())));
        }
        if (!home.invited().isEmpty() && sharingEnabled()) {
            List<String> guests = sharedHomes.guestNames(home.owner(), home.name());
            if (!guests.isEmpty()) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(messages.get(sender, "list.hover-shared",
                        Map.of("{players}", String.join(", ", guests))));
            }
        }
        return text.length() == 0 ? null : text.toString();
    }

    private void listShared(CommandSender sender, UUID guest) {
        if (!sharingEnabled()) {
            return;
        }
        // Lists the homes other players shared with this player, each by its Entry.shown text,
        // after the home command prefix.
        List<SharedHomeIndex.Entry> shared = sharedHomes.sharedWith(guest);
        if (shared.isEmpty()) {
            return;
        }
        Commands.sendNames(sender, messages, "homes.shared-list",
                Map.of("{count}", String.valueOf(shared.size())),
                shared.stream().map(SharedHomeIndex.Entry::shown).toList(),
                messages.get(sender, "commands.home") + " ");
    }

    private void rename(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.sethome")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        // Renaming is on unless homes.rename is set to false.
        if (!plugin.getConfig().getBoolean("homes.rename", true)) {
            messages.send(sender, "homes.rename-disabled");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, "homes.rename-usage");
            return;
        }
        if (!Names.valid(args[1])) {
            messages.send(sender, "homes.invalid-name", Map.of("{name}", args[1]));
            return;
        }
        UUID owner = player.getUniqueId();
        Home home = homes.home(owner, args[0]).orElse(null);
        if (home == null) {
            messages.send(sender, "homes.not-found", Map.of("{name}", args[0]));
            return;
        }
        // When the new name's key equals the home's own key, the rename targets the same home, so
        // it is allowed instead of being reported as an existing name.
        if (!Names.key(args[1]).equals(home.key()) && homes.home(owner, args[1]).isPresent()) {
            messages.send(sender, "homes.rename-exists", Map.of("{name}", args[1]));
            return;
        }
        // A locked owner store is refused before any write, as in every other writing handler
        // here.
        if (homes.locked(owner)) {
            messages.send(sender, "homes.storage-locked");
            return;
        }
        Home renamed;
        try {
            renamed = homes.rename(owner, home.name(), args[1]);
        } catch (IOException | IllegalArgumentException failed) {
            plugin.getLogger().warning("Could not rename home " + home.name()
                    + " for " + player.getName() + ": " + failed.getMessage());
            messages.send(sender, "homes.save-failed");
            return;
        }
        // A null result from rename is reported as not-found.
        if (renamed == null) {
            messages.send(sender, "homes.not-found", Map.of("{name}", args[0]));
            return;
        }
        // The public index is cleared under the old home and filled under the renamed one. The map
        // is refreshed because the shown name changed.
        if (home.publicHome()) {
            publicHomes.update(home, player.getName(), false);
            publicHomes.update(renamed, player.getName(), true);
            plugin.maps().refresh();
        }
        // Shared entries are forgotten under the old name and rebuilt for the renamed home, so
        // guests see the new name.
        if (!home.invited().isEmpty()) {
            sharedHomes.forget(owner, home.name());
            sharedHomes.update(renamed, player.getName(), true, this::playerName);
        }
        messages.send(sender, "homes.renamed", Map.of("{old}", home.name(), "{name}", renamed.name()));
    }

    private void describe(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.sethome")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (!descriptionsEnabled()) {
            messages.send(sender, "homes.description-disabled");
            return;
        }
        if (args.length == 0) {
            messages.send(sender, "homes.description-usage");
            return;
        }
        UUID owner = player.getUniqueId();
        Home home = homes.home(owner, args[0]).orElse(null);
        if (home == null) {
            messages.send(sender, "homes.not-found", Map.of("{name}", args[0]));
            return;
        }
        if (homes.locked(owner)) {
            messages.send(sender, "homes.storage-locked");
            return;
        }
        // Every argument after the home name forms the description. No text gives an empty string,
        // which clears the description and passes the length check.
        String text = description(String.join(" ", Arrays.copyOfRange(args, 1, args.length)));
        // The configured maximum is raised to at least 1, with a default of 64. The check runs on
        // the cleaned text, so colour codes do not count toward it.
        int max = Math.max(1, plugin.getConfig().getInt("homes.descriptions.max-length", 64));
        if (text.length() > max) {
            messages.send(sender, "homes.description-too-long", Map.of("{max}", String.valueOf(max)));
            return;
        }
        try {
            homes.put(home.withDescription(text));
        } catch (IOException failed) {
            plugin.getLogger().warning("Could not save home " + home.name() + ": " + failed.getMessage());
            messages.send(sender, "homes.save-failed");
            return;
        }
        messages.send(sender, text.isEmpty() ? "homes.description-cleared" : "homes.description-set",
                Map.of("{name}", home.name()));
    }

    // Strips colour/format codes and control characters, and collapses whitespace.
    static String description(String typed) {
        // Example: "&aMy  §lbig base" loses "&a" and "§l" in the first pass, then the double space
        // collapses, giving "My big base". A lone "§" with no code letter is removed by the second
        // pass.
        return typed.replaceAll("(?i)[&§]([0-9a-fk-orx#])", "")
                .replaceAll("[§\\p{Cntrl}]", "").replaceAll("\\s+", " ").trim();
    }

    private void invite(CommandSender sender, String[] args, boolean invite) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.homeinvite")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (!sharingEnabled()) {
            messages.send(sender, "share.disabled");
            return;
        }
        if (args.length < 2) {
            messages.send(sender, invite ? "share.usage-invite" : "share.usage-uninvite");
            return;
        }
        UUID owner = player.getUniqueId();
        Home home = homes.home(owner, args[1]).orElse(null);
        if (home == null) {
            messages.send(sender, "homes.not-found", Map.of("{name}", args[1]));
            return;
        }
        // Inviting needs a player that Commands.player can resolve. Uninviting also accepts a name
        // it cannot resolve, by matching the current names of the home's invited UUIDs
        // case-insensitively; the last match wins.
        OfflinePlayer found = Commands.player(args[0]);
        UUID guest;
        String guestName;
        if (found != null) {
            guest = found.getUniqueId();
            guestName = found.getName() == null ? args[0] : found.getName();
        } else if (invite) {
            messages.send(sender, "general.player-not-found", Map.of("{player}", args[0]));
            return;
        } else {
            guest = null;
            guestName = args[0];
            for (UUID id : home.invited()) {
                String name = playerName(id);
                if (name != null && name.equalsIgnoreCase(args[0])) {
                    guest = id;
                }
            }
            if (guest == null) {
                messages.send(sender, "share.not-invited", Map.of("{player}", args[0], "{name}", home.name()));
                return;
            }
        }
        // The owner cannot invite or uninvite themselves. This check runs after the guest is
        // resolved, so it covers both paths.
        if (guest.equals(owner)) {
            messages.send(sender, "share.self");
            return;
        }
        Map<String, String> values = Map.of("{player}", guestName, "{name}", home.name());
        // Asking for the state the home already has is refused: inviting someone already invited,
        // or uninviting someone who is not invited.
        if (invite == home.invites(guest)) {
            messages.send(sender, invite ? "share.already" : "share.not-invited", values);
            return;
        }
        // At least 1, default 10. The limit is checked only when adding a guest, so uninviting
        // always works when the home has more guests than the limit.
        int max = Math.max(1, plugin.getConfig().getInt("home-sharing.max-per-home", 10));
        if (invite && home.invited().size() >= max) {
            messages.send(sender, "share.limit", Map.of("{limit}", String.valueOf(max)));
            return;
        }
        if (homes.locked(owner)) {
            messages.send(sender, "homes.storage-locked");
            return;
        }
        Home changed = home.withInvite(guest, invite);
        try {
            homes.put(changed);
        } catch (IOException failed) {
            plugin.getLogger().warning("Could not save home " + home.name() + ": " + failed.getMessage());
            messages.send(sender, "homes.save-failed");
            return;
        }
        // Copied into a final local so the lambda can use it. The name function returns the typed
        // or resolved guestName for this guest and looks up everyone else through playerName.
        UUID invited = guest;
        sharedHomes.update(changed, player.getName(), true,
                id -> id.equals(invited) ? guestName : playerName(id));
        messages.send(sender, invite ? "share.invited" : "share.uninvited", values);
        // An invited guest who is online is told about the invite, with the Owner:name home
        // command they can use.
        Player online = plugin.getServer().getPlayer(guest);
        if (invite && online != null) {
            messages.send(online, "share.invited-you", Map.of("{player}", player.getName(), "{name}", home.name(),
                    "{command}", messages.get(online, "commands.home") + " " + player.getName() + ":" + home.name()));
        }
    }

    private boolean sharingEnabled() {
        // Sharing is on unless the config switch is set to false; the descriptions switch below
        // works the same way.
        return plugin.getConfig().getBoolean("home-sharing.enabled", true);
    }

    private boolean descriptionsEnabled() {
        return plugin.getConfig().getBoolean("homes.descriptions.enabled", true);
    }

    /**
     * Prefers the online player's name, then the server's offline record, whose name can be null
     * for a player never seen. It is used as the name function for SharedHomeIndex updates.
     */
    private String playerName(UUID id) {
        Player online = plugin.getServer().getPlayer(id);
        if (online != null) {
            return online.getName();
        }
        OfflinePlayer offline = plugin.getServer().getOfflinePlayer(id);
        return offline == null ? null : offline.getName();
    }

    private void set(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.sethome")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        // The default name "home" is the same one home() picks when no name is given.
        String name = args.length == 0 ? "home" : args[0];
        if (!Names.valid(name)) {
            messages.send(sender, "homes.invalid-name", Map.of("{name}", name));
            return;
        }

        UUID owner = player.getUniqueId();
        // World names are compared case-insensitively. The bypass permission lets a player set
        // homes in disabled worlds.
        if (plugin.getConfig().getStringList("homes.disabled-worlds").stream()
                .anyMatch(world -> world.equalsIgnoreCase(player.getWorld().getName()))
                && !player.hasPermission("synonia.bypass.worlds")) {
            messages.send(sender, "homes.world-disabled");
            return;
        }
        if (homes.locked(owner)) {
            messages.send(sender, "homes.storage-locked");
            return;
        }
        Home previous = homes.home(owner, name).orElse(null);
        int limit = ranks.homeLimit(player);
        // The limit applies only to new names; moving an existing home never counts against it.
        // Example: with a limit of 3 and homes a, b and c, /sethome a moves a, while /sethome d is
        // refused.
        if (previous == null && homes.count(owner) >= limit) {
            messages.send(sender, "homes.limit", Map.of("{limit}", limitText(sender, limit)));
            return;
        }
        // Any result other than ALLOWED blocks the home. DENIED gets the claim message, and every
        // other result gets the unavailable message.
        ClaimAccess.Result access = claims.canSet(player, player.getLocation());
        if (access != ClaimAccess.Result.ALLOWED) {
            messages.send(sender, access == ClaimAccess.Result.DENIED
                    ? "homes.claim-denied" : "teleport.claim-unavailable");
            return;
        }
        // A new home stores its creation time. A moved home keeps its other fields and only
        // changes location.
        Home home = previous == null
                ? new Home(owner, name, SavedLocation.of(player.getLocation()), System.currentTimeMillis())
                : previous.withLocation(SavedLocation.of(player.getLocation()));
        // The event fires before any money is taken, so a cancelled set costs nothing.
        HomeSetEvent event = new HomeSetEvent(player, home, previous);
        plugin.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        double price = economy.price(player, EconomyService.Action.SETHOME);
        // A null withdrawal means the payment could not be made. A successful one is refunded if
        // saving fails below.
        EconomyService.Withdrawal payment = economy.withdraw(player, price);
        if (payment == null) {
            messages.send(sender, "teleport.not-enough-money", Map.of("{cost}", economy.format(price)));
            return;
        }
        try {
            homes.put(home);
        } catch (IOException failed) {
            payment.refund();
            plugin.getLogger().warning("Could not save home " + home.name()
                    + " for " + player.getName() + ": " + failed.getMessage());
            messages.send(sender, "homes.save-failed");
            return;
        }
        Map<String, String> values = new HashMap<>();
        values.put("{name}", home.name());
        // The count is read after the save, so it includes a newly added home.
        values.put("{count}", String.valueOf(homes.count(owner)));
        values.put("{limit}", limitText(sender, limit));
        // Only a home that was already public can be public here, since new homes start from the
        // constructor. Its index entry is refreshed with the new location.
        if (home.publicHome()) {
            publicHomes.update(home, player.getName(), true);
            plugin.maps().refresh();
        }
        messages.send(sender, previous == null ? "homes.set" : "homes.moved", values);
        // The charge message is only shown when an amount was actually taken.
        if (payment.amount() > 0.0D) {
            messages.send(sender, "teleport.charged", Map.of("{cost}", economy.format(payment.amount())));
        }
    }

    private void delete(CommandSender sender, String[] args) {
        if (!sender.hasPermission("synonia.sethome")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (args.length == 0) {
            messages.send(sender, "homes.delete-usage");
            return;
        }
        // The console can only delete with owner:name, because a plain name means the sender's own
        // home and needs a Player.
        if (!(sender instanceof Player) && !args[0].contains(":")) {
            messages.send(sender, "general.player-only");
            return;
        }
        Target target = target(sender, args[0], false);
        if (target == null) {
            return;
        }
        // The finally block runs release on every return path of deleteHome and on exceptions too.
        try {
            deleteHome(sender, target);
        } finally {
            release(target);
        }
    }

    private void deleteHome(CommandSender sender, Target target) {
        // Runs in order: lookup, lock check, cancellable event, removal from storage, then index
        // updates. An early return leaves both indexes untouched.
        Home home = homes.home(target.owner, target.name).orElse(null);
        if (home == null) {
            messages.send(sender, "homes.not-found", Map.of("{name}", target.name));
            return;
        }
        if (homes.locked(target.owner)) {
            messages.send(sender, "homes.storage-locked");
            return;
        }
        HomeDeleteEvent event = new HomeDeleteEvent(sender, home);
        plugin.getServer().getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        try {
            homes.remove(target.owner, home.name());
        } catch (IOException failed) {
            plugin.getLogger().warning("Could not delete home " + home.name() + ": " + failed.getMessage());
            messages.send(sender, "homes.save-failed");
            return;
        }
        // The public entry is removed whether or not the home was public. The map is refreshed
        // only when it was.
        publicHomes.update(home, target.ownerName, false);
        if (!home.invited().isEmpty()) {
            sharedHomes.update(home, target.ownerName, false, this::playerName);
        }
        if (home.publicHome()) {
            plugin.maps().refresh();
        }
        messages.send(sender, "homes.deleted", Map.of("{name}", target.other
                ? target.ownerName + ":" + home.name() : home.name()));
    }

    private void togglePublic(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.publichome")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (!plugin.getConfig().getBoolean("public-homes.enabled", true)) {
            messages.send(sender, "public.disabled");
            return;
        }
        if (args.length == 0) {
            messages.send(sender, "public.usage");
            return;
        }
        UUID owner = player.getUniqueId();
        Home home = homes.home(owner, args[0]).orElse(null);
        if (home == null) {
            messages.send(sender, "homes.not-found", Map.of("{name}", args[0]));
            return;
        }
        if (homes.locked(owner)) {
            messages.send(sender, "homes.storage-locked");
            return;
        }
        boolean opening = !home.publicHome();
        // The configured maximum is floored at 0, with a default of 3. With 0, only players with
        // the bypass permission can open homes. Closing a home never hits the limit; for example,
        // with 3 of 3 public, opening a fourth is refused but closing one works.
        int max = Math.max(0, plugin.getConfig().getInt("public-homes.max-per-player", 3));
        if (opening && !player.hasPermission("synonia.bypass.public-limit")
                && homes.homes(owner).stream().filter(Home::publicHome).count() >= max) {
            messages.send(sender, "public.limit", Map.of("{limit}", String.valueOf(max)));
            return;
        }
        Home changed = home.withPublic(opening);
        try {
            homes.put(changed);
        } catch (IOException failed) {
            plugin.getLogger().warning("Could not save home " + home.name() + ": " + failed.getMessage());
            messages.send(sender, "homes.save-failed");
            return;
        }
        // Called with true in both directions, with the changed home carrying its new public flag.
        // The event and map refresh follow the successful save.
        publicHomes.update(changed, player.getName(), true);
        plugin.getServer().getPluginManager().callEvent(new HomePublicChangeEvent(player, changed));
        plugin.maps().refresh();
        messages.send(sender, opening ? "public.opened" : "public.closed", Map.of("{name}", home.name()));
    }

    private void visitPublic(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.phome")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (!plugin.getConfig().getBoolean("public-homes.enabled", true)) {
            messages.send(sender, "public.disabled");
            return;
        }
        // With no argument, /phome behaves like /phomes.
        if (args.length == 0) {
            listPublic(sender, args);
            return;
        }
        // More than one match lists the choices instead of guessing.
        List<PublicHomeIndex.Entry> matches = matchPublic(args[0]);
        if (matches.isEmpty()) {
            messages.send(sender, "public.not-found", Map.of("{name}", args[0]));
            return;
        }
        if (matches.size() > 1) {
            sendPublic(sender, matches, "public.choose", Map.of("{name}", args[0]));
            return;
        }
        PublicHomeIndex.Entry entry = matches.get(0);
        // The owner's stored homes are checked again to confirm that the home exists and is still
        // public. If not, a placeholder Home removes the stale index entry.
        Home home = homes.peek(entry.owner()).stream()
                .filter(found -> found.key().equals(Names.key(entry.home())) && found.publicHome())
                .findFirst().orElse(null);
        if (home == null) {
            publicHomes.update(new Home(entry.owner(), entry.home(), null, 0), entry.ownerName(), false);
            messages.send(sender, "public.not-found", Map.of("{name}", args[0]));
            return;
        }
        String shown = entry.ownerName() + ":" + home.name();
        teleports.request(player, TeleportKind.HOME, shown, home.location().toLocation(),
                messages.get(sender, "commands.phome") + " " + shown + " " + messages.get(sender, "words.force"),
                Commands.force(args, 1), entry.owner());
    }

    private void listPublic(CommandSender sender, String[] args) {
        if (!sender.hasPermission("synonia.phome")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (!plugin.getConfig().getBoolean("public-homes.enabled", true)) {
            messages.send(sender, "public.disabled");
            return;
        }
        List<PublicHomeIndex.Entry> entries = publicHomes.entries();
        // An argument limits the list to one owner, matched case-insensitively.
        if (args.length > 0) {
            entries = entries.stream()
                    .filter(entry -> entry.ownerName().equalsIgnoreCase(args[0]))
                    .toList();
        }
        if (entries.isEmpty()) {
            messages.send(sender, "public.none");
            return;
        }
        sendPublic(sender, entries, "public.list", Map.of("{count}", String.valueOf(entries.size())));
    }

    private void sendPublic(
            CommandSender sender,
            List<PublicHomeIndex.Entry> entries,
            String header,
            Map<String, String> values
    ) {
        // Entries are shown as owner:home after the phome command. The empty list means no entry
        // is marked as public.
        Commands.sendNames(sender, messages, header, values,
                entries.stream().map(entry -> entry.ownerName() + ":" + entry.home()).toList(),
                messages.get(sender, "commands.phome") + " ", List.of());
    }

    /**
     * Matching rules: owner:name must match both the owner, case-insensitively, and the home key.
     * A bare word first matches home names across all owners, then owner names only if no home
     * matched. For example, "base" finds every public home named base; if there are none, it finds
     * all public homes of a player called base.
     */
    private List<PublicHomeIndex.Entry> matchPublic(String argument) {
        List<PublicHomeIndex.Entry> all = publicHomes.entries();
        if (argument.contains(":")) {
            // The split limit of 2 keeps later colons in the name, so "a:b:c" looks for owner a
            // and home "b:c".
            String[] parts = argument.split(":", 2);
            return all.stream().filter(entry -> entry.ownerName().equalsIgnoreCase(parts[0])
                    && Names.key(entry.home()).equals(Names.key(parts[1]))).toList();
        }
        List<PublicHomeIndex.Entry> byName = all.stream()
                .filter(entry -> Names.key(entry.home()).equals(Names.key(argument))).toList();
        if (!byName.isEmpty()) {
            return byName;
        }
        return all.stream().filter(entry -> entry.ownerName().equalsIgnoreCase(argument)).toList();
    }

    // Unloads another player's homes again when that player is not online.
    private void release(Target target) {
        // Guest targets also have other set, so their owner's homes are unloaded in the same way.
        if (target.other && plugin.getServer().getPlayer(target.owner) == null) {
            homes.unload(target.owner);
        }
    }

    /**
     * Resolves a home argument into owner, name and flags. "owner:name" needs
     * synonia.admin.others, except when guest lookups are allowed and the caller was invited to
     * that exact home, which yields a guest target. Without a colon the sender must be a Player,
     * so callers check that first. On failure a message has already been sent and null is
     * returned.
     */
    private Target target(CommandSender sender, String argument, boolean guest) {
        if (argument != null && argument.contains(":")) {
            String[] parts = argument.split(":", 2);
            if (!sender.hasPermission("synonia.admin.others")) {
                // A guest match needs a non-empty name, so "Owner:" with nothing after the colon
                // never resolves as a guest target.
                if (guest && sender instanceof Player player && sharingEnabled() && !parts[1].isEmpty()) {
                    for (SharedHomeIndex.Entry entry : sharedHomes.sharedWith(player.getUniqueId())) {
                        if (entry.ownerName().equalsIgnoreCase(parts[0])
                                && Names.key(entry.home()).equals(Names.key(parts[1]))) {
                            return new Target(entry.owner(), entry.ownerName(), entry.home(), true, true);
                        }
                    }
                }
                messages.send(sender, "general.no-permission");
                return null;
            }
            OfflinePlayer found = Commands.player(parts[0]);
            if (found == null) {
                messages.send(sender, "general.player-not-found", Map.of("{player}", parts[0]));
                return null;
            }
            // An empty part after the colon becomes a null name, which home() treats as "pick that
            // owner's default home".
            String name = parts[1].isEmpty() ? null : parts[1];
            return new Target(found.getUniqueId(), found.getName() == null ? parts[0] : found.getName(),
                    name, true, false);
        }
        Player player = (Player) sender;
        return new Target(player.getUniqueId(), player.getName(), argument, false, false);
    }

    /**
     * RankRules.UNLIMITED means there is no limit.
     */
    private String limitText(CommandSender sender, int limit) {
        // Any other limit is shown as its number, e.g. 5 gives "5".
        return limit == RankRules.UNLIMITED ? messages.get(sender, "homes.unlimited") : String.valueOf(limit);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player)) {
            return List.of();
        }
        String name = command.getName();
        // Admins who type "Owner:" get that owner's homes in owner:name form, with the owner
        // written as typed. Everyone else gets their own home names, and for /home also the homes
        // shared with them.
        if (args.length == 1 && (name.equals("home") || name.equals("delhome"))) {
            if (args[0].contains(":") && sender.hasPermission("synonia.admin.others")) {
                String[] parts = args[0].split(":", 2);
                OfflinePlayer found = Commands.player(parts[0]);
                if (found == null) {
                    return List.of();
                }
                return Commands.complete(args[0], homes.peek(found.getUniqueId()).stream()
                        .map(home -> parts[0] + ":" + home.name()).toList());
            }
            List<String> options = new ArrayList<>(homes.homes(player.getUniqueId()).stream().map(Home::name).toList());
            if (name.equals("home") && sharingEnabled()) {
                for (SharedHomeIndex.Entry entry : sharedHomes.sharedWith(player.getUniqueId())) {
                    options.add(entry.shown());
                }
            }
            return Commands.complete(args[0], options);
        }
        if (args.length == 1 && (name.equals("renamehome") || name.equals("homedesc"))) {
            return Commands.complete(args[0], homes.homes(player.getUniqueId()).stream()
                    .map(Home::name).toList());
        }
        // For the second argument, /homeinvite offers all the player's own homes and /homeuninvite
        // only homes that have guests.
        if (name.equals("homeinvite") || name.equals("homeuninvite")) {
            if (args.length == 2) {
                return Commands.complete(args[1], homes.homes(player.getUniqueId()).stream()
                        .filter(home -> name.equals("homeinvite") || !home.invited().isEmpty())
                        .map(Home::name).toList());
            }
            if (args.length != 1) {
                return List.of();
            }
            // Invite suggestions are online players this player can see, excluding themselves.
            if (name.equals("homeinvite")) {
                return Commands.complete(args[0], plugin.getServer().getOnlinePlayers().stream()
                        .filter(online -> !online.equals(player) && player.canSee(online))
                        .map(Player::getName).toList());
            }
            // Uninvite suggestions gather guest names across all the player's shared homes, with
            // duplicates removed.
            List<String> guests = new ArrayList<>();
            for (Home home : homes.homes(player.getUniqueId())) {
                if (!home.invited().isEmpty()) {
                    guests.addAll(sharedHomes.guestNames(home.owner(), home.name()));
                }
            }
            return Commands.complete(args[0], guests.stream().distinct().toList());
        }
        if (args.length == 1 && name.equals("publichome")) {
            return Commands.complete(args[0], homes.homes(player.getUniqueId()).stream().map(Home::name).toList());
        }
        // /phome suggests owner:home pairs and /phomes suggests owner names, each without
        // duplicates.
        if (args.length == 1 && (name.equals("phome") || name.equals("phomes"))) {
            return Commands.complete(args[0], publicHomes.entries().stream()
                    .map(entry -> name.equals("phome") ? entry.ownerName() + ":" + entry.home() : entry.ownerName())
                    .distinct().toList());
        }
        // The second argument of /home and /phome is the force word that Commands.force reads.
        if (args.length == 2 && (name.equals("home") || name.equals("phome"))) {
            return Commands.complete(args[1], List.of(messages.get(sender, "words.force")));
        }
        // Only admins get player names to complete /homes, since listing another player needs that
        // permission.
        if (args.length == 1 && name.equals("homes") && sender.hasPermission("synonia.admin.others")) {
            return Commands.complete(args[0], plugin.getServer().getOnlinePlayers().stream().map(Player::getName).toList());
        }
        return List.of();
    }

    /**
     * A resolved home argument. A null name means no home was named. The other flag is set for any
     * owner:name target, and guest is set only when access comes from an invite rather than admin
     * permission.
     */
    private record Target(UUID owner, String ownerName, String name, boolean other, boolean guest) {
    }
}
