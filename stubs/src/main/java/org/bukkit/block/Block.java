// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.BoundingBox;

public class Block {
    private final int x, y, z;
    private final Material type;

    public Block(World world, int x, int y, int z, Material type) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
    }

    public Material getType() { return type; }
    public boolean isLiquid() { return type.liquid(); }
    public boolean isPassable() { return type.height() == 0; }
    /**
     * Top y only; Bukkit's box has six bounds.
     */
    public BoundingBox getBoundingBox() { return new BoundingBox(y + type.height()); }
}
