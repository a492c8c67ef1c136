// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;

/** A flat world: solid ground below y 64, air above, unless a block was changed. */
public class World {
    private final String name;
    private final UUID id;
    private final Map<String, Material> changed = new ConcurrentHashMap<>();
    private volatile Location spawn;

    public World(String name) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("World:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.spawn = new Location(this, 0.5, 64, 0.5);
    }

    public String getName() { return name; }
    public UUID getUID() { return id; }
    public int getMinHeight() { return -64; }
    public int getMaxHeight() { return 320; }

    public Block getBlockAt(int x, int y, int z) {
        Material type = changed.get(x + "," + y + "," + z);
        if (type == null) type = y >= 64 ? Material.AIR : y == getMinHeight() ? Material.BEDROCK
                : y == 63 ? Material.GRASS_BLOCK : Material.STONE;
        return new Block(this, x, y, z, type);
    }

    public void setType(int x, int y, int z, Material type) {
        changed.put(x + "," + y + "," + z, type);
    }

    public Location getSpawnLocation() { return spawn.clone(); }

    public boolean setSpawnLocation(Location location) {
        spawn = new Location(this, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
        return true;
    }

    /** The whole flat world is always loaded. */
    public CompletableFuture<World> getChunkAtAsync(Location location) {
        // Completes at once with the world itself; Bukkit's version completes with a Chunk.
        return CompletableFuture.completedFuture(this);
    }
}
