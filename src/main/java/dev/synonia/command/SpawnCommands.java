/*
 * Handles the spawn and setspawn commands: setspawn saves the player's position through
 * SpawnStore, as a per-world or server-wide spawn depending on spawn.per-world, and may also move
 * the world's own spawn point. The spawn command resolves a target location and passes it to
 * TeleportService.request. Spawn lookup falls back in layers: a saved per-world spawn, then the
 * saved server-wide spawn, then the first loaded world's spawn block, centred. Tab completion
 * offers the force word and, for holders of synonia.spawn.world, world names.
 */
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.lang.MessageService;
import dev.synonia.model.SavedLocation;
import dev.synonia.storage.SpawnStore;
import dev.synonia.teleport.TeleportKind;
import dev.synonia.teleport.TeleportService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SpawnCommands implements CommandExecutor, TabCompleter {

    private final SynoNia plugin;
    private final MessageService messages;
    private final SpawnStore spawns;
    private final TeleportService teleports;

    public SpawnCommands(SynoNia plugin, MessageService messages, SpawnStore spawns,
                         TeleportService teleports) {
        this.plugin = plugin;
        this.messages = messages;
        this.spawns = spawns;
        this.teleports = teleports;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players can be teleported or have a position to save, so every other sender gets
        // the player-only message before any routing.
        if (!(sender instanceof Player player)) {
            messages.send(sender, "general.player-only");
            return true;
        }
        // setspawn is routed before the synonia.spawn check, so only its own synonia.setspawn
        // check inside setSpawn gates it.
        if (command.getName().equals("setspawn")) {
            setSpawn(player);
            return true;
        }
        if (!sender.hasPermission("synonia.spawn")) {
            messages.send(sender, "general.no-permission");
            return true;
        }
        // The first argument is read as a world name only when Commands.force does not accept it
        // and the sender has synonia.spawn.world; otherwise the request goes to the current
        // world's spawn.
        if (args.length > 0 && !Commands.force(args, 0) && sender.hasPermission("synonia.spawn.world")) {
            spawnInWorld(player, args);
            return true;
        }
        // Resolution follows the player's current world, so with per-world spawns a player stands
        // a chance of going to that world's own saved spawn rather than the server-wide one.
        Location spawn = spawnLocation(player.getWorld());
        if (spawn == null) {
            messages.send(sender, "spawn.not-set");
            return true;
        }
        teleports.request(player, TeleportKind.SPAWN, null, spawn,
                messages.get(sender, "commands.spawn") + " " + messages.get(sender, "words.force"),
                Commands.force(args, 0));
        return true;
    }

    private void spawnInWorld(Player player, String[] args) {
        // getWorld returns null for an unknown name, and the not-found message then echoes the
        // typed name.
        World world = plugin.getServer().getWorld(args[0]);
        if (world == null) {
            messages.send(player, "spawn.world-not-found", Map.of("{world}", args[0]));
            return;
        }
        // worldSpawnLocation cannot return null, because its last fallback is the world's spawn
        // point; the force check here reads the second argument, as in "/spawn <world> <force
        // word>".
        Location spawn = worldSpawnLocation(world);
        teleports.request(player, TeleportKind.SPAWN, null, spawn,
                messages.get(player, "commands.spawn") + " " + world.getName()
                        + " " + messages.get(player, "words.force"),
                Commands.force(args, 1));
    }

    private void setSpawn(Player player) {
        if (!player.hasPermission("synonia.setspawn")) {
            messages.send(player, "general.no-permission");
            return;
        }
        Location location = player.getLocation();
        try {
            // Building and saving happen inside one try, so an IOException skips the world spawn
            // update and the confirmation and reports homes.save-failed instead.
            SavedLocation saved = SavedLocation.of(location);
            if (perWorld()) {
                spawns.setWorld(saved);
                // While no server-wide spawn is set, this point becomes it too.
                if (spawns.spawn() == null) {
                    spawns.set(saved);
                }
            } else {
                spawns.set(saved);
            }
        } catch (IOException failure) {
            plugin.getLogger().warning("Could not save spawn: " + failure.getMessage());
            messages.send(player, "homes.save-failed");
            return;
        }
        // The Bukkit world spawn is moved when spawn.set-world-spawn is true, the default; a
        // RuntimeException from that call is swallowed so the confirmation still goes out.
        if (plugin.getConfig().getBoolean("spawn.set-world-spawn", true)) {
            try {
                location.getWorld().setSpawnLocation(location);
            } catch (RuntimeException ignored) {
            }
        }
        messages.send(player, "spawn.set", Map.of(
                "{world}", location.getWorld().getName(),
                "{x}", String.valueOf(location.getBlockX()),
                "{y}", String.valueOf(location.getBlockY()),
                "{z}", String.valueOf(location.getBlockZ())));
    }

    private boolean perWorld() {
        return plugin.getConfig().getBoolean("spawn.per-world", false);
    }

    /**
     * Returns the saved server-wide point if it resolves, else the first loaded world's centred
     * spawn when spawn.use-world-spawn allows it (default true), else null.
     */
    public Location spawnLocation() {
        SavedLocation saved = spawns.spawn();
        if (saved != null) {
            // toLocation may return null, in which case the saved spawn is ignored and the
            // world-spawn fallback applies.
            Location location = saved.toLocation();
            if (location != null) {
                return location;
            }
        }
        if (!plugin.getConfig().getBoolean("spawn.use-world-spawn", true)) {
            return null;
        }
        List<World> worlds = plugin.getServer().getWorlds();
        if (worlds.isEmpty()) {
            return null;
        }
        return centred(worlds.get(0).getSpawnLocation());
    }

    // The spawn a player of a given world should use: their world's own spawn
    // when per-world spawns are enabled, otherwise the server-wide one.
    public Location spawnLocation(World world) {
        // A null world skips the per-world lookup and goes straight to the server-wide spawn.
        if (perWorld() && world != null) {
            SavedLocation saved = spawns.worldSpawn(world.getName());
            Location location = saved == null ? null : saved.toLocation();
            if (location != null) {
                return location;
            }
        }
        return spawnLocation();
    }

    // Where a player respawning in a world should land.
    public Location respawnLocation(World world) {
        return spawnLocation(world);
    }

    Location worldSpawnLocation(World world) {
        // The named world's own saved spawn, else the server-wide spawn if it lies
        // in that world, else the world's spawn point.
        SavedLocation saved = perWorld() ? spawns.worldSpawn(world.getName()) : null;
        // The server-wide spawn is reused only when its world name matches case-insensitively, so
        // a spawn saved in "World" also serves a request for "world".
        if (saved == null && spawns.spawn() != null
                && spawns.spawn().world().equalsIgnoreCase(world.getName())) {
            saved = spawns.spawn();
        }
        Location location = saved == null ? null : saved.toLocation();
        return location != null ? location : centred(world.getSpawnLocation());
    }

    /**
     * Moves X and Z to the middle of the block and keeps Y at the block height, so block (10, 64,
     * -3) becomes (10.5, 64.0, -2.5); yaw and pitch are not carried over.
     */
    private static Location centred(Location spawn) {
        return new Location(spawn.getWorld(), spawn.getBlockX() + 0.5,
                spawn.getBlockY(), spawn.getBlockZ() + 0.5);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // This completer is also registered for setspawn, which takes no arguments, so only spawn
        // gets suggestions.
        if (!command.getName().equals("spawn")) {
            return List.of();
        }
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of(messages.get(sender, "words.force")));
            if (sender.hasPermission("synonia.spawn.world")) {
                for (World world : plugin.getServer().getWorlds()) {
                    options.add(world.getName());
                }
            }
            return Commands.complete(args[0], options);
        }
        // The second position completes only the force word, matching spawnInWorld reading args[1]
        // after a world name.
        if (args.length == 2 && sender.hasPermission("synonia.spawn.world")) {
            return Commands.complete(args[1], List.of(messages.get(sender, "words.force")));
        }
        return List.of();
    }
}
