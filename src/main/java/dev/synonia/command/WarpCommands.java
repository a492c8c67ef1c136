/*
 * Serves the warp commands on top of WarpStore: listing, optionally grouped by category,
 * teleporting, creating or moving, and deleting. Whether a sender may see or use a warp is decided
 * in one place, canUse. It combines the warp's own permission, honoured only when custom-settings
 * is on, with an optional per-warp permission node. Listing, /warp and /warp completion all filter
 * through it, so a warp the sender may not use reads as not found. Setting and deleting save
 * first; only when the save succeeds do they fire WarpChangeEvent and refresh the maps.
 */
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.api.event.WarpChangeEvent;
import dev.synonia.lang.MessageService;
import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;
import dev.synonia.model.Warp;
import dev.synonia.storage.WarpStore;
import dev.synonia.teleport.TeleportKind;
import dev.synonia.teleport.TeleportService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** /warp, /warps, /setwarp and /delwarp. */
public class WarpCommands implements CommandExecutor, TabCompleter {

    private final SynoNia plugin;
    private final MessageService messages;
    private final WarpStore warps;
    private final TeleportService teleports;

    public WarpCommands(SynoNia plugin, MessageService messages, WarpStore warps, TeleportService teleports) {
        this.plugin = plugin;
        this.messages = messages;
        this.warps = warps;
        this.teleports = teleports;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        switch (command.getName()) {
            case "warp" -> {
                // A bare /warp behaves like /warps without a category.
                if (args.length == 0) {
                    list(sender, null);
                } else {
                    warp(sender, args);
                }
            }
            case "warps" -> list(sender, args.length == 0 ? null : args[0]);
            case "setwarp" -> set(sender, args);
            case "delwarp" -> delete(sender, args);
            default -> {
                // Returning false lets Bukkit print the command's usage text.
                return false;
            }
        }
        return true;
    }

    private void warp(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.warp")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        // A warp that exists but fails canUse gets the same not-found reply as a missing one.
        Warp warp = warps.warp(args[0]).filter(found -> canUse(sender, found)).orElse(null);
        if (warp == null) {
            messages.send(sender, "warps.not-found", Map.of("{name}", args[0]));
            return;
        }
        // The command word and the force word are both localized; with values "warp" and "force"
        // and a warp named spawn, this becomes "warp spawn force".
        String forceCommand = messages.get(sender, "commands.warp") + " "
                + warp.name() + " " + messages.get(sender, "words.force");
        // Per-warp price only applies with custom-settings on.
        if (customSettings() && warp.price() != null) {
            // A null price means the warp has none of its own, and the shorter overload below is
            // used.
            teleports.request(player, TeleportKind.WARP, warp.name(), warp.location().toLocation(),
                    forceCommand, Commands.force(args, 1), null, warp.price());
        } else {
            teleports.request(player, TeleportKind.WARP, warp.name(), warp.location().toLocation(),
                    forceCommand, Commands.force(args, 1));
        }
    }

    private void list(CommandSender sender, String category) {
        if (!sender.hasPermission("synonia.warp")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        List<Warp> usable = warps.warps().stream().filter(warp -> canUse(sender, warp)).toList();
        String warpCommand = messages.get(sender, "commands.warp") + " ";
        // Category mode needs both the setting and at least one usable warp with a category.
        // Otherwise a category argument is ignored and the flat list is shown.
        boolean categories = plugin.getConfig().getBoolean("warps.categories", true)
                && usable.stream().anyMatch(warp -> warp.category() != null);

        // /warps <category>
        if (category != null && categories) {
            // Matching goes through Names.key on both sides, so the typed category only has to
            // produce the same key as the warp's category.
            String key = Names.key(category);
            List<Warp> inCategory = usable.stream()
                    .filter(warp -> key.equals(warp.categoryKey()))
                    .toList();
            if (inCategory.isEmpty()) {
                messages.send(sender, "warps.category-not-found", Map.of("{category}", category));
                return;
            }
            Commands.sendNames(sender, messages, "warps.category-list",
                    Map.of("{category}", inCategory.get(0).category(),
                            "{count}", String.valueOf(inCategory.size())),
                    inCategory.stream().map(Warp::name).toList(), warpCommand);
            return;
        }

        if (usable.isEmpty()) {
            messages.send(sender, "warps.none");
            return;
        }
        if (!categories) {
            Commands.sendNames(sender, messages, "warps.list",
                    Map.of("{count}", String.valueOf(usable.size())),
                    usable.stream().map(Warp::name).toList(), warpCommand);
            return;
        }
        // Main menu: category buttons first, uncategorized warps after.
        Map<String, String> found = new TreeMap<>();
        for (Warp warp : usable) {
            if (warp.category() != null) {
                found.putIfAbsent(warp.categoryKey(), warp.category());
            }
        }
        List<String> names = List.copyOf(found.values());
        Commands.sendNames(sender, messages, "warps.categories",
                Map.of("{count}", String.valueOf(names.size())),
                names, messages.get(sender, "commands.warps") + " ");
        List<String> other = usable.stream()
                .filter(warp -> warp.category() == null)
                .map(Warp::name)
                .toList();
        if (!other.isEmpty()) {
            Commands.sendNames(sender, messages, "warps.uncategorized",
                    Map.of("{count}", String.valueOf(other.size())),
                    other, warpCommand);
        }
    }

    private void set(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return;
        }
        if (!sender.hasPermission("synonia.setwarp")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (args.length == 0) {
            messages.send(sender, "warps.set-usage");
            return;
        }
        if (!Names.valid(args[0])) {
            // Names are checked with the same rule and message as homes.
            messages.send(sender, "homes.invalid-name", Map.of("{name}", args[0]));
            return;
        }
        // Optional category is the second argument.
        String category = args.length > 1 && plugin.getConfig().getBoolean("warps.categories", true)
                ? args[1] : null;
        if (category != null && !Names.valid(category)) {
            messages.send(sender, "homes.invalid-name", Map.of("{name}", category));
            return;
        }

        Warp previous = warps.warp(args[0]).orElse(null);
        // An existing warp is moved with withLocation instead of being rebuilt, so the rest of its
        // data is carried by that method, not reset here.
        Warp warp = previous == null
                ? new Warp(args[0], SavedLocation.of(player.getLocation()),
                        player.getUniqueId(), System.currentTimeMillis())
                : previous.withLocation(SavedLocation.of(player.getLocation()),
                        player.getUniqueId(), System.currentTimeMillis());
        // Without a category argument the warp keeps whatever category the object above already
        // holds.
        if (category != null) {
            warp = warp.withCategory(category);
        }
        try {
            // If saving fails, no event is fired and the maps are not refreshed, so nothing
            // reports a change that was not stored.
            warps.put(warp);
        } catch (IOException failure) {
            plugin.getLogger().warning("Could not save warp " + warp.name() + ": "
                    + failure.getMessage());
            messages.send(sender, "homes.save-failed");
            return;
        }
        // The two booleans are (previous == null, false) here and (false, true) on deletion.
        plugin.getServer().getPluginManager().callEvent(new WarpChangeEvent(sender, warp, previous == null, false));
        plugin.maps().refresh();
        messages.send(sender, previous == null ? "warps.set" : "warps.moved", Map.of("{name}", warp.name()));
        if (category != null) {
            messages.send(sender, "warps.category-set",
                    Map.of("{name}", warp.name(), "{category}", warp.category()));
        }
    }

    private void delete(CommandSender sender, String[] args) {
        // There is no player check, so the console can delete warps.
        if (!sender.hasPermission("synonia.delwarp")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        if (args.length == 0) {
            messages.send(sender, "warps.delete-usage");
            return;
        }
        Warp removed;
        try {
            // remove returns null when no warp matches, which is reported as not found.
            removed = warps.remove(args[0]);
        } catch (IOException failure) {
            plugin.getLogger().warning("Could not delete warp " + args[0] + ": " + failure.getMessage());
            messages.send(sender, "homes.save-failed");
            return;
        }
        if (removed == null) {
            messages.send(sender, "warps.not-found", Map.of("{name}", args[0]));
        } else {
            plugin.getServer().getPluginManager().callEvent(new WarpChangeEvent(sender, removed, false, true));
            plugin.maps().refresh();
            messages.send(sender, "warps.deleted", Map.of("{name}", removed.name()));
        }
    }

    private boolean canUse(CommandSender sender, Warp warp) {
        // A warp's own permission is honoured only when custom-settings is on.
        if (customSettings() && warp.permission() != null && !sender.hasPermission(warp.permission())) {
            return false;
        }
        // With per-warp-permission off (the default) this always passes. With it on, a warp with
        // key spawn needs synonia.warp.spawn or synonia.warp.*.
        return !plugin.getConfig().getBoolean("warps.per-warp-permission", false)
                || sender.hasPermission("synonia.warp." + warp.key())
                || sender.hasPermission("synonia.warp.*");
    }

    /** The warps.custom-settings master switch. */
    private boolean customSettings() {
        return plugin.getConfig().getBoolean("warps.custom-settings", true);
    }

    /**
     * Names of the warps that pass canUse, used for /warp completion.
     */
    private List<String> usable(CommandSender sender) {
        return warps.warps().stream()
                .filter(warp -> canUse(sender, warp))
                .map(Warp::name)
                .toList();
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName();
        if (args.length == 1 && name.equals("warp") && sender.hasPermission("synonia.warp")) {
            return Commands.complete(args[0], usable(sender));
        }
        if (args.length == 1 && name.equals("delwarp") && sender.hasPermission("synonia.delwarp")) {
            // Deletion completion lists every warp, without the canUse filter.
            return Commands.complete(args[0], warps.warps().stream().map(Warp::name).toList());
        }
        if (args.length == 2 && name.equals("warp")) {
            // The second argument of /warp offers only the localized force word.
            return Commands.complete(args[1], List.of(messages.get(sender, "words.force")));
        }
        if (args.length == 1 && name.equals("warps") && sender.hasPermission("synonia.warp")) {
            // Categories are deduplicated and sorted by key, as in the main menu, and drawn only
            // from usable warps.
            Map<String, String> categories = new TreeMap<>();
            for (Warp warp : warps.warps()) {
                if (warp.category() != null && canUse(sender, warp)) {
                    categories.putIfAbsent(warp.categoryKey(), warp.category());
                }
            }
            return Commands.complete(args[0], List.copyOf(categories.values()));
        }
        if (args.length == 2 && name.equals("setwarp") && sender.hasPermission("synonia.setwarp")) {
            // /setwarp suggests the existing categories as its optional second argument.
            return Commands.complete(args[1], warps.categories());
        }
        return List.of();
    }
}
