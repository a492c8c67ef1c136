// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit;

/** The block types the stand-in world and SafetyCheck name; height is the collision height in blocks. */
public enum Material {
    AIR(0, false), STONE(1, false), GRASS_BLOCK(1, false), BEDROCK(1, false), GLASS(1, false),
    OAK_SLAB(0.5, false), TORCH(0, false), WATER(0, true), LAVA(0, true), FIRE(0, false),
    SOUL_FIRE(0, false), CAMPFIRE(0.4375, false), SOUL_CAMPFIRE(0.4375, false), MAGMA_BLOCK(1, false),
    CACTUS(1, false), SWEET_BERRY_BUSH(0, false), WITHER_ROSE(0, false), POWDER_SNOW(0, false),
    POINTED_DRIPSTONE(1, false);

    private final double height;
    private final boolean liquid;

    Material(double height, boolean liquid) {
        this.height = height;
        this.liquid = liquid;
    }

    /**
     * Not part of Bukkit's Material; a collision height only this stub has.
     */
    public double height() { return height; }
    public boolean liquid() { return liquid; }
}
