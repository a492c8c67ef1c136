package dev.synonia.teleport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** SafetyCheck's results and TpaService's expiry, replacement and toggle. */
class TeleportRulesTest {

    /**
     * All safety cases share this world, and a block set in one case stays for later ones. Each
     * block case therefore uses its own x and z column.
     */
    private final World world = new World("world");

    private SafetyCheck.Result at(double x, double y, double z, int maxFall) {
        return SafetyCheck.check(new Location(world, x, y, z), maxFall);
    }

    @Test
    void safetyCheckJudgesTheDestination() {
        assertEquals(SafetyCheck.Result.SAFE, at(0.5, 64, 0.5, 3));
        // The same column is SAFE at y 64 and SUFFOCATION at y 60.
        assertEquals(SafetyCheck.Result.SUFFOCATION, at(0.5, 60, 0.5, 3));
        assertEquals(SafetyCheck.Result.SAFE, at(0.5, 67, 0.5, 3));
        // With maxFall 3, y 67 is still SAFE but y 68 is FALL.
        assertEquals(SafetyCheck.Result.FALL, at(0.5, 68, 0.5, 3));
        assertEquals(SafetyCheck.Result.VOID, at(0.5, -64, 0.5, 3));
        // Both y -64 and y 319 count as VOID.
        assertEquals(SafetyCheck.Result.VOID, at(0.5, 319, 0.5, 3));
        world.setType(1, 65, 1, Material.LAVA);
        // Lava one block above feet at 64 makes the spot a HAZARD.
        assertEquals(SafetyCheck.Result.HAZARD, at(1.5, 64, 1.5, 3));
        world.setType(2, 63, 2, Material.MAGMA_BLOCK);
        // Magma just below the feet is a HAZARD too.
        assertEquals(SafetyCheck.Result.HAZARD, at(2.5, 64, 2.5, 3));
        world.setType(3, 64, 3, Material.OAK_SLAB);
        // Standing on a slab at 64.5 is SAFE.
        assertEquals(SafetyCheck.Result.SAFE, at(3.5, 64.5, 3.5, 3));
        world.setType(4, 70, 4, Material.WATER);
        // Water at the feet makes y 70 SAFE even with maxFall 0, where y 68 in open air failed
        // with 3.
        assertEquals(SafetyCheck.Result.SAFE, at(4.5, 70, 4.5, 0));
    }

    private final UUID steve = UUID.randomUUID();
    private final UUID alex = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    @Test
    void tpaRequestsExpireAndAreTakenNewestFirst() {
        TpaService tpa = new TpaService();
        assertEquals(TpaService.SendResult.SENT, tpa.send(steve, "Steve", alex, "Alex", TpaService.Direction.TO, 1000, 0));
        assertEquals(TpaService.SendResult.SENT, tpa.send(bob, "Bob", alex, "Alex", TpaService.Direction.HERE, 1000, 500));
        // take with a null name picks the newest request, Bob's, sent at 500.
        assertEquals("Bob", tpa.take(alex, null, 600).senderName());
        // Steve's request, sent at 0 with lifetime 1000, has expired by 1001.
        assertEquals(List.of(), tpa.incoming(alex, 1001));
        assertNull(tpa.take(alex, "Steve", 1001));
        assertEquals(TpaService.SendResult.SELF, tpa.send(steve, "Steve", steve, "Steve", TpaService.Direction.TO, 1000, 0));
    }

    @Test
    void aNewRequestReplacesTheSendersOpenOne() {
        TpaService tpa = new TpaService();
        tpa.send(steve, "Steve", alex, "Alex", TpaService.Direction.TO, 1000, 0);
        // Steve's second request, to Bob, replaces his open one to Alex, so Alex's inbox is empty.
        assertEquals(TpaService.SendResult.REPLACED, tpa.send(steve, "Steve", bob, "Bob", TpaService.Direction.TO, 1000, 10));
        assertEquals(List.of(), tpa.incoming(alex, 20));
        assertEquals(1, tpa.incoming(bob, 20).size());
        // The request to Bob expired at 1010, so a new one at 2000 is SENT, not REPLACED.
        assertEquals(TpaService.SendResult.SENT, tpa.send(steve, "Steve", alex, "Alex", TpaService.Direction.TO, 1000, 2000));
        // The last send was at 2000, and a 5000 cooldown ends at 7000. At 4000 that leaves 3000.
        assertEquals(3000, tpa.cooldownRemaining(steve, 5000, 4000));
        assertEquals(1, tpa.cancel(steve, 2100).size());
        assertEquals(List.of(), tpa.incoming(alex, 2100));
    }

    @Test
    void toggledOffPlayersAreSkipped() {
        TpaService tpa = new TpaService();
        // toggle returns the new state, so false means Alex now refuses requests.
        assertFalse(tpa.toggle(alex));
        assertEquals(TpaService.SendResult.TARGET_DISABLED, tpa.send(steve, "Steve", alex, "Alex", TpaService.Direction.TO, 1000, 0));
        Map<UUID, String> everyone = new LinkedHashMap<>(Map.of(alex, "Alex"));
        everyone.put(bob, "Bob");
        // The LinkedHashMap fixes the order. sendAll skips Alex, who is toggled off, and lists
        // only Bob.
        assertEquals(List.of(bob), tpa.sendAll(steve, "Steve", everyone, 1000, 0));
        assertTrue(tpa.toggle(alex));
        assertTrue(tpa.accepting(alex));
    }
}
