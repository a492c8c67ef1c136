// Stand-in for the dynmap web map's marker API that MapService reaches by reflection; markers are kept in memory.
package org.dynmap.markers;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MarkerAPI {
    private final Map<String, MarkerSet> sets = new TreeMap<>();
    private final Map<String, MarkerIcon> icons = new TreeMap<>();

    public MarkerAPI(String... builtInIcons) {
        for (String icon : builtInIcons) icons.put(icon, new MarkerIcon(icon));
    }

    public synchronized MarkerSet getMarkerSet(String id) { return sets.get(id); }

    public synchronized MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> icons, boolean persistent) {
        // The icons and persistent arguments are ignored here, unlike in dynmap.
        if (sets.containsKey(id)) return null;
        MarkerSet set = new MarkerSet(this, id);
        sets.put(id, set);
        return set;
    }

    public synchronized MarkerIcon getMarkerIcon(String id) { return icons.get(id); }

    synchronized void remove(MarkerSet set) { sets.remove(set.getMarkerSetID(), set); }

    /** For the stand-in server's marker listing. */
    public synchronized Map<String, MarkerSet> sets() { return Map.copyOf(sets); }
}
