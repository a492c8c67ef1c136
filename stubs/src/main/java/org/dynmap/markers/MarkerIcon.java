// Stand-in for the dynmap web map's marker API that MapService reaches by reflection; markers are kept in memory.
package org.dynmap.markers;

public record MarkerIcon(String id) {
}
