/*
 * Covers travel end to end: /back, warps and their categories, spawn, teleport requests, and the
 * shared teleport path with its warmup, safety check, price, cooldown, claim and world checks and
 * cancellable event. It also covers the join, death and respawn handling. Tests start the server,
 * sometimes with named companion plug-ins such as Vault. They then drive commands and ticks and
 * compare received lines, positions, balances and data files, waiting about 60 ticks for a warmup
 * before checking where a player stands.
 */
package dev.synonia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.synonia.api.event.SynoNiaTeleportEvent;
import dev.synonia.api.event.WarpChangeEvent;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Jobs 10 to 16: /back, warps, spawn, /tpa, the teleport pipeline and the player listener. */
class TravelJobsTest extends ServerHarness {

    @Test
    void backReturnsToWhereTheLastTeleportLeft() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        // Before any teleport there is no stored location to go back to.
        assertEquals(List.of("There is no place to go back to."), run(steve, "/back"));
        run(steve, "/sethome base");
        server.move("Steve", "world", 70, 64, 70);
        run(steve, "/home base");
        server.ticks(60);
        // The /back target is where the /home teleport started, x 70, and /back waits out its own
        // warmup.
        run(steve, "/back");
        server.ticks(60);
        assertEquals(70.0, steve.getLocation().getX());
        assertTrue(steve.received.contains("Teleported back."));
    }

    @Test
    void warpsAreListedByCategoryAndVisited() throws Exception {
        start();
        StandInPlayer admin = op("Admin");
        StandInPlayer steve = join("Steve");
        server.move("Admin", "world", 100, 64, 0);
        // A second argument files the warp under a category, and a second line confirms it.
        assertEquals(List.of("Warp market set.", "Warp market is in the category shops."), run(admin, "/setwarp market shops"));
        server.move("Admin", "world", 0, 64, 100);
        run(admin, "/setwarp arena");
        // A warp with a category shows up through its category entry, which clicks to /warps
        // <category>; warps without one are listed directly.
        assertEquals(List.of("Warp categories (1):", "» shops {click: /warps shops} {hover: Click: /warps shops}",
                "Other warps (1):", "» arena {click: /warp arena} {hover: Click: /warp arena}"), run(steve, "/warps"));
        assertEquals("Warps in shops (1):", run(steve, "/warps shops").get(0));
        run(steve, "/warp market");
        server.ticks(60);
        assertEquals(100.0, steve.getLocation().getX());
        assertTrue(steve.received.contains("Warped to market."));
    }

    @Test
    void warpPriceAndPermissionComeFromWarpsYml() throws Exception {
        start("Vault");
        StandInPlayer admin = op("Admin");
        StandInPlayer steve = join("Steve");
        run(admin, "/setwarp vip");
        // The price and permission are written straight into warps.yml and take effect through the
        // reload inside config().
        Files.writeString(data("warps.yml"), read("warps.yml").replace("name: vip", "name: vip\n    price: 5.0\n    permission: club.vip"));
        config("economy.enabled", true);
        // Without club.vip the warp is reported as missing rather than forbidden.
        assertEquals(List.of("No warp named vip."), run(steve, "/warp vip"));
        server.console("perm Steve club.vip");
        server.console("balance Steve 12");
        run(steve, "/warp vip");
        server.ticks(60);
        assertTrue(steve.received.contains("Charged $5.00."));
        // The balance of 12, less the price of 5, leaves 7.
        assertEquals(7.0, ((net.milkbowl.vault.economy.Economy) server.getPluginManager().getPlugin("Vault")).getBalance(steve));
    }

    @Test
    void setwarpAndDelwarpFireWarpChangeEvents() throws Exception {
        start();
        StandInPlayer admin = op("Admin");
        List<WarpChangeEvent> events = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(WarpChangeEvent event) { events.add(event); }
        }, plugin());
        run(admin, "/setwarp hub");
        // Setting an existing warp moves it and fires a second event, with isCreated false.
        assertEquals(List.of("Warp hub moved here."), run(admin, "/setwarp hub"));
        assertEquals(List.of("Warp hub deleted."), run(server.console(), "delwarp hub"));
        // The three events are create, move and delete: only the first is a creation, and the
        // third is the deletion.
        assertEquals(List.of(true, false, false), events.stream().map(WarpChangeEvent::isCreated).toList());
        assertTrue(events.get(2).isDeleted());
        // Once deleted, the name no longer resolves, even for an operator.
        assertEquals(List.of("No warp named hub."), run(admin, "/delwarp hub"));
    }

    @Test
    void spawnGoesToTheSetSpawnAndToAnotherWorldsSpawn() throws Exception {
        start();
        StandInPlayer admin = op("Admin");
        StandInPlayer steve = join("Steve");
        server.move("Admin", "world", 30, 64, 30);
        // The message shows the position as whole block numbers.
        assertEquals(List.of("Spawn set in world at 30 64 30."), run(admin, "/setspawn"));
        assertTrue(read("spawn.yml").contains("x: 30.0"));
        server.move("Steve", "world", 5, 64, 5);
        run(steve, "/spawn");
        server.ticks(60);
        assertEquals(30.0, steve.getLocation().getX());
        // Given a world name, /spawn goes to that world's spawn; the operator arrives within 5
        // ticks.
        run(admin, "/spawn world_nether");
        server.ticks(5);
        assertEquals("world_nether", admin.getWorld().getName());
        assertEquals(List.of("No world named nowhere."), run(admin, "/spawn nowhere"));
    }

    @Test
    void tpaIsAcceptedThroughTheClickableButton() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        server.move("Alex", "world", -12, 64, 8);
        // The request expires after 60 seconds.
        assertEquals(List.of("Request sent to Alex; it expires in 60 seconds."), run(steve, "/tpa Alex"));
        // The target gets clickable Accept and Deny buttons, which run the namespaced commands
        // with the sender's name.
        assertEquals(List.of("Steve wants to teleport to you. It expires in 60 seconds.",
                "[Accept] {click: /synonia:tpaccept Steve} [Deny] {click: /synonia:tpdeny Steve}"), alex.received);
        run(alex, "/synonia:tpaccept Steve");
        // The 70 ticks cover the sender's warmup after the request is accepted.
        server.ticks(70);
        assertEquals(-12.0, steve.getLocation().getX());
        assertTrue(steve.received.contains("Teleported to Alex."));

        // /tpahere makes a request in the other direction; Steve, its target, denies it with a
        // bare /tpdeny, and Alex is told.
        run(alex, "/tpahere Steve");
        alex.received.clear();
        assertEquals(List.of("You denied the request of Alex."), run(steve, "/tpdeny"));
        assertEquals(List.of("Steve denied your request."), alex.received);
        // Toggling off blocks new requests, and the second toggle below restores them.
        assertEquals(List.of("You no longer accept teleport requests."), run(alex, "/tpatoggle"));
        assertEquals(List.of("Alex does not accept teleport requests."), run(steve, "/tpa Alex"));
        run(alex, "/tpatoggle");
        run(steve, "/tpa Alex");
        // The sender cancels his pending request, so the target has none left to accept.
        assertEquals(List.of("Your request to Alex was cancelled."), run(steve, "/tpacancel"));
        assertEquals(List.of("You have no teleport requests."), run(alex, "/tpaccept"));
    }

    @Test
    void tpaCommandsGoToEssentialsWhenItRuns() throws Exception {
        start("Essentials");
        StandInPlayer steve = join("Steve");
        join("Alex");
        // Until tpa.enabled is true, /tpa is passed on as /essentials:tpa, which this server does
        // not know, so the player sees the unknown-command line.
        assertEquals(List.of("Unknown command. Type \"/help\" for help."), run(steve, "/tpa Alex"));
        assertTrue(server.output.contains("[INFO] Steve issued server command: /essentials:tpa Alex"));
        config("tpa.enabled", true);
        // Setting tpa.enabled to true makes the plug-in handle /tpa itself again.
        assertEquals(List.of("Request sent to Alex; it expires in 60 seconds."), run(steve, "/tpa Alex"));
    }

    @Test
    void unsafeDestinationsNeedTheForceWord() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        server.move("Steve", "world", 8, 64, 8);
        run(steve, "/sethome pool");
        // Lava at the home's block makes the destination dangerous, so the teleport stops and
        // offers the force form.
        server.console("block world 8 64 8 LAVA");
        server.move("Steve", "world", 0, 64, 0);
        assertEquals(List.of("That destination is dangerous.", "Go anyway with /home pool force."), run(steve, "/home pool"));
        // The trailing word force skips the safety check.
        run(steve, "/home pool force");
        server.ticks(60);
        assertEquals(8.0, steve.getLocation().getX());
    }

    @Test
    void priceIsCheckedFirstAndChargedAfterTheWarmup() throws Exception {
        start("Vault");
        StandInPlayer steve = join("Steve");
        run(steve, "/sethome base");
        config("economy.enabled", true);
        config("economy.prices.home", 10.0);
        config("feedback.sounds.success", "entity.player.levelup");
        // The price is checked before the warmup starts; Steve's balance here is zero.
        assertEquals(List.of("You need $10.00 for that."), run(steve, "/home base"));
        server.console("balance Steve 15");
        run(steve, "/home base");
        // The balance stays at 15 while the warmup runs, and the charge of 10 follows, leaving 5.
        assertEquals(15.0, balance(steve));
        server.ticks(60);
        assertEquals(5.0, balance(steve));
        assertTrue(steve.received.contains("Charged $10.00."));
        // The success sound from config is the only sound the player heard.
        assertEquals(List.of("entity.player.levelup"), steve.sounds);
    }

    /**
     * Reads the balance through the Economy interface of the loaded Vault plug-in.
     */
    private double balance(StandInPlayer player) {
        return ((net.milkbowl.vault.economy.Economy) server.getPluginManager().getPlugin("Vault")).getBalance(player);
    }

    @Test
    void cooldownClaimsMissingWorldsAndListenersStopATeleport() throws Exception {
        start("DyClaim");
        StandInPlayer steve = join("Steve");
        StandInPlayer alex = join("Alex");
        config("cooldown.home", 90);
        run(steve, "/sethome base");
        run(steve, "/home base");
        server.ticks(60);
        // The cooldown of 90 seconds is shown as 1m 30s.
        assertEquals(List.of("Wait 1m 30s before teleporting again."), run(steve, "/home base"));

        server.move("Alex", "world", 200, 64, 200);
        run(alex, "/sethome far");
        // The claim owned by Steve covers Alex's home at 200, 200, so Alex can neither teleport
        // into it nor set a home there.
        server.console("claim Steve world 190 190 210 210");
        server.move("Alex", "world", 0, 64, 0);
        assertEquals(List.of("You may not teleport into that claim."), run(alex, "/home far"));
        server.move("Alex", "world", 200, 64, 200);
        assertEquals(List.of("You may not set a home in this claim."), run(alex, "/sethome there"));

        // The home now points at a world named gone, and its world-id line is blanked, so after
        // the reload the world resolves neither by name nor by id.
        Files.writeString(data("homes/" + alex.getUniqueId() + ".yml"), read("homes/" + alex.getUniqueId() + ".yml")
                .replace("world: world", "world: gone").replaceAll("world-id: .*", ""));
        plugin().tryReloadPlugin();
        assertEquals(List.of("That destination's world is not loaded."), run(alex, "/home far"));

        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(SynoNiaTeleportEvent event) { event.setCancelled(true); }
        }, plugin());
        // A cancelling SynoNiaTeleportEvent listener stops /spawn, so Alex stays at 200.
        run(alex, "/spawn");
        server.ticks(60);
        assertEquals(200.0, alex.getLocation().getX());
    }

    @Test
    void movingOrTakingDamageCancelsTheWarmup() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        run(steve, "/sethome base");
        server.move("Steve", "world", 40, 64, 40);
        run(steve, "/home base");
        // A shift of less than a block does not cancel the warmup, but the three-block move
        // afterwards does.
        server.move("Steve", "world", 40.5, 64, 40.2);
        server.ticks(10);
        server.move("Steve", "world", 43, 64, 40);
        assertTrue(steve.received.contains("Teleport cancelled: you moved."));
        server.ticks(60);
        // The cancelled teleport never runs, so Steve stays at 43.
        assertEquals(43.0, steve.getLocation().getX());
        run(steve, "/home base");
        // Damage during the warmup cancels it the same way.
        server.damage("Steve", 2);
        server.ticks(60);
        assertTrue(steve.received.contains("Teleport cancelled: you took damage."));
        assertEquals(43.0, steve.getLocation().getX());
    }

    @Test
    void joinDeathAndRespawnFollowTheSpawnSettings() throws Exception {
        start();
        StandInPlayer admin = op("Admin");
        server.move("Admin", "world", 30, 64, -30);
        run(admin, "/setspawn");
        StandInPlayer steve = join("Steve");
        // A new player is placed at the set spawn, x 30, and that placement leaves nothing for
        // /back.
        assertEquals(30.0, steve.getLocation().getX());
        assertEquals(List.of("There is no place to go back to."), run(steve, "/back"));

        server.move("Steve", "world", 60, 64, 60);
        server.kill("Steve");
        // Respawn goes to the set spawn, and the death spot at 60 becomes the /back target.
        server.respawn("Steve", false);
        assertEquals(30.0, steve.getLocation().getX());
        run(steve, "/back");
        server.ticks(60);
        assertEquals(60.0, steve.getLocation().getX());

        server.quit("Steve");
        server.move("Steve", "world", 90, 64, 90);
        // Without spawn.on-join, a returning player keeps the position he had; once it is true, he
        // is sent to spawn.
        server.join("Steve", false);
        server.ticks(2);
        assertEquals(90.0, steve.getLocation().getX());
        config("spawn.on-join", true);
        server.quit("Steve");
        server.join("Steve", false);
        server.ticks(2);
        assertEquals(30.0, steve.getLocation().getX());
    }
}
