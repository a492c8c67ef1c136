// Stand-in for Folia's scheduler API, which SynoNia compiles against; the stand-in server is not Folia, so nothing calls it.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    /**
     * Folia's cancel returns a CancelledState; this one returns nothing.
     */
    void cancel();
}
