// Stand-in for the DyClaim claim plug-in's API that ClaimAccess reaches by reflection; claims live in the stand-in plug-in.
package dev.dyclaim.api;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** A rectangle of one world, all heights; the owner holds every right, others what they were given. */
public record Claim(UUID owner, String world, int minX, int minZ, int maxX, int maxZ, Map<UUID, Set<String>> rights) {

    public boolean contains(String worldName, int x, int z) {
        return world.equalsIgnoreCase(worldName) && x >= minX && x <= maxX && z >= minZ && z <= maxZ;
    }

    public boolean allows(UUID player, String right) {
        return owner.equals(player) || rights.getOrDefault(player, Set.of()).contains(right);
    }
}
