package dev.synonia.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.synonia.ServerHarness;
import dev.synonia.rank.RankRules;
import dev.synonia.util.Colors;

import java.nio.file.Files;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** Name resolution and the force word, rank rules, the economy's refund, and how texts are rendered. */
class CommandRulesTest extends ServerHarness {

    @Test
    void playerNamesResolveOnlineThenKnownOfflineAndTheForceWordIsRead() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        join("Alex");
        // Alex quits here, so later lookups of Alex can only succeed through the known offline
        // players.
        server.quit("Alex");
        assertSame(steve, Commands.player("Steve"));
        // Lookup ignores case: "steve" finds the same online object as "Steve".
        assertSame(steve, Commands.player("steve"));
        // "ALEX" finds the offline player, whose name comes back with its own case, "Alex".
        assertEquals("Alex", Commands.player("ALEX").getName());
        assertFalse(Commands.player("Alex").isOnline());
        assertNull(Commands.player("Nobody"));

        // force(args, index) reads the word at that index, and "FORCE" matches whatever its case.
        // "zorla" is accepted as well.
        assertTrue(Commands.force(new String[]{"base", "FORCE"}, 1));
        assertTrue(Commands.force(new String[]{"zorla"}, 0));
        // Index 1 is past the end of a one-word array, which gives false rather than an exception.
        assertFalse(Commands.force(new String[]{"base"}, 1));
        assertFalse(Commands.force(new String[]{"base", "now"}, 1));
    }

    @Test
    void theHighestLimitAndTheLowestCooldownNodeWin() throws Exception {
        start();
        StandInPlayer steve = join("Steve");
        RankRules ranks = plugin().ranks();
        // With no limit node the limit is 3.
        assertEquals(3, ranks.homeLimit(steve));
        server.console("perm Steve synonia.limit.5");
        server.console("perm Steve synonia.limit.12");
        server.console("perm Steve synonia.limit.40 false");
        // The node set to false and the non-numeric "9x" are both ignored. Of 5, 12, 40 and 9x,
        // only 5 and 12 count, and the highest, 12, wins.
        server.console("perm Steve synonia.limit.9x");
        assertEquals(12, ranks.homeLimit(steve));
        // The unlimited node outranks every number and yields RankRules.UNLIMITED.
        server.console("perm Steve synonia.limit.unlimited");
        assertEquals(RankRules.UNLIMITED, ranks.homeLimit(steve));

        server.console("perm Steve synonia.cooldown.30");
        server.console("perm Steve synonia.cooldown.10");
        // Between the cooldown nodes 30 and 10 the lowest wins, overriding the default of 60
        // passed in.
        assertEquals(10, ranks.cooldownSeconds(steve, 60));
        // With permission overrides turned off, the default of 60 comes back even though the nodes
        // are still set.
        config("cooldown.permission-overrides", false);
        assertEquals(60, ranks.cooldownSeconds(steve, 60));
    }

    @Test
    void aSethomeWhoseSaveFailsIsRefunded() throws Exception {
        start("Vault");
        StandInPlayer steve = join("Steve");
        Economy vault = (Economy) server.getPluginManager().getPlugin("Vault");
        config("economy.enabled", true);
        config("economy.prices.sethome", 4.0);
        server.console("balance Steve 10");
        Files.createDirectories(data(""));
        // A plain file where the homes folder should be makes the save fail.
        Files.writeString(data("homes"), "not a folder");
        assertEquals(List.of("That could not be saved. Please tell an admin."), run(steve, "/sethome base"));
        // After the failed save the balance is still 10, so none of the 4 remains charged.
        assertEquals(10.0, vault.getBalance(steve));
        Files.delete(data("homes"));
        // With the blocker deleted the save works. It reports 1 of the limit of 3, and 10 - 4
        // leaves 6.
        assertEquals(List.of("Home base set. (1/3)", "Charged $4.00."), run(steve, "/sethome base"));
        assertEquals(6.0, vault.getBalance(steve));
        server.console("balance Steve 1");
        // A balance of 1 is below the price of 4, so the command is refused with the needed
        // amount.
        assertEquals(List.of("You need $4.00 for that."), run(steve, "/sethome other"));
    }

    @Test
    void textsRenderMiniMessageAndLegacyCodesButNotPlaceholderValues() throws Exception {
        // The hex tag becomes §x followed by each hex digit prefixed with §, and the legacy &c
        // becomes §c.
        assertEquals("\u00A7x\u00A74\u00A7a\u00A7d\u00A7e\u00A78\u00A70Hi \u00A7cthere", Colors.color("<#4ade80>Hi &cthere"));
        // escapeTags makes "<b>" come back as literal text rather than a bold tag.
        assertEquals("<b>", Colors.color(Colors.escapeTags("<b>")));
        // A trailing backslash in escaped text must not swallow the next real tag: "<red>" after
        // it still renders as §c.
        assertEquals("x\\\u00A7cy", Colors.color(Colors.escapeTags("x\\") + "<red>y"));
        assertEquals("x\\ y", Colors.color(Colors.escapeTags("x\\") + " y"));
        start();
        StandInPlayer steve = join("Steve");
        // A home name the player typed is echoed literally, so "<bold>" inside it is not turned
        // into formatting.
        assertEquals(List.of("No home named <bold>x."), run(steve, "/home <bold>x"));
    }
}
