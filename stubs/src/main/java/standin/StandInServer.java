// Stand-in server (not Paper): loads the plug-in jars in ./plugins and runs them with two flat worlds,
// offline-mode players and a console that plays the players' part. Usable from JUnit through start().
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

import standin.plugins.ClaimStandIn;
import standin.plugins.DynmapStandIn;
import standin.plugins.EssentialsStandIn;
import standin.plugins.PlaceholderApiStandIn;
import standin.plugins.VaultStandIn;

public class StandInServer implements Server, JavaPlugin.CommandLookup {

    /** The stand-in plug-ins that --with can enable before the jars. */
    public static final Map<String, Class<? extends JavaPlugin>> STAND_INS = Map.of(
            "Vault", VaultStandIn.class, "PlaceholderAPI", PlaceholderApiStandIn.class, "DyClaim", ClaimStandIn.class,
            "dynmap", DynmapStandIn.class, "Essentials", EssentialsStandIn.class);

    private final File folder;
    private final File pluginsFolder;
    /** Everyone who has joined, a line "UUID name" each, written on a first join and read at start. */
    private final File playersFile;
    private final Logger log = Logger.getAnonymousLogger();
    /** Every line the server printed: log lines and what players and the console received. */
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final StandInScheduler scheduler = new StandInScheduler(log);
    private final StandInPluginManager plugins = new StandInPluginManager(this, log);
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> known = new ConcurrentHashMap<>();
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Console console = new Console();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private volatile Thread mainThread;
    private volatile boolean running;
    private boolean echo = true;

    /** The server console: every permission, messages printed. */
    public final class Console implements CommandSender {
        public final List<String> received = Collections.synchronizedList(new ArrayList<>());

        @Override public String getName() { return "CONSOLE"; }
        /**
         * Always true, even for a permission declared with default false; on Paper the console
         * counts as an operator and is denied such a permission.
         */
        @Override public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(String message) {
            String plain = org.bukkit.ChatColor.stripColor(message);
            received.add(plain);
            out("[Console] " + plain);
        }
    }

    private StandInServer(File folder) {
        this.folder = folder;
        this.pluginsFolder = new File(folder, "plugins");
        this.playersFile = new File(folder, "players.txt");
        log.setUseParentHandlers(false);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                String text = "[" + record.getLevel() + "] " + (record.getLoggerName() == null ? "" : "[" + record.getLoggerName() + "] ")
                        + record.getMessage();
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    text += "\n" + trace;
                }
                out(text);
            }

            @Override public void flush() { }
            @Override public void close() { }
        };
        log.addHandler(handler);
        Logger shared = Logger.getLogger("Server");
        for (Handler old : shared.getHandlers()) shared.removeHandler(old);
        shared.setUseParentHandlers(false);
        shared.addHandler(handler);
        worlds.put("world", new World("world"));
        worlds.put("world_nether", new World("world_nether"));
    }

    /**
     * Starts a server in the folder: installs it as Bukkit's server, keeps bStats from sending, enables
     * the asked stand-ins, then the jars in plugins/ and, with fromClassPath, the plug-in whose plugin.yml
     * is on the class path (for tests). The calling thread becomes the main thread.
     */
    public static StandInServer start(File folder, List<String> with, boolean fromClassPath, boolean echo) throws IOException {
        StandInServer server = new StandInServer(folder);
        server.echo = echo;
        server.mainThread = Thread.currentThread();
        server.running = true;
        Bukkit.setServer(server);
        if (server.playersFile.isFile()) {
            for (String line : Files.readAllLines(server.playersFile.toPath(), StandardCharsets.UTF_8)) {
                String[] entry = line.split(" ", 2);
                if (entry.length < 2) continue;
                StandInPlayer player = new StandInPlayer(server, entry[1]);
                player.playedBefore = true;
                player.place(server.worlds.get("world").getSpawnLocation());
                server.known.put(UUID.fromString(entry[0]), player);
            }
        }
        File bStats = new File(server.pluginsFolder, "bStats/config.yml");
        if (!bStats.exists()) {
            bStats.getParentFile().mkdirs();
            Files.writeString(bStats.toPath(), "# bStats' own switch: nothing is sent from the stand-in server.\nenabled: false\n");
        }
        for (String name : with) {
            Class<? extends JavaPlugin> type = STAND_INS.get(name);
            if (type == null) throw new IllegalArgumentException("No stand-in plug-in named " + name + "; known: " + STAND_INS.keySet());
            try {
                server.plugins.enable(server.load(new PluginDescriptionFile(name, "stand-in", type.getName()),
                        StandInServer.class.getClassLoader()));
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException(failure);
            }
        }
        List<JavaPlugin> loaded = new ArrayList<>();
        File[] jars = server.pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile file = new JarFile(jar)) {
                    if (file.getEntry("plugin.yml") == null) continue;
                    PluginDescriptionFile description;
                    try (InputStream input = file.getInputStream(file.getEntry("plugin.yml"))) {
                        description = new PluginDescriptionFile(input);
                    }
                    loaded.add(server.load(description, server.new PluginClassLoader(jar)));
                } catch (Exception failure) {
                    server.log.log(Level.SEVERE, "Could not load " + jar.getName(), failure);
                }
            }
        }
        if (fromClassPath) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
                if (input == null) throw new IOException("no plugin.yml on the class path");
                loaded.add(server.load(new PluginDescriptionFile(input), loader));
            } catch (ReflectiveOperationException failure) {
                throw new IOException("could not load the plug-in on the class path", failure);
            }
        }
        // depend and softdepend: a plug-in is enabled once those it names that are present are enabled
        List<JavaPlugin> waiting = new ArrayList<>(loaded);
        while (!waiting.isEmpty()) {
            // A missing depend is ignored and the plug-in is still enabled, and when dependencies
            // form a loop the first waiting plug-in goes next. Paper refuses a plug-in whose hard
            // dependency is absent. loadbefore is not read here.
            JavaPlugin next = waiting.stream().filter(plugin -> waiting.stream().noneMatch(other ->
                    other != plugin && (plugin.getDescription().list("depend").contains(other.getName())
                            || plugin.getDescription().list("softdepend").contains(other.getName()))))
                    .findFirst().orElse(waiting.get(0));
            waiting.remove(next);
            server.plugins.enable(next);
        }
        server.log.info("Done: " + server.plugins.plugins.keySet() + " on worlds " + server.worlds.keySet());
        return server;
    }

    /** A jar's class loader: the server's classes, the jar's own, then those of the other loaded jars, as on Paper. */
    private final class PluginClassLoader extends URLClassLoader {
        PluginClassLoader(File jar) throws IOException {
            super(new URL[]{jar.toURI().toURL()}, StandInServer.class.getClassLoader());
            loaders.add(this);
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException notInThisJar) {
                for (PluginClassLoader other : loaders) {
                    if (other == this) continue;
                    try {
                        return other.own(name);
                    } catch (ClassNotFoundException notThere) {
                        // look in the next jar
                    }
                }
                throw notInThisJar;
            }
        }

        /** A class of this jar alone, defined once whichever loader asks. */
        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    private JavaPlugin load(PluginDescriptionFile description, ClassLoader loader) throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()), loader, pluginLogger(description.getName()));
        // A second plug-in with the same name replaces the first in this map, where Paper loads
        // only one of them.
        plugins.plugins.put(description.getName(), plugin);
        plugins.declare(description.section("permissions"));
        description.section("commands").forEach((name, details) -> {
            Map<String, Object> info = details == null ? Map.of() : details;
            List<String> aliases = info.get("aliases") instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                    : info.get("aliases") != null ? List.of(String.valueOf(info.get("aliases"))) : List.of();
            PluginCommand command = new PluginCommand(name, String.valueOf(info.getOrDefault("usage", "/" + name)),
                    info.get("permission") == null ? null : String.valueOf(info.get("permission")), plugin);
            String prefix = plugin.getName().toLowerCase(Locale.ROOT) + ":";
            for (String label : concat(name, aliases)) {
                commands.putIfAbsent(label.toLowerCase(Locale.ROOT), command);
                commands.put(prefix + label.toLowerCase(Locale.ROOT), command);
            }
        });
        return plugin;
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> all = new ArrayList<>(List.of(first));
        all.addAll(rest);
        return all;
    }

    private Logger pluginLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LogRecord named = new LogRecord(record.getLevel(), record.getMessage());
                named.setLoggerName(name);
                named.setThrown(record.getThrown());
                named.setParameters(record.getParameters());
                log.log(named);
            }

            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    void out(String line) {
        output.add(line);
        if (echo) System.out.println(line);
    }

    StandInPluginManager plugins() { return plugins; }

    @Override
    public PluginCommand command(Plugin plugin, String name) {
        return commands.get(plugin.getName().toLowerCase(Locale.ROOT) + ":" + name.toLowerCase(Locale.ROOT));
    }

    // ---- Server --------------------------------------------------------------------------------

    @Override public String getName() { return "StandIn"; }
    @Override public String getVersion() { return "stand-in (Paper API subset)"; }
    @Override public boolean getOnlineMode() { return false; }
    @Override public StandInPluginManager getPluginManager() { return plugins; }
    @Override public ServicesManager getServicesManager() { return plugins; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    @Override public List<World> getWorlds() { return List.copyOf(worlds.values()); }
    @Override public World getWorld(String name) { return name == null ? null : worlds.get(name); }

    @Override
    public World getWorld(UUID id) {
        return worlds.values().stream().filter(world -> world.getUID().equals(id)).findFirst().orElse(null);
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot sorted by case-sensitive name, whereas Paper returns a live
        // unmodifiable view of its player list.
        return known.values().stream().filter(StandInPlayer::isOnline).sorted((a, b) -> a.getName().compareTo(b.getName())).toList();
    }

    @Override
    public Player getPlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null && player.isOnline() ? player : null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return getOnlinePlayers().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandInPlayer player = known.get(id);
        return player != null ? player : new Unknown(id);
    }

    /** Someone who never joined: no name, never played. */
    private record Unknown(UUID getUniqueId) implements OfflinePlayer {
        @Override public String getName() { return null; }
        @Override public boolean hasPlayedBefore() { return false; }
        @Override public boolean isOnline() { return false; }
        @Override public Player getPlayer() { return null; }
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        return known.values().stream().filter(player -> player.hasPlayedBefore()).toArray(OfflinePlayer[]::new);
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        log.info(sender.getName() + " issued server command: /" + line);
        PluginCommand command = commands.get(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage("Cannot execute command '" + label + "' in plugin " + command.getPlugin().getName() + " - plugin is disabled.");
            return true;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command.");
            return true;
        }
        try {
            if (command.getExecutor() != null && command.getExecutor().onCommand(sender, command, label, args)) return true;
            for (String usage : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(usage);
        } catch (Throwable failure) {
            log.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + command.getPlugin().getName(), failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    // ---- what the console and tests do -------------------------------------------------------

    public Console console() { return console; }

    public StandInPlayer player(String name) {
        return known.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No player named " + name + " has joined"));
    }

    public StandInPlayer join(String name, boolean op) {
        StandInPlayer player = known.computeIfAbsent(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)),
                id -> new StandInPlayer(this, name));
        if (player.isOnline()) return player;
        player.op |= op;
        if (!player.hasPlayedBefore()) {
            player.place(worlds.get("world").getSpawnLocation());
            try {
                Files.writeString(playersFile.toPath(), player.getUniqueId() + " " + name + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException failure) {
                log.log(Level.WARNING, "Could not remember " + name + " in " + playersFile, failure);
            }
        }
        player.online = true;
        log.info(name + " joined the game" + (player.op ? " (op)" : ""));
        // Only PlayerJoinEvent is fired; Paper fires login events before it, and those can refuse
        // the player.
        plugins.callEvent(new PlayerJoinEvent(player));
        player.playedBefore = true;
        return player;
    }

    public void quit(String name) {
        StandInPlayer player = player(name);
        if (!player.isOnline()) return;
        plugins.callEvent(new PlayerQuitEvent(player));
        player.online = false;
        log.info(name + " left the game");
    }

    /** Runs a command line as a player or the console, as typed in chat (with or without the slash). */
    public void run(CommandSender sender, String line) {
        dispatchCommand(sender, line);
    }

    /** What the tab key offers for the line typed so far. */
    public List<String> tab(CommandSender sender, String typed) {
        String line = typed.startsWith("/") ? typed.substring(1) : typed;
        String[] parts = line.split(" ", -1);
        if (parts.length == 1)
            return commands.keySet().stream().filter(label -> label.startsWith(parts[0].toLowerCase(Locale.ROOT))).sorted().toList();
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getTabCompleter() == null || !command.getPlugin().isEnabled()
                || command.getPermission() != null && !sender.hasPermission(command.getPermission())) return List.of();
        List<String> offered = command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        // A null answer gives an empty list, where Bukkit falls back to the names of online
        // players.
        return offered == null ? List.of() : offered;
    }

    /** Walks a player to a place; a listener may cancel the move. */
    public void move(String name, String world, double x, double y, double z) {
        StandInPlayer player = player(name);
        World target = getWorld(world);
        if (target == null) throw new IllegalArgumentException("No world named " + world);
        PlayerMoveEvent event = new PlayerMoveEvent(player, player.getLocation(), new Location(target, x, y, z));
        plugins.callEvent(event);
        if (!event.isCancelled()) player.place(event.getTo());
        out("[" + name + "] (at " + player.getLocation() + ")");
    }

    public void damage(String name, double amount) {
        StandInPlayer player = player(name);
        // The amount is only printed and no health is kept, so damage never kills; on Paper the
        // event carries the amount.
        EntityDamageEvent event = new EntityDamageEvent(player);
        plugins.callEvent(event);
        out("[" + name + "] (" + (event.isCancelled() ? "damage cancelled" : "took " + amount + " damage") + ")");
    }

    public void kill(String name) {
        StandInPlayer player = player(name);
        player.dead = true;
        plugins.callEvent(new PlayerDeathEvent(player));
        out("[" + name + "] (died at " + player.getLocation() + ")");
    }

    /** Respawns a dead player at the world spawn, or as if at their bed there. */
    public void respawn(String name, boolean bed) {
        StandInPlayer player = player(name);
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, worlds.get("world").getSpawnLocation(), bed, false);
        plugins.callEvent(event);
        player.dead = false;
        player.place(event.getRespawnLocation());
        out("[" + name + "] (respawned at " + player.getLocation() + ")");
    }

    /** Advances the main thread by some ticks, waiting for async work between them. */
    public void ticks(long count) {
        for (long i = 0; i < count; i++) {
            scheduler.awaitAsync();
            scheduler.tick();
        }
        scheduler.awaitAsync();
    }

    public void stop() {
        if (!running) return;
        running = false;
        plugins.disableAll();
        scheduler.shutdown();
        log.info("Stopped");
    }

    // ---- the console -----------------------------------------------------------------------------

    private static final String HELP = """
            Console lines (NAME is a player, WORLD is world or world_nether):
              join NAME [op]             quit NAME                   op NAME | deop NAME
              perm NAME NODE [true|false]   (grant, or deny with false)
              as NAME /command args      run a command as the player (clickable parts show their command)
              /command args              run a command as the console (also: console command args)
              tab NAME /command partial  what tab completion offers the player
              move NAME WORLD X Y Z      damage NAME [AMOUNT]    kill NAME    respawn NAME [bed]
              locale NAME LOCALE         set the client locale, e.g. tr_tr
              block WORLD X Y Z MATERIAL (e.g. LAVA, AIR, STONE)
              wait SECONDS               balance NAME [AMOUNT]  (needs --with Vault)
              papi NAME TEXT             resolve placeholders (needs --with PlaceholderAPI)
              claim OWNER WORLD X1 Z1 X2 Z2 [PLAYER=right,right ...]   (needs --with DyClaim)
              markers                    list the web map's markers (needs --with dynmap)
              stop""";

    /** One console line; the stdin loop and tests both use it. */
    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) return;
        try {
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "help" -> out(HELP);
                case "join" -> join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
                case "quit" -> quit(words[1]);
                case "op", "deop" -> player(words[1]).op = words[0].equalsIgnoreCase("op");
                case "perm" -> {
                    StandInPlayer player = player(words[1]);
                    synchronized (player.grants) {
                        player.grants.put(words[2].toLowerCase(Locale.ROOT), words.length < 4 || Boolean.parseBoolean(words[3]));
                    }
                }
                case "as" -> run(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "console" -> run(console, line.trim().split("\\s+", 2)[1]);
                case "tab" -> out("[" + words[1] + "] tab: " + tab(player(words[1]), line.stripLeading().split("\\s+", 3)[2]));
                case "move" -> move(words[1], words[2], Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]));
                case "damage" -> damage(words[1], words.length > 2 ? Double.parseDouble(words[2]) : 1.0);
                case "kill" -> kill(words[1]);
                case "respawn" -> respawn(words[1], words.length > 2 && words[2].equalsIgnoreCase("bed"));
                case "locale" -> player(words[1]).locale = words[2].toLowerCase(Locale.ROOT);
                case "block" -> getWorld(words[1]).setType(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                        Integer.parseInt(words[4]), Material.valueOf(words[5].toUpperCase(Locale.ROOT)));
                case "wait" -> ticks(Math.round(Double.parseDouble(words[1]) * 20));
                case "balance" -> {
                    VaultStandIn vault = (VaultStandIn) plugins.getPlugin("Vault");
                    if (vault == null) throw new IllegalStateException("start with --with Vault");
                    if (words.length > 2) vault.setBalance(player(words[1]), Double.parseDouble(words[2]));
                    out("[" + words[1] + "] balance: " + vault.format(vault.getBalance(player(words[1]))));
                }
                case "papi" -> out("[" + words[1] + "] " + PlaceholderApiStandIn.setPlaceholders(player(words[1]),
                        line.trim().split("\\s+", 3)[2]));
                case "claim" -> {
                    ClaimStandIn claims = ClaimStandIn.running();
                    if (claims == null) throw new IllegalStateException("start with --with DyClaim");
                    Map<UUID, Set<String>> rights = new LinkedHashMap<>();
                    for (int i = 7; i < words.length; i++) {
                        String[] grant = words[i].split("=", 2);
                        rights.put(player(grant[0]).getUniqueId(), Set.of(grant[1].split(",")));
                    }
                    out("[DyClaim] " + claims.define(player(words[1]).getUniqueId(), words[2], Integer.parseInt(words[3]),
                            Integer.parseInt(words[4]), Integer.parseInt(words[5]), Integer.parseInt(words[6]), rights));
                }
                case "markers" -> {
                    DynmapStandIn map = (DynmapStandIn) plugins.getPlugin("dynmap");
                    if (map == null) throw new IllegalStateException("start with --with dynmap");
                    for (String marker : map.listing()) out("[dynmap] " + marker);
                }
                case "stop" -> stop();
                default -> {
                    if (line.trim().startsWith("/")) run(console, line.trim());
                    else out("Unknown console line; type help");
                }
            }
        } catch (RuntimeException failure) {
            out("Console line failed: " + failure);
        }
    }

    /**
     * java standin.StandInServer [--with Vault,PlaceholderAPI,DyClaim,dynmap,Essentials]: runs in the current
     * folder, reading console lines from standard input; the end of the input stops the server.
     */
    public static void main(String[] arguments) throws Exception {
        List<String> with = new ArrayList<>();
        for (int i = 0; i < arguments.length; i++)
            if (arguments[i].equals("--with") && i + 1 < arguments.length)
                for (String name : arguments[++i].split(",")) if (!name.isBlank()) with.add(name.trim());
        StandInServer server = start(new File("."), with, false, true);
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = input.readLine()) != null) {
                    if (line.trim().toLowerCase(Locale.ROOT).startsWith("wait ")) {
                        Thread.sleep(Math.round(Double.parseDouble(line.trim().substring(5).trim()) * 1000));
                        continue;
                    }
                    server.lines.add(line);
                }
            } catch (Exception ignored) {
                // the input closed
            }
            server.lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        server.out("Type help for the console lines.");
        while (server.running) {
            long started = System.nanoTime();
            String line;
            while ((line = server.lines.poll()) != null) server.console(line);
            server.scheduler.tick();
            long left = 50 - (System.nanoTime() - started) / 1_000_000;
            if (left > 0) Thread.sleep(left);
        }
        System.exit(0);
    }
}
