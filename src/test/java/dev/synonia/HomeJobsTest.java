/*
 * Drives the home commands end to end through the test server. Each test starts the plug-in, joins
 * players, runs commands and compares the exact lines each sender received, then checks the YAML
 * files written under the plug-in's data folder. Settings change through the harness, which saves
 * and reloads the config, and listeners registered mid-test record or cancel the home events that
 * the commands fire. Teleports wait out a three-second warmup, so tests advance 60 ticks before
 * checking a position.
 */
package dev.synonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.synonia.api.event.HomeDeleteEvent;
import dev.synonia.api.event.HomePublicChangeEvent;
import dev.synonia.api.event.HomeSetEvent;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Jobs 1 to 9: homes, their lists, descriptions, sharing and public homes. */
class HomeJobsTest extends ServerHarness {

    /**
     * Reads the player's home file, named by UUID; it throws if the file has not been written yet.
     */
    private String homeFile(StandInPlayer player) throws Exception {
        return read("homes/" + player.getUniqueId() + ".yml");
    }

    @Test
    void sethomeSavesMovesAndKeepsToTheRankLimit() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        // The bracket shows the count against the limit, here 1 home out of 3.
        assertEquals(List.of("Home base set. (1/3)"), run(steve, "/sethome base"));
        assertTrue(homeFile(steve).contains("name: base"));
        server.move("Steve", "world", 40, 64, 40);
        // Setting an existing name moves that home instead of adding one, so the count stays at 1.
        assertEquals(List.of("Home base moved here. (1/3)"), run(steve, "/sethome base"));
        assertTrue(homeFile(steve).contains("x: 40.0"));

        // With the limit lowered to 1 and one home already held, a second name is refused.
        config("homes.default-limit", 1);
        assertEquals(List.of("You already have the most homes you may have (1)."), run(steve, "/sethome mine"));
        // The synonia.limit.2 permission raises the limit to 2, shown as (2/2) once the second
        // home exists.
        server.console("perm Steve synonia.limit.2");
        assertEquals(List.of("Home mine set. (2/2)"), run(steve, "/sethome mine"));
        // The name error appears even though Steve is now at his limit of 2, so the name is
        // checked before the limit.
        assertEquals(List.of("Invalid name my.home: use up to 32 letters, digits, _ and -."), run(steve, "/sethome my.home"));
    }

    @Test
    void sethomeIsRefusedInDisabledWorldsAndWhenAListenerCancels() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        // config() saves and reloads, so the list applies to the next command.
        config("homes.disabled-worlds", List.of("world_nether"));
        server.move("Steve", "world_nether", 0, 64, 0);
        assertEquals(List.of("Homes cannot be set in this world."), run(steve, "/sethome base"));
        server.move("Steve", "world", 0, 64, 0);
        // A cancelling listener makes /sethome silent and keeps the home file from ever being
        // created.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(HomeSetEvent event) { event.setCancelled(true); }
        }, plugin());
        assertEquals(List.of(), run(steve, "/sethome base"));
        assertFalse(Files.exists(data("homes/" + steve.getUniqueId() + ".yml")));
    }

    @Test
    void homeTakesThePlayerThereAfterTheWarmup() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        server.move("Steve", "world", 10, 64, 10);
        run(steve, "/sethome base");
        server.move("Steve", "world", 50, 64, 50);
        // Three seconds at 20 ticks per second is 60 ticks, after which Steve stands at the home's
        // x of 10.
        assertEquals(List.of("Teleporting in 3 seconds; do not move."), run(steve, "/home"));
        server.ticks(60);
        assertEquals(10.0, steve.getLocation().getX());
        assertTrue(steve.received.contains("Welcome home to base."));

        // The operator reaches another player's home through owner:name within 5 ticks, well short
        // of the 60-tick warmup.
        StandInPlayer admin = op("Admin");
        run(admin, "/home Steve:base");
        server.ticks(5);
        assertEquals(10.0, admin.getLocation().getX());
        // A plain player cannot visit another player's home that was not shared with him.
        assertEquals(List.of("You do not have permission to do that."), run(steve, "/home Admin:base"));
    }

    @Test
    void homesListsClickableHomesWithDetailsAndSharedHomes() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        run(steve, "/sethome base");
        run(steve, "/homedesc base Cozy spot");
        run(steve, "/homeinvite Alex base");
        List<String> list = run(steve, "/homes");
        assertEquals("Your homes (1/3):", list.get(0));
        // Each entry carries a click action and a hover that lists the description, the guests and
        // the command, in that order.
        assertEquals("» base {click: /home base} {hover: Cozy spot | Shared with: Alex | Click: /home base}", list.get(1));
        // Alex has no homes of his own but sees the shared one as Steve:base; with no description
        // or guests, its hover holds only the command.
        assertEquals(List.of("You have no homes yet. Set one with /sethome.", "Shared with you (1):",
                "» Steve:base {click: /home Steve:base} {hover: Click: /home Steve:base}"), run(alex, "/homes"));
        StandInPlayer admin = op("Admin");
        // Operators may list another player's homes by giving the name.
        assertEquals("Homes of Steve (1):", run(admin, "/homes Steve").get(0));
    }

    @Test
    void delhomeRemovesAHomeAndTheConsoleUsesOwnerColonName() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        run(steve, "/sethome base");
        run(steve, "/sethome mine");
        assertEquals(List.of("Home base deleted."), run(steve, "/delhome base"));
        assertFalse(homeFile(steve).contains("base"));
        // The console owns no homes, so a bare name is refused and owner:name is required.
        assertEquals(List.of("Only players can do that."), run(server.console(), "delhome mine"));
        List<HomeDeleteEvent> events = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(HomeDeleteEvent event) { events.add(event); }
        }, plugin());
        assertEquals(List.of("Home Steve:mine deleted."), run(server.console(), "delhome Steve:mine"));
        assertEquals("mine", events.get(0).getHome().name());
        // Deleting the last home removes the file entirely, not just the entry.
        assertFalse(Files.exists(data("homes/" + steve.getUniqueId() + ".yml")));
    }

    @Test
    void renamehomeRenamesAndRefusesATakenName() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        run(steve, "/sethome base");
        run(steve, "/sethome farm");
        // Renaming onto a taken name is refused and leaves both homes in place.
        assertEquals(List.of("You already have a home named farm."), run(steve, "/renamehome base farm"));
        assertEquals(List.of("Home base is now called castle."), run(steve, "/renamehome base castle"));
        assertTrue(homeFile(steve).contains("name: castle"));
        // After the rename the old name no longer resolves.
        assertEquals(List.of("No home named base."), run(steve, "/home base"));
    }

    @Test
    void homedescSetsStripsAndClearsADescription() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        run(steve, "/sethome base");
        // The &c colour code is stripped and the run of spaces collapses to one, giving "Red
        // roof".
        assertEquals(List.of("Description of base saved."), run(steve, "/homedesc base &cRed   roof"));
        assertTrue(homeFile(steve).contains("description: Red roof"));
        // With no text, the description key is removed from the file altogether.
        assertEquals(List.of("Description of base cleared."), run(steve, "/homedesc base"));
        assertFalse(homeFile(steve).contains("description"));
        config("homes.descriptions.max-length", 3);
        // A limit of 3 rejects the four-character text "long".
        assertEquals(List.of("A description can have at most 3 characters."), run(steve, "/homedesc base long"));
    }

    @Test
    void homeinviteLetsTheGuestVisitUntilUninvited() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        server.move("Steve", "world", 20, 64, 20);
        run(steve, "/sethome base");
        alex.received.clear();
        assertEquals(List.of("Alex may now visit base."), run(steve, "/homeinvite Alex base"));
        // received was cleared before the invite, so the notice is the only line the guest got.
        assertEquals(List.of("Steve shared the home base with you. Go there with /home Steve:base."), alex.received);
        run(alex, "/home Steve:base");
        server.ticks(60);
        assertEquals(20.0, alex.getLocation().getX());
        // Shares are stored in a separate shared-homes.yml that records the guest's name.
        assertTrue(read("shared-homes.yml").contains("guest-name: Alex"));
        assertEquals(List.of("Alex may no longer visit base."), run(steve, "/homeuninvite Alex base"));
        // Once uninvited, the guest is refused like any other player.
        assertEquals(List.of("You do not have permission to do that."), run(alex, "/home Steve:base"));
    }

    @Test
    void publichomeOpensAndClosesWithinTheLimit() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        List<HomePublicChangeEvent> events = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(HomePublicChangeEvent event) { events.add(event); }
        }, plugin());
        run(steve, "/sethome base");
        run(steve, "/sethome farm");
        // With a limit of 1, the second public home is refused until the bypass permission is
        // granted.
        config("public-homes.max-per-player", 1);
        assertEquals(List.of("Home base is now public."), run(steve, "/publichome base"));
        assertTrue(read("public-homes.yml").contains("home: base"));
        assertEquals(List.of("You may have at most 1 public homes."), run(steve, "/publichome farm"));
        server.console("perm Steve synonia.bypass.public-limit");
        assertEquals(List.of("Home farm is now public."), run(steve, "/publichome farm"));
        // Running /publichome on a home that is already public toggles it back to private.
        assertEquals(List.of("Home base is private again."), run(steve, "/publichome base"));
        // Three toggles fire three events, and the last reports the home as no longer public.
        assertEquals(3, events.size());
        assertFalse(events.get(2).getHome().publicHome());
    }

    @Test
    void phomeVisitsAndPhomesListsPublicHomes() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        server.move("Steve", "world", -30, 64, 5);
        run(steve, "/sethome shop");
        run(steve, "/publichome shop");
        assertEquals(List.of("Public homes (1):", "» Steve:shop {click: /phome Steve:shop} {hover: Click: /phome Steve:shop}"),
                run(alex, "/phomes"));
        // A bare name is enough to find Steve's public home shop.
        run(alex, "/phome shop");
        server.ticks(60);
        assertEquals(-30.0, alex.getLocation().getX());
        assertEquals(List.of("No public home matches nobody."), run(alex, "/phome nobody"));
    }
}
