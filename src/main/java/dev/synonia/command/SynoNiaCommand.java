/*
 * Runs the plugin's main command, routing the first argument, matched against English and Turkish
 * aliases, to help, language, reload or import; with no argument it shows help. Import reads data
 * through EssentialsImporter or HuskHomesImporter on an async task. It merges the data into
 * HomeStore, WarpStore, SpawnStore and PublicHomeIndex without overwriting existing entries, then
 * refreshes plugin.maps(). Counts are reported back on the global scheduler. The importing flag
 * allows only one import at a time across all senders, and tab completion suggests subcommand
 * words in the sender's language.
 */
package dev.synonia.command;

import dev.synonia.SynoNia;
import dev.synonia.importer.EssentialsImporter;
import dev.synonia.importer.HuskHomesImporter;
import dev.synonia.lang.Language;
import dev.synonia.lang.MessageService;
import dev.synonia.model.Home;
import dev.synonia.model.Warp;
import dev.synonia.storage.HomeStore;
import dev.synonia.storage.PlayerDataStore;
import dev.synonia.storage.PublicHomeIndex;
import dev.synonia.storage.SpawnStore;
import dev.synonia.storage.WarpStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class SynoNiaCommand implements CommandExecutor, TabCompleter {

    private final SynoNia plugin;
    private final MessageService messages;
    private final PlayerDataStore players;
    private final HomeStore homes;
    private final WarpStore warps;
    private final SpawnStore spawns;
    private final PublicHomeIndex publicHomes;
    /**
     * Set by compareAndSet before the async task starts and cleared in its finally block, so a
     * second request during a running import is refused instead of merging the same data
     * concurrently.
     */
    private final AtomicBoolean importing = new AtomicBoolean();

    public SynoNiaCommand(SynoNia plugin, MessageService messages, PlayerDataStore players,
                          HomeStore homes, WarpStore warps, SpawnStore spawns, PublicHomeIndex publicHomes) {
        this.plugin = plugin;
        this.messages = messages;
        this.players = players;
        this.homes = homes;
        this.warps = warps;
        this.spawns = spawns;
        this.publicHomes = publicHomes;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Both "yardım" and "yardim" are accepted, so a keyboard without the dotless i still
        // reaches help.
        if (args.length == 0 || Commands.matches(args[0], "help", "yardım", "yardim")) {
            help(sender);
        } else if (Commands.matches(args[0], "language", "lang", "dil")) {
            language(sender, args);
        } else if (Commands.matches(args[0], "reload", "yenile")) {
            reload(sender);
        } else if (Commands.matches(args[0], "import", "aktar")) {
            importData(sender, args);
        } else {
            messages.send(sender, "general.unknown-command");
        }
        return true;
    }

    private void help(CommandSender sender) {
        for (String line : messages.getList(sender, "help.player")) {
            sender.sendMessage(line);
        }
        // Admin help lines go to anyone holding at least one of the setwarp, setspawn or admin
        // permissions.
        if (sender.hasPermission("synonia.setwarp")
                || sender.hasPermission("synonia.setspawn")
                || sender.hasPermission("synonia.admin")) {
            for (String line : messages.getList(sender, "help.admin")) {
                sender.sendMessage(line);
            }
        }
    }

    /**
     * A player picks their own language. Other senders with the admin
     * permission change the plugin's default language instead.
     */
    private void language(CommandSender sender, String[] args) {
        // admin is consulted only for non-player senders; a player changes their own language
        // without any permission.
        boolean admin = sender.hasPermission("synonia.admin");
        if (args.length < 2) {
            messages.send(sender, "general.invalid-language");
            return;
        }
        // "oto" and "otomatik" map to "auto"; any other code is lowercased with Locale.ROOT, so
        // "TR" becomes "tr" whatever the server locale, and must then appear in Language.codes().
        String code = Commands.matches(args[1], "oto", "otomatik")
                ? "auto" : args[1].toLowerCase(java.util.Locale.ROOT);
        if (!code.equals("auto") && !Language.codes().contains(code)) {
            messages.send(sender, "general.invalid-language");
            return;
        }
        if (sender instanceof Player player) {
            // Stored under the player's UUID; the confirmation names the language through the key
            // value.language-<code> in the sender's messages.
            players.setLanguage(player.getUniqueId(), code);
            messages.send(sender, "general.language-changed",
                    Map.of("{language}", messages.get(sender, "value.language-" + code)));
        } else if (!admin) {
            messages.send(sender, "general.no-permission");
        } else if (plugin.applyConfigChanges(Map.of("language.default", code))) {
            messages.send(sender, "general.server-language-changed",
                    Map.of("{language}", messages.get(sender, "value.language-" + code)));
        } else {
            messages.send(sender, "general.reload-failed");
        }
    }

    private void reload(CommandSender sender) {
        if (!sender.hasPermission("synonia.admin")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        messages.send(sender, plugin.tryReloadPlugin()
                ? "general.reload" : "general.reload-failed");
    }

    private void importData(CommandSender sender, String[] args) {
        if (!sender.hasPermission("synonia.admin")) {
            messages.send(sender, "general.no-permission");
            return;
        }
        // husk is computed first so the usage check accepts either importer's aliases; a missing
        // second argument or any other word prints the usage.
        boolean husk = args.length >= 2 && Commands.matches(args[1], "huskhomes", "husk");
        if (args.length < 2 || !(husk
                || Commands.matches(args[1], "essentials", "essentialsx"))) {
            messages.send(sender, "import.usage");
            return;
        }
        // Both importers look for source data under the server's plugins folder, the parent of
        // this plugin's data folder; HuskHomesImporter also gets a tmp directory inside the data
        // folder.
        java.io.File plugins = plugin.getDataFolder().getParentFile();
        EssentialsImporter essentials = new EssentialsImporter(plugins, plugin.getLogger());
        HuskHomesImporter huskHomes = new HuskHomesImporter(plugins,
                new java.io.File(plugin.getDataFolder(), "tmp"), plugin.getLogger());
        // Presence and database type are checked on the command thread before the import flag is
        // claimed, so these early refusals never block a later import.
        if (husk ? !huskHomes.present() : !essentials.present()) {
            messages.send(sender,
                    husk ? "import.husk-not-found" : "import.not-found");
            return;
        }
        if (husk && !huskHomes.databaseType().equals("SQLITE")) {
            // Only the SQLite backend can be read.
            messages.send(sender, "import.husk-database",
                    Map.of("{type}", huskHomes.databaseType()));
            return;
        }
        if (!importing.compareAndSet(false, true)) {
            messages.send(sender, "import.running");
            return;
        }
        messages.send(sender, "import.started");
        plugin.scheduler().runAsync(() -> {
            try {
                Map<UUID, String> names = Map.of();
                EssentialsImporter.Result read;
                // HuskHomes results are copied into an EssentialsImporter.Result so apply handles
                // both sources alike; only homes, warps, skipped and the UUID-to-name map are
                // copied, and Essentials runs with an empty name map.
                if (husk) {
                    HuskHomesImporter.Result husked = huskHomes.read();
                    read = new EssentialsImporter.Result();
                    read.homes.addAll(husked.homes);
                    read.warps.addAll(husked.warps);
                    read.skipped = husked.skipped;
                    names = husked.names;
                } else {
                    read = essentials.read();
                }
                int[] counts = apply(read, names);
                plugin.maps().refresh();
                // Results go back through runGlobal rather than being sent from the async thread.
                plugin.scheduler().runGlobal(() -> {
                    Map<String, String> values = new HashMap<>();
                    values.put("{homes}", String.valueOf(counts[0]));
                    values.put("{warps}", String.valueOf(counts[1]));
                    values.put("{spawn}", messages.get(sender,
                            counts[2] == 1 ? "value.yes" : "value.no"));
                    values.put("{kept}", String.valueOf(counts[3]));
                    // The skipped total adds the importer's skipped and unreadable entries to
                    // writes that failed in apply (counts[4]); entries that already existed are
                    // reported separately as {kept}.
                    values.put("{skipped}", String.valueOf(
                            read.skipped + read.unreadable + counts[4]));
                    messages.send(sender, "import.done", values);
                });
            } catch (Exception failure) {
                plugin.getLogger().warning((husk ? "HuskHomes" : "Essentials")
                        + " import failed: " + failure);
                plugin.scheduler().runGlobal(() -> messages.send(sender, "import.failed"));
            } finally {
                importing.set(false);
            }
        });
    }

    // Never overwrite: an existing SynoNia home, warp or the spawn wins.
    private int[] apply(EssentialsImporter.Result read, Map<UUID, String> names) {
        int addedHomes = 0;
        int addedWarps = 0;
        int addedSpawn = 0;
        int kept = 0;
        int failed = 0;
        // touched records every imported owner, including those whose homes were kept, so their
        // home data can be unloaded after the loops; an owner appears once per home.
        List<UUID> touched = new ArrayList<>();
        for (Home home : read.homes) {
            touched.add(home.owner());
            // An existing home with the same owner and name counts as kept and is left as it is.
            if (homes.home(home.owner(), home.name()).isPresent()) {
                kept++;
                continue;
            }
            try {
                homes.put(home);
                addedHomes++;
                // Public homes are also indexed under an owner name taken from the importer's map,
                // else from the server's offline player record, else from the first 8 characters
                // of the UUID, so an owner 1234abcd-… shows as 1234abcd.
                if (home.publicHome()) {
                    String owner = names.get(home.owner());
                    if (owner == null) {
                        owner = plugin.getServer().getOfflinePlayer(home.owner()).getName();
                    }
                    if (owner == null) {
                        owner = home.owner().toString().substring(0, 8);
                    }
                    publicHomes.update(home, owner, true);
                }
            } catch (IOException failure) {
                // A write failure counts as failed, and the loop continues with the next home.
                failed++;
            }
        }
        for (Warp warp : read.warps) {
            if (warps.warp(warp.name()).isPresent()) {
                kept++;
                continue;
            }
            try {
                warps.put(warp);
                addedWarps++;
            } catch (IOException failure) {
                failed++;
            }
        }
        // The imported spawn is applied only when no server-wide spawn is saved; counts[2] becomes
        // 1 only when that write succeeds.
        if (read.spawn != null && spawns.spawn() == null) {
            try {
                spawns.set(read.spawn);
                addedSpawn = 1;
            } catch (IOException failure) {
                failed++;
            }
        }
        // Unload the home data of imported players who are not online.
        for (UUID owner : touched) {
            if (plugin.getServer().getPlayer(owner) == null) {
                homes.unload(owner);
            }
        }
        // Index order matters to importData: 0 homes, 1 warps, 2 spawn flag, 3 kept, 4 failed.
        return new int[] { addedHomes, addedWarps, addedSpawn, kept, failed };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions follow the sender's language, but onCommand accepts both languages' aliases
        // whatever is suggested.
        boolean turkish = messages.language(sender) == Language.TR;
        if (args.length == 1) {
            List<String> options = new ArrayList<>(List.of(
                    turkish ? "yardım" : "help",
                    turkish ? "dil" : "language"));
            if (sender.hasPermission("synonia.admin")) {
                options.add(turkish ? "yenile" : "reload");
                options.add(turkish ? "aktar" : "import");
            }
            return Commands.complete(args[0], options);
        }
        // Language codes are offered to every sender, because language() lets players choose
        // without a permission.
        if (args.length == 2 && Commands.matches(args[0], "language", "lang", "dil")) {
            List<String> codes = new ArrayList<>();
            codes.add(turkish ? "oto" : "auto");
            codes.addAll(Language.codes());
            return Commands.complete(args[1], codes);
        }
        if (args.length == 2 && Commands.matches(args[0], "import", "aktar")
                && sender.hasPermission("synonia.admin")) {
            return Commands.complete(args[1], List.of("essentials", "huskhomes"));
        }
        return List.of();
    }
}
