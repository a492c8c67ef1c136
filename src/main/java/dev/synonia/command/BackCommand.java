/*
 * Handles the back command: after player, permission and config checks it takes the player's last
 * saved location from the back service and hands it to the teleport service as a BACK teleport.
 * Tab completion offers the localised force word as the only first argument.
 */
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.lang.MessageService;
import dev.synonia.model.SavedLocation;
import dev.synonia.teleport.BackService;
import dev.synonia.teleport.TeleportKind;
import dev.synonia.teleport.TeleportService;

import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class BackCommand implements CommandExecutor, TabCompleter {

    private final SynoNia plugin;
    private final MessageService messages;
    private final BackService back;
    private final TeleportService teleports;

    public BackCommand(SynoNia plugin, MessageService messages, BackService back, TeleportService teleports) {
        this.plugin = plugin;
        this.messages = messages;
        this.back = back;
        this.teleports = teleports;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checks run in order: player, permission, feature switch, stored location. The first that
        // fails sends its message and stops, and returning true in every case keeps Bukkit from
        // printing the usage text.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return true;
        }
        if (!sender.hasPermission("synonia.back")) {
            messages.send(sender, "general.no-permission");
            return true;
        }
        if (!plugin.getConfig().getBoolean("back.enabled", true)) {
            messages.send(sender, "back.disabled");
            return true;
        }
        SavedLocation target = back.last(player.getUniqueId());
        if (target == null) {
            messages.send(sender, "back.none");
            return true;
        }
        // No name is passed for a back teleport; the force flag comes from the first argument, so
        // force, zorla or -f in that position sets it.
        teleports.request(player, TeleportKind.BACK, null, target.toLocation(),
            messages.get(sender, "commands.back") + " " + messages.get(sender, "words.force"),
            Commands.force(args, 0), null);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return Commands.complete(args[0], List.of(messages.get(sender, "words.force")));
        }
        return List.of();
    }
}
