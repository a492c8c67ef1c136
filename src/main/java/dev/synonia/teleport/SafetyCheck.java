package dev.synonia.teleport;

import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Decides whether a destination is safe to put a player on.
 *
 * <p>The check is synchronous and only reads block data - it never mutates anything.
 * It therefore has to run on the destination's region thread; {@link TeleportService} arranges that.
 */
public final class SafetyCheck {

    public enum Result {
        SAFE,
        SUFFOCATION,
        HAZARD,
        FALL,
        VOID
    }

    /** Blocks that hurt a player standing in or on them. */
    private static final Set<String> HAZARDS = Set.of(
            "LAVA", "FIRE", "SOUL_FIRE", "CAMPFIRE", "SOUL_CAMPFIRE", "MAGMA_BLOCK",
            "CACTUS", "SWEET_BERRY_BUSH", "WITHER_ROSE", "POWDER_SNOW", "POINTED_DRIPSTONE");

    private SafetyCheck() {
    }

    /**
     * @param location  the foot position of the player.
     * @param maxFall   how many blocks of open air beneath the destination are tolerated.
     */
    public static Result check(Location location, int maxFall) {
        World world = location.getWorld();
        if (world == null) {
            return Result.VOID;
        }

        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        // A player is about 1.8 blocks tall; at y 64.0 the head block is floor(65.79) = 65, so
        // blocks 64 and 65 are checked.
        int head = (int) Math.floor(location.getY() + 1.79); // top of a player's body

        // Feet at the minimum height leave no room for a floor, and a head at or above the build
        // limit is outside the world.
        if (y <= world.getMinHeight() || head >= world.getMaxHeight()) {
            return Result.VOID;
        }

        // is the player standing on top of the block at their feet?
        Block floorBlock = world.getBlockAt(x, y, z);
        // True when a non-passable block at the feet has its top at or below the feet, such as a
        // slab with the player at y+0.5; the 0.001 tolerates rounding.
        boolean standingOnFace = !floorBlock.isPassable() && floorBlock.getBoundingBox().getMaxY() <= location.getY() + 0.001;

        // Hazards are checked before solidity, so a solid hazard such as a magma block reports
        // HAZARD rather than SUFFOCATION.
        for (int by = y; by <= head; by++) {
            Block body = world.getBlockAt(x, by, z);
            if (hazard(body.getType())) {
                return Result.HAZARD;
            }
            // a solid block whose top is at or below the feet (slabs, snow layers) is stood on, not inside
            if (!body.isPassable() && !(by == y && standingOnFace)) {
                return Result.SUFFOCATION;
            }
        }

        // Liquid at the feet counts as safe even with nothing solid below it.
        if (standingOnFace || floorBlock.isLiquid()) {
            // standing on a block or in liquid
            return Result.SAFE;
        }

        // walk downwards to see where this body would land
        for (int depth = 1; depth <= Math.max(0, maxFall) + 1; depth++) {
            int by = y - depth;
            // Running below the world floor means the player would fall into the void.
            if (by < world.getMinHeight()) {
                return Result.VOID;
            }
            Block below = world.getBlockAt(x, by, z);
            if (hazard(below.getType())) {
                return Result.HAZARD;
            }
            if (!below.isPassable() || below.isLiquid()) {
                // lands on solid ground or in liquid
                return Result.SAFE;
            }
        }
        // No landing found within maxFall + 1 blocks.
        return Result.FALL;
    }

    /**
     * Matched by name, so an entry in HAZARDS that is not a Material on this server simply never
     * matches.
     */
    static boolean hazard(Material material) {
        return HAZARDS.contains(material.name());
    }
}
