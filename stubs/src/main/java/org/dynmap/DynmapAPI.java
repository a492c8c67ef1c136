// Stand-in for the dynmap web map's marker API that MapService reaches by reflection; markers are kept in memory.
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

public interface DynmapAPI {
    MarkerAPI getMarkerAPI();
}
