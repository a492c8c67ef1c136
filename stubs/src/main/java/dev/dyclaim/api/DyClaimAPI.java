// Stand-in for the DyClaim claim plug-in's API that ClaimAccess reaches by reflection; claims live in the stand-in plug-in.
package dev.dyclaim.api;

import java.util.Optional;

import org.bukkit.Location;

import standin.plugins.ClaimStandIn;

public final class DyClaimAPI {
    private DyClaimAPI() {
    }

    public static boolean isAvailable() { return ClaimStandIn.running() != null; }

    public static Optional<Claim> getClaimAt(Location location) {
        ClaimStandIn plugin = ClaimStandIn.running();
        return plugin == null ? Optional.empty() : plugin.claimAt(location);
    }
}
