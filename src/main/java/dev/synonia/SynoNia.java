/*
 * Plugin entry point that validates config.yml and the message files, then builds stores, services
 * and command handlers into one object graph that the accessors and the static instance expose.
 * Reloads and in-game setting changes validate first, either the file on disk or a staged copy, so
 * a rejected file leaves running settings in place. Message files are merged with bundled
 * defaults, and values still equal to an older stock text are upgraded. onDisable stops tasks,
 * flushes the stores with pending writes and cancels the scheduler last.
 */
package dev.synonia;

import dev.synonia.claim.ClaimAccess;
import dev.synonia.command.BackCommand;
import dev.synonia.command.SynoNiaCommand;
import dev.synonia.command.HomeCommands;
import dev.synonia.command.SpawnCommands;
import dev.synonia.command.TpaCommands;
import dev.synonia.command.WarpCommands;
import dev.synonia.economy.EconomyService;
import dev.synonia.lang.Language;
import dev.synonia.lang.MessageService;
import dev.synonia.listener.PlayerListener;
import dev.synonia.map.MapService;
import dev.synonia.model.Home;
import dev.synonia.rank.RankRules;
import dev.synonia.scheduler.Scheduler;
import dev.synonia.storage.HomeStore;
import dev.synonia.storage.PlayerDataStore;
import dev.synonia.storage.PublicHomeIndex;
import dev.synonia.storage.SharedHomeIndex;
import dev.synonia.storage.SpawnStore;
import dev.synonia.storage.WarpStore;
import dev.synonia.storage.YamlFiles;
import dev.synonia.teleport.BackService;
import dev.synonia.teleport.TeleportService;
import dev.synonia.teleport.TpaService;
import dev.synonia.update.ModrinthUpdateChecker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bstats.bukkit.Metrics;
import org.bstats.charts.SimplePie;
import org.bukkit.Location;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class SynoNia extends JavaPlugin {
    /**
     * bStats plugin id passed to Metrics in startMetrics.
     */
    static final int BSTATS_ID = 34_939;
    private static SynoNia instance;

    /**
     * Each version names a bundled stock message file under legacy/; ensureMessageDefaults
     * compares against them in this order.
     */
    static final List<String> LEGACY_VERSIONS =
            List.of("1.0.0-BETA", "1.0.0", "1.1.0");

    private Scheduler scheduler;
    private PlayerDataStore playerData;
    private HomeStore homes;
    private WarpStore warps;
    private SpawnStore spawns;
    private PublicHomeIndex publicHomes;
    private SharedHomeIndex sharedHomes;
    private PlayerListener playerListener;
    private BackService back;
    private MapService maps;
    private MessageService messages;
    private RankRules ranks;
    private EconomyService economy;
    private ClaimAccess claims;
    private TeleportService teleports;
    private TpaService tpa;
    private SpawnCommands spawnCommands;
    private ModrinthUpdateChecker updateChecker;
    /**
     * Typed as Object and only handled by PlaceholderHook; null means no registration is active.
     */
    private Object placeholders;
    private Metrics metrics;

    @Override
    public void onEnable() {
        instance = this;
        // Writing the default config first means a first start has a config.yml for validateFiles
        // to load instead of failing on a missing file.
        saveDefaultConfig();
        if (!validateFiles()) {
            // Disabling runs onDisable while most fields are still null, which is why every step
            // there is null-checked.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // copyDefaults plus saveConfig writes any keys missing from the server's file using the
        // bundled defaults, keeping existing values.
        getConfig().options().copyDefaults(true);
        saveConfig();
        for (Language language : Language.values()) ensureMessageDefaults(language.fileName());

        scheduler = new Scheduler(this);
        // Adapter handing store writes to the scheduler's async runner; the same executor is
        // shared by the player data store and both indexes.
        java.util.concurrent.Executor io = task -> scheduler.runAsync(task);
        playerData = new PlayerDataStore(getDataFolder(), getLogger(), io);
        homes = new HomeStore(getDataFolder(), getLogger());
        warps = new WarpStore(getDataFolder(), getLogger());
        spawns = new SpawnStore(getDataFolder(), getLogger());
        publicHomes = new PublicHomeIndex(getDataFolder(), getLogger(), io);
        sharedHomes = new SharedHomeIndex(getDataFolder(), getLogger(), io);
        back = new BackService(this::getConfig);
        messages = new MessageService(this, playerData);
        ranks = new RankRules(this::getConfig);
        economy = new EconomyService(this);
        // The economy service is also an event listener and must be registered to receive events.
        getServer().getPluginManager().registerEvents(economy, this);
        claims = new ClaimAccess(this);
        teleports = new TeleportService(this, messages, economy, claims, scheduler, ranks);
        spawnCommands = new SpawnCommands(this, messages, spawns, teleports);

        HomeCommands homeCommands = new HomeCommands(this, messages, homes, teleports, claims, economy,
                ranks, publicHomes, sharedHomes);
        WarpCommands warpCommands = new WarpCommands(this, messages, warps, teleports);
        // Names absent from the plugin descriptor make getCommand return null and are silently
        // skipped by register.
        register(homeCommands, "home", "homes", "sethome", "delhome",
                "publichome", "phome", "phomes", "renamehome", "homedesc",
                "homeinvite", "homeuninvite");
        register(new BackCommand(this, messages, back, teleports), "back");
        register(warpCommands, "warp", "warps", "setwarp", "delwarp");
        register(spawnCommands, "spawn", "setspawn");
        tpa = new TpaService();
        TpaCommands tpaCommands = new TpaCommands(this, messages, teleports, tpa, playerData);
        register(tpaCommands, "tpa", "tpahere", "tpaall", "tpaccept", "tpdeny",
                "tpacancel", "tpatoggle");
        // TpaCommands doubles as an event listener besides handling commands.
        getServer().getPluginManager().registerEvents(tpaCommands, this);
        register(new SynoNiaCommand(this, messages, playerData, homes, warps, spawns, publicHomes),
                "synonia");

        playerListener = new PlayerListener(this, teleports, homes, spawnCommands, back);
        getServer().getPluginManager().registerEvents(playerListener, this);

        startPlaceholders();
        startMetrics();
        maps = new MapService(this);
        scheduler.runGlobal(maps::start);
        // When either index failed to load from disk it is rebuilt from home data; the flags make
        // sure only the failed one is replaced.
        if (!publicHomes.loaded() || !sharedHomes.loaded())
            rebuildIndexes(!publicHomes.loaded(), !sharedHomes.loaded());
        updateChecker = new ModrinthUpdateChecker(this, messages);
        updateChecker.start();
        getLogger().info("SynoNia " + getDescription().getVersion() + " enabled" + (Scheduler.FOLIA ? " (Folia)." : "."));
    }

    @Override
    public void onDisable() {
        // Teleports, map and update tasks are stopped before the stores flush their pending
        // writes, and the scheduler is cancelled last.
        if (teleports != null) teleports.cancelAll();
        if (maps != null) maps.stop();
        if (updateChecker != null) updateChecker.cancel();
        if (playerData != null) playerData.flush();
        if (publicHomes != null) publicHomes.flush();
        if (sharedHomes != null) sharedHomes.flush();
        stopPlaceholders();
        if (metrics != null) metrics.shutdown();
        if (scheduler != null) scheduler.cancelAll();
        getLogger().info("SynoNia disabled.");
    }

    /**
     * The bound requires one object that both executes and tab-completes, so each name gets the
     * same handler for both roles.
     */
    private <T extends org.bukkit.command.CommandExecutor & org.bukkit.command.TabCompleter>
    void register(T handler, String... names) {
        for (String name : names) {
            PluginCommand command = getCommand(name);
            if (command != null) {
                command.setExecutor(handler);
                command.setTabCompleter(handler);
            }
        }
    }

    /**
     * Validation happens before anything is touched, so a false return means the running state is
     * unchanged; pending teleports are cancelled before the config and each service reload.
     */
    public boolean tryReloadPlugin() {
        if (!validateFiles()) return false;
        teleports.cancelAll();
        reloadConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        for (Language language : Language.values()) ensureMessageDefaults(language.fileName());
        playerData.reload();
        homes.clearCache();
        warps.reload();
        spawns.reload();
        publicHomes.reload();
        sharedHomes.reload();
        messages.reload();
        playerListener.reload();
        economy.reload();
        updateChecker.reload();
        // Unregistering and registering again lets a changed integrations.placeholderapi.enabled
        // value take effect, since startPlaceholders returns early while a hook is active.
        stopPlaceholders();
        startPlaceholders();
        maps.start();
        return true;
    }

    /**
     * Applies the changes to a copy of the running config, validates it, then saves it and reloads
     * the plugin.
     */
    public boolean applyConfigChanges(java.util.Map<String, Object> changes) {
        // The staged copy is built from the serialized running config, then each path-to-value
        // change is set on it; validation throws before the save, so a rejected change writes
        // nothing to disk.
        try {
            YamlConfiguration staged = new YamlConfiguration();
            staged.loadFromString(getConfig().saveToString());
            changes.forEach(staged::set);
            ConfigValidator.validate(staged);
            YamlFiles.save(staged, new File(getDataFolder(), "config.yml"));
            // tryReloadPlugin validates the saved file from disk again before reloading any
            // service.
            return tryReloadPlugin();
        } catch (Exception exception) {
            // Any exception, including a YAML parse or I/O error, ends here and the method returns
            // false.
            getLogger().warning("Setting change rejected; running settings retained: "
                    + exception.getMessage());
            return false;
        }
    }

    /**
     * Loads config.yml fresh from disk rather than the in-memory config, so edits made since the
     * last load are what get checked.
     */
    private boolean validateFiles() {
        try {
            YamlConfiguration staged = new YamlConfiguration();
            staged.load(new File(getDataFolder(), "config.yml"));
            ConfigValidator.validate(staged);
            for (Language language : Language.values()) {
                File file = new File(getDataFolder(), language.fileName());
                // Language files are parsed only to catch YAML syntax errors; a missing file is
                // skipped because ensureMessageDefaults later copies it from the jar.
                if (file.exists()) new YamlConfiguration().load(file);
            }
            return true;
        } catch (Exception exception) {
            getLogger().warning("Configuration rejected; running settings retained: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Set at the very start of onEnable, so it is null before the plugin enables.
     */
    public static SynoNia getInstance() { return instance; }
    public Scheduler scheduler() { return scheduler; }
    public HomeStore homeStore() { return homes; }
    public WarpStore warpStore() { return warps; }
    public SpawnStore spawnStore() { return spawns; }
    public MessageService messages() { return messages; }
    public RankRules ranks() { return ranks; }
    public TeleportService teleports() { return teleports; }
    public PublicHomeIndex publicHomes() { return publicHomes; }
    public SharedHomeIndex sharedHomes() { return sharedHomes; }
    public BackService back() { return back; }
    public TpaService tpa() { return tpa; }
    public MapService maps() { return maps; }
    /**
     * Returns null if called before onEnable has created the spawn commands.
     */
    public Location spawnLocation() { return spawnCommands == null ? null : spawnCommands.spawnLocation(); }

    private void startPlaceholders() {
        // Returns early when a hook is already registered or the integration is turned off; the
        // setting defaults to true.
        if (placeholders != null ||
                !getConfig().getBoolean("integrations.placeholderapi.enabled", true)) return;
        org.bukkit.plugin.Plugin papi = getServer().getPluginManager().getPlugin("PlaceholderAPI");
        if (papi == null || !papi.isEnabled()) return;
        try {
            placeholders = dev.synonia.hook.PlaceholderHook.register(this);
            if (placeholders != null)
                getLogger().info("PlaceholderAPI placeholders registered (%synonia_...%).");
        } catch (LinkageError | RuntimeException exception) {
            getLogger().warning("PlaceholderAPI hook failed: " + exception);
        }
    }

    private void stopPlaceholders() {
        if (placeholders == null) return;
        try {
            dev.synonia.hook.PlaceholderHook.unregister(placeholders);
        } catch (LinkageError | RuntimeException ignored) {}
        placeholders = null;
    }

    /**
     * Runs on the async scheduler and scans every owner's homes; a home yields one public entry if
     * public and one shared entry per invited guest, so a public home with two guests gives one
     * public and two shared entries.
     */
    private void rebuildIndexes(boolean publicIndex, boolean sharedIndex) {
        scheduler.runAsync(() -> {
            List<PublicHomeIndex.Entry> entries = new ArrayList<>();
            List<SharedHomeIndex.Entry> shared = new ArrayList<>();
            for (UUID owner : homes.owners()) {
                String ownerName = null;
                for (Home home : homes.peek(owner)) {
                    if (!home.publicHome() && home.invited().isEmpty()) continue;
                    // The owner's name is looked up once, and only for owners who have at least
                    // one public or shared home.
                    if (ownerName == null) ownerName = name(owner);
                    if (home.publicHome())
                        entries.add(new PublicHomeIndex.Entry(
                                owner, ownerName, home.name()));
                    for (UUID guest : home.invited())
                        shared.add(new SharedHomeIndex.Entry(owner, ownerName,
                                home.name(), guest, name(guest)));
                }
            }
            // Each index is replaced only if its flag is set, so an index that loaded successfully
            // keeps its data.
            if (publicIndex) publicHomes.replace(entries);
            if (sharedIndex) sharedHomes.replace(shared);
        });
    }

    private String name(UUID player) {
        String name = getServer().getOfflinePlayer(player).getName();
        // Falls back to the first eight characters of the UUID, the part before the first hyphen,
        // when the server has no name for the player.
        return name == null ? player.toString().substring(0, 8) : name;
    }

    private void startMetrics() {
        // Metrics are on unless metrics.enabled is false; the chart lambdas read config and state
        // each time bStats collects data.
        if (!getConfig().getBoolean("metrics.enabled", true)) return;
        try {
            metrics = new Metrics(this, BSTATS_ID);
            metrics.addCustomChart(new SimplePie("language_mode",
                    () -> getConfig().getString("language.default", "auto")));
            metrics.addCustomChart(new SimplePie("economy",
                    () -> economy.enabled() && economy.available() ? "On" : "Off"));
            metrics.addCustomChart(new SimplePie("default_home_limit",
                    () -> String.valueOf(getConfig().getInt("homes.default-limit", 3))));
            metrics.addCustomChart(new SimplePie("placeholderapi",
                    () -> placeholders != null ? "Yes" : "No"));
            metrics.addCustomChart(new SimplePie("dyclaim",
                    () -> getServer().getPluginManager().isPluginEnabled("DyClaim") ? "Yes" : "No"));
            metrics.addCustomChart(new SimplePie("folia",
                    () -> Scheduler.FOLIA ? "Yes" : "No"));
        } catch (RuntimeException exception) {
            // On failure metrics remains null, which onDisable checks before calling shutdown.
            getLogger().warning("bStats could not start: " + exception.getMessage());
        }
    }

    /**
     * Adds message keys missing from the data folder copy and updates values that still equal a
     * legacy stock default; customized values are kept.
     */
    private void ensureMessageDefaults(String fileName) {
        File file = new File(getDataFolder(), fileName);
        // A missing file is copied whole from the jar and needs no merging.
        if (!file.exists()) {
            saveResource(fileName, false);
            return;
        }
        try (java.io.InputStream input = getResource(fileName)) {
            // Without a bundled copy there are no defaults to merge, so the file is left alone.
            if (input == null) return;
            YamlConfiguration existing = new YamlConfiguration();
            existing.load(file);
            YamlConfiguration defaults = YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(input, StandardCharsets.UTF_8));
            boolean changed = false;
            // Missing keys are added on the first pass; each pass can also upgrade values that
            // still equal that version's stock text, and the file is saved only if something
            // changed.
            for (String version : LEGACY_VERSIONS)
                changed |= copyMissing(defaults, existing, legacy(fileName, version));
            if (changed) existing.save(file);
        } catch (Exception exception) {
            getLogger().warning("Could not add missing message keys to " + fileName
                    + ": " + exception.getMessage());
        }
    }

    /**
     * The version is inserted before the extension, for example "x.yml" with "1.1.0" becomes
     * "legacy/x-1.1.0.yml"; a missing or unreadable resource yields an empty config, so that pass
     * only adds missing keys.
     */
    private YamlConfiguration legacy(String fileName, String version) {
        try (java.io.InputStream input = getResource("legacy/"
                + fileName.replace(".yml", "-" + version + ".yml"))) {
            if (input == null) return new YamlConfiguration();
            return YamlConfiguration.loadConfiguration(
                    new java.io.InputStreamReader(input, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return new YamlConfiguration();
        }
    }

    /**
     * Walks the defaults recursively, descending into sections along the same path in target and
     * stock, and reports whether target was modified.
     */
    static boolean copyMissing(ConfigurationSection defaults, ConfigurationSection target,
                                      ConfigurationSection stock) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            ConfigurationSection section = defaults.getConfigurationSection(key);
            if (section != null) {
                ConfigurationSection existing = target.getConfigurationSection(key);
                if (existing == null) {
                    // A plain value in target where the defaults have a section is left as is and
                    // not descended into.
                    if (target.contains(key)) continue;
                    existing = target.createSection(key);
                    changed = true;
                }
                // The stock subtree follows the same path and is null when that version lacks the
                // section.
                ConfigurationSection oldStock = stock == null ? null : stock.getConfigurationSection(key);
                changed |= copyMissing(section, existing, oldStock);
            } else if (!target.contains(key)) {
                target.set(key, defaults.get(key));
                changed = true;
            } else if (stock != null && stock.contains(key)
                    && !(stock.get(key) instanceof ConfigurationSection)
                    && java.util.Objects.equals(target.get(key), stock.get(key))
                    && !java.util.Objects.equals(target.get(key), defaults.get(key))) {
                // Replaced only when the value still equals the old stock text and differs from
                // the new default: stock "Home set.", target "Home set.", default "Home {name}
                // set." updates, while a customized "My home!" is kept.
                target.set(key, defaults.get(key));
                changed = true;
            }
        }
        return changed;
    }
}
