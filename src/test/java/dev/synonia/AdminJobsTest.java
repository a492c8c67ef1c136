package dev.synonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.synonia.api.SynoNiaAPI;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;
import standin.plugins.DynmapStandIn;
import standin.plugins.PlaceholderApiStandIn;

/** Jobs 17 to 24: /synonia, start-up, tab completion, placeholders, the API, map markers, updates, metrics. */
class AdminJobsTest extends ServerHarness {

    @Test
    void helpAndLanguageFollowThePlayerAndTheServerDefault() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        List<String> help = run(steve, "/synonia");
        assertEquals("SynoNia commands:", help.get(0));
        // Steve has no admin rights, so /setwarp is missing from his help.
        assertFalse(joined(help).contains("/setwarp"));
        assertTrue(joined(run(op("Admin"), "/synonia help")).contains("/synonia reload"));
        assertEquals(List.of("Dilin artık Türkçe."), run(steve, "/synonia language tr"));
        assertEquals(List.of("Henüz evin yok. /sethome ile bir tane kur."), run(steve, "/homes"));
        // The Turkish alias dil answers in Turkish. An unknown code gets the usage line.
        assertEquals(List.of("/synonia dil <oto|en|tr> kullan."), run(steve, "/synonia dil xx"));
        // The console has no own choice and the default is still auto, so it reads English.
        assertEquals(List.of("Use /synonia language <auto|en|tr>."), run(server.console(), "synonia language xx"));
        assertEquals(List.of("Sunucu dili artık Türkçe."), run(server.console(), "synonia language tr"));
        // The console's choice is written to config.yml as language.default.
        assertTrue(read("config.yml").contains("default: tr"));
        StandInPlayer alex = join("Alex");
        assertEquals(List.of("Henüz evin yok. /sethome ile bir tane kur."), run(alex, "/homes"));
        // Choosing auto drops Alex's own choice. The server default tr then applies before any
        // locale check, so an en_gb locale still gets Turkish.
        run(alex, "/synonia language auto");
        server.console("locale Alex en_gb");
        assertEquals(List.of("Henüz evin yok. /sethome ile bir tane kur."), run(alex, "/homes"));
    }

    @Test
    void reloadRejectsABrokenFileAndKeepsTheRunningSettings() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        run(steve, "/sethome base");
        // The unclosed list makes the YAML invalid, so this warmup of 0 must not take effect.
        Files.writeString(data("config.yml"), "warmup:\n  seconds: 0\nhomes: [\n");
        assertEquals(List.of("The files have an error; the running settings were kept. See the console."),
                run(server.console(), "synonia reload"));
        // The running 3-second warmup is kept after the rejected reload.
        assertEquals(List.of("Teleporting in 3 seconds; do not move."), run(steve, "/home base"));
        Files.writeString(data("config.yml"), "warmup:\n  seconds: 0\n");
        assertEquals(List.of("SynoNia reloaded."), run(server.console(), "synonia reload"));
        // After a valid reload the warmup is 0, so the teleport is immediate.
        assertEquals(List.of("Welcome home to base."), run(steve, "/home base"));
    }

    @Test
    void importEssentialsBringsHomesWarpsAndSpawn() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        String alex = join("Alex").getUniqueId().toString();
        server.quit("Alex");
        Path essentials = folder.resolve("plugins/Essentials");
        Files.createDirectories(essentials.resolve("userdata"));
        Files.createDirectories(essentials.resolve("warps"));
        Files.writeString(essentials.resolve("userdata/" + steve.getUniqueId() + ".yml"),
                "homes:\n  cabin:\n    world: world\n    x: 12.5\n    y: 64\n    z: -4\n  bad.name:\n    world: world\n    x: 1\n    y: 64\n    z: 1\n");
        Files.writeString(essentials.resolve("userdata/" + alex + ".yml"), "homes:\n  shed:\n    world: world\n    x: 1\n    y: 64\n    z: 1\n");
        Files.writeString(essentials.resolve("warps/mine.yml"), "name: mine\nworld: world\nx: 3\ny: 64\nz: 3\n");
        Files.writeString(essentials.resolve("spawn.yml"), "spawns:\n  default:\n    world: world\n    x: 7\n    y: 64\n    z: 7\n");
        // The 2 homes are cabin and shed, and mine is the 1 warp. bad.name breaks the name rule
        // with its dot and is the 1 skipped.
        assertEquals(List.of("Import started...", "Import done: 2 homes, 1 warps, spawn: yes; 0 kept as they were, 1 skipped."),
                run(server.console(), "synonia import essentials"));
        run(steve, "/home cabin");
        // 60 ticks cover the 3-second warmup at 20 ticks per second.
        server.ticks(60);
        assertEquals(12.5, steve.getLocation().getX());
        assertTrue(read("spawn.yml").contains("x: 7.0"));
        // On a second run, the two homes and the warp count as 3 kept, and the spawn is not
        // imported again.
        assertEquals(List.of("Import started...", "Import done: 0 homes, 0 warps, spawn: no; 3 kept as they were, 1 skipped."),
                run(server.console(), "synonia import essentials"));
        Files.delete(data("homes/" + alex + ".yml"));
        assertEquals(List.of("Alex has no homes."), run(op("Admin"), "/homes Alex"));
    }

    @Test
    void importHuskHomesReadsItsSqliteDatabase() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        Path husk = folder.resolve("plugins/HuskHomes");
        Files.createDirectories(husk);
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + husk.resolve("HuskHomesData.db"));
             Statement sql = db.createStatement()) {
            sql.execute("CREATE TABLE huskhomes_users (uuid TEXT, username TEXT)");
            sql.execute("CREATE TABLE huskhomes_position_data (id INTEGER, x REAL, y REAL, z REAL, yaw REAL, pitch REAL, world_name TEXT, world_uuid TEXT)");
            sql.execute("CREATE TABLE huskhomes_saved_positions (id INTEGER, position_id INTEGER, name TEXT, timestamp INTEGER)");
            sql.execute("CREATE TABLE huskhomes_homes (saved_position_id INTEGER, owner_uuid TEXT, public INTEGER)");
            sql.execute("CREATE TABLE huskhomes_warps (saved_position_id INTEGER)");
            sql.execute("INSERT INTO huskhomes_users VALUES ('" + steve.getUniqueId() + "', 'Steve')");
            // world_uuid is NULL, so the world is found by its name alone.
            sql.execute("INSERT INTO huskhomes_position_data VALUES (1, -20, 64, 9, 0, 0, 'world', NULL), (2, 44, 64, 44, 0, 0, 'world', NULL)");
            sql.execute("INSERT INTO huskhomes_saved_positions VALUES (1, 1, 'lake', 0), (2, 2, 'plaza', 0)");
            // public = 1, so lake is recorded as a public home.
            sql.execute("INSERT INTO huskhomes_homes VALUES (1, '" + steve.getUniqueId() + "', 1)");
            sql.execute("INSERT INTO huskhomes_warps VALUES (2)");
        }
        assertEquals(List.of("Import started...", "Import done: 1 homes, 1 warps, spawn: no; 0 kept as they were, 0 skipped."),
                run(server.console(), "synonia import huskhomes"));
        assertTrue(read("public-homes.yml").contains("home: lake"));
        assertTrue(read("warps.yml").contains("name: plaza"));
        // A MYSQL database type is refused with a message instead of being read.
        Files.writeString(husk.resolve("config.yml"), "database:\n  type: MYSQL\n");
        assertEquals(List.of("HuskHomes uses a MYSQL database; only SQLite can be imported."),
                run(server.console(), "synonia import huskhomes"));
    }

    @Test
    void startUpWritesDefaultsAddsMissingKeysAndRebuildsIndexes() throws Exception {
        Path dataFolder = folder.resolve("plugins/SynoNia");
        Files.createDirectories(dataFolder.resolve("homes"));
        // This messages file has only one key. Its own text must survive while the missing keys
        // come from the jar.
        Files.writeString(dataFolder.resolve("messages_en.yml"), "general:\n  reload: \"&aReloaded, boss.\"\n");
        String owner = "11111111-2222-3333-4444-555555555555";
        Files.writeString(dataFolder.resolve("homes/" + owner + ".yml"), "homes:\n  tower:\n    name: Tower\n    public: true\n"
                + "    invited: [\"66666666-7777-8888-9999-000000000000\"]\n    world: world\n    x: 1\n    y: 64\n    z: 1\n");
        start();
        // Lets work scheduled during start-up run before the files are checked.
        server.ticks(2);
        assertTrue(Files.exists(data("config.yml")) && Files.exists(data("messages_tr.yml")));
        YamlConfiguration messages = YamlConfiguration.loadConfiguration(data("messages_en.yml").toFile());
        // homes.set was missing from the file and now holds the shipped text.
        assertEquals("&aHome &f{name}&a set. &7({count}/{limit})", messages.getString("homes.set"));
        assertEquals(List.of("Reloaded, boss."), run(server.console(), "synonia reload"));
        // The index files are rebuilt from the homes folder, giving the public Tower and its
        // invited guest.
        assertTrue(read("public-homes.yml").contains("home: Tower"));
        assertTrue(read("shared-homes.yml").contains("guest: 66666666-7777-8888-9999-000000000000"));
    }

    @Test
    void aBrokenConfigDisablesThePlugin() throws Exception {
        Files.createDirectories(folder.resolve("plugins/SynoNia"));
        // -5 lies outside 0 to 3600, so start-up rejects the config and the plugin is disabled.
        Files.writeString(folder.resolve("plugins/SynoNia/config.yml"), "warmup:\n  seconds: -5\n");
        start();
        assertFalse(plugin().isEnabled());
        assertTrue(server.output.contains("[WARNING] [SynoNia] Configuration rejected; running settings retained: "
                + "warmup.seconds: expected a whole number between 0 and 3600"));
    }

    @Test
    void tabCompletesEveryCommand() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        join("Alex");
        StandInPlayer admin = op("Admin");
        run(steve, "/sethome base");
        run(steve, "/sethome barn");
        run(admin, "/setwarp market shops");
        assertEquals(List.of("barn", "base"), server.tab(steve, "/home b").stream().sorted().toList());
        // After a home name, only force is offered.
        assertEquals(List.of("force"), server.tab(steve, "/home base f"));
        assertEquals(List.of("market"), server.tab(steve, "/warp m"));
        assertEquals(List.of("shops"), server.tab(steve, "/warps "));
        assertEquals(List.of("Admin", "Alex"), server.tab(steve, "/tpa A"));
        // Without admin rights, reload and import are not offered.
        assertEquals(List.of("help", "language"), server.tab(steve, "/synonia "));
        assertEquals(List.of("help", "language", "reload", "import"), server.tab(admin, "/synonia "));
        assertEquals(List.of("auto", "en", "tr"), server.tab(steve, "/synonia language "));
        // Admins complete other players' homes in owner:home form.
        assertEquals(List.of("Steve:barn", "Steve:base"), server.tab(admin, "/home Steve:b").stream().sorted().toList());
    }

    @Test
    void placeholdersAnswerThroughPlaceholderApi() throws Exception {
        start("PlaceholderAPI");
        StandInPlayer steve = join("Steve");
        run(steve, "/sethome base");
        run(steve, "/sethome barn");
        run(op("Admin"), "/setwarp hub");
        // The cooldown is set before /home, so this teleport starts a 75-second cooldown.
        config("cooldown.home", 75);
        run(steve, "/home base");
        server.ticks(60);
        // count 2 of limit 3 leaves 1 remaining, and the names come sorted. 75 seconds formats as
        // 1m 15s, and an unknown placeholder is left as typed.
        assertEquals("2/3 1 barn, base 75 1m 15s 1 %synonia_nope%", PlaceholderApiStandIn.setPlaceholders(steve,
                "%synonia_count%/%synonia_limit% %synonia_remaining% %synonia_names% %synonia_cooldown% "
                        + "%synonia_cooldown_formatted% %synonia_warps% %synonia_nope%"));
        server.console("perm Steve synonia.limit.unlimited");
        // An unlimited limit shows the infinity sign as the remaining count.
        assertEquals("\u221E", PlaceholderApiStandIn.setPlaceholders(steve, "%synonia_remaining%"));
    }

    @Test
    void theApiAnswersOtherPlugins() throws Exception {
        start();
        assertTrue(SynoNiaAPI.isAvailable());
        StandInPlayer steve = join("Steve");
        StandInPlayer admin = op("Admin");
        run(steve, "/sethome Base");
        run(steve, "/publichome base");
        run(admin, "/setwarp hub");
        // Lookups ignore case but return the name as it was typed, Base.
        assertEquals("Base", SynoNiaAPI.getHome(steve.getUniqueId(), "BASE").orElseThrow().name());
        assertEquals(1, SynoNiaAPI.getHomes(steve.getUniqueId()).size());
        // 3 is the default limit, the same value the default_home_limit chart reports.
        assertEquals(3, SynoNiaAPI.getHomeLimit(steve));
        assertEquals("Steve", SynoNiaAPI.getPublicHomes().get(0).ownerName());
        assertEquals("hub", SynoNiaAPI.getWarp("HUB").orElseThrow().name());
        assertEquals(0.5, SynoNiaAPI.getSpawn().orElseThrow().getX());
        server.stop();
        // Once the server stops, the API reports that it is unavailable.
        assertFalse(SynoNiaAPI.isAvailable());
    }

    @Test
    void mapMarkersFollowPublicHomesAndWarps() throws Exception {
        start("dynmap");
        StandInPlayer admin = op("Admin");
        StandInPlayer steve = join("Steve");
        DynmapStandIn map = (DynmapStandIn) server.getPluginManager().getPlugin("dynmap");
        // Admin stands at 5 64 5, so the warp marker is drawn there.
        server.move("Admin", "world", 5, 64, 5);
        run(admin, "/setwarp hub");
        assertEquals(List.of("synonia.warps | hub | world 5.0 64.0 5.0 | portal"), map.listing());
        run(steve, "/sethome base");
        run(steve, "/publichome base");
        assertTrue(map.listing().contains("synonia.public-homes | Steve:base | world 0.5 64.0 0.5 | house"));
        server.move("Steve", "world", 9, 64, 9);
        // Setting base again moves its marker. The redraw replaces it rather than adding a second
        // one.
        run(steve, "/sethome base");
        assertTrue(map.listing().contains("synonia.public-homes | Steve:base | world 9.0 64.0 9.0 | house"));
        run(admin, "/delwarp hub");
        // Deleting the warp leaves the warp set empty.
        assertEquals(List.of("synonia.public-homes | Steve:base | world 9.0 64.0 9.0 | house"), map.listing());
        config("maps.public-homes", false);
        server.ticks(2);
        // With maps.public-homes off and no warps left, nothing is drawn.
        assertEquals(List.of(), map.listing());
    }

    @Test
    void aNewerReleaseIsLoggedAndToldToAdminsWhoJoin() throws Exception {
        // Port 0 lets the system choose a free port.
        HttpServer modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> versions = new ArrayList<>(List.of("[{\"version_number\":\"1.3.0\",\"version_type\":\"release\"},"
                + "{\"version_number\":\"2.0.0\",\"version_type\":\"beta\"}]"));
        modrinth.createContext("/v2/project/synonia/version", exchange -> {
            byte[] body = versions.get(0).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        modrinth.start();
        try {
            updateApi = "http://127.0.0.1:" + modrinth.getAddress().getPort();
            start();
            assertTrue(server.output.contains("[INFO] [SynoNia] SynoNia 1.3.0 is available (running 1.2.0): "
                    + "https://modrinth.com/plugin/synonia/version/1.3.0"));
            // The op is told on joining. Steve, without synonia.admin, is not.
            assertEquals(List.of("SynoNia 1.3.0 is available: https://modrinth.com/plugin/synonia/version/1.3.0"), op("Admin").received);
            assertEquals(List.of(), join("Steve").received);
            server.stop();
            // 1.1.0 is older than the running 1.2.0, so nothing is logged or sent.
            versions.set(0, "[{\"version_number\":\"1.1.0\",\"version_type\":\"release\"}]");
            server.output.clear();
            start();
            assertFalse(joined(server.output).contains("is available"));
            assertEquals(List.of(), op("Admin").received);
        } finally {
            modrinth.stop(0);
        }
    }

    @Test
    void metricsChartsReportTheSettings() throws Exception {
        start();
        assertTrue(charts().containsAll(List.of("{\"chartId\":\"language_mode\",\"data\":{\"value\":\"auto\"}}",
                "{\"chartId\":\"economy\",\"data\":{\"value\":\"Off\"}}",
                "{\"chartId\":\"default_home_limit\",\"data\":{\"value\":\"3\"}}")));
        // Six charts in all, of which the three above are checked by value.
        assertEquals(6, charts().size());
        // Changing language.default changes what the language_mode chart reports.
        config("language.default", "tr");
        assertTrue(charts().contains("{\"chartId\":\"language_mode\",\"data\":{\"value\":\"tr\"}}"));
    }

    /** What each bStats chart of the running plugin would send. */
    private List<String> charts() throws ReflectiveOperationException {
        Object metrics = field(plugin(), SynoNia.class, "metrics");
        Object metricsBase = field(metrics, metrics.getClass(), "metricsBase");
        List<String> data = new ArrayList<>();
        for (Object chart : (Set<?>) field(metricsBase, metricsBase.getClass(), "customCharts")) {
            Method json = chart.getClass().getSuperclass().getDeclaredMethod("getRequestJsonObject", BiConsumer.class, boolean.class);
            data.add(json.invoke(chart, (BiConsumer<String, Throwable>) (text, error) -> { }, false).toString());
        }
        return data;
    }

    private static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
