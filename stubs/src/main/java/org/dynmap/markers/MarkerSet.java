// Stand-in for the dynmap web map's marker API that MapService reaches by reflection; markers are kept in memory.
package org.dynmap.markers;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MarkerSet {
    private final MarkerAPI api;
    private final String id;
    private final Map<String, Marker> markers = new TreeMap<>();

    MarkerSet(MarkerAPI api, String id) {
        this.api = api;
        this.id = id;
    }

    public String getMarkerSetID() { return id; }

    public synchronized Marker createMarker(String id, String label, String world, double x, double y, double z,
                                            MarkerIcon icon, boolean persistent) {
        // The persistent argument is ignored here, unlike in dynmap.
        if (markers.containsKey(id)) return null;
        Marker marker = new Marker(id, label, world, x, y, z, icon);
        markers.put(id, marker);
        return marker;
    }

    public void deleteMarkerSet() { api.remove(this); }

    /** For the stand-in server's marker listing. */
    public synchronized List<Marker> markers() { return List.copyOf(markers.values()); }
}
