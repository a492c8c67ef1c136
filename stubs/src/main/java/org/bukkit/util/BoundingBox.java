// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit.util;

/** Only the vertical extent, which is all SafetyCheck reads. */
public class BoundingBox {
    private final double maxY;

    public BoundingBox(double maxY) {
        this.maxY = maxY;
    }

    public double getMaxY() { return maxY; }
}
