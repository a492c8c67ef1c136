// Stand-in for the dynmap web-map plug-in: its marker API, kept in memory and listed on the console.
package standin.plugins;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.DynmapAPI;
import org.dynmap.markers.Marker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerSet;

public class DynmapStandIn extends JavaPlugin implements DynmapAPI {
    private final MarkerAPI markers = new MarkerAPI("default", "house", "portal");

    @Override
    public MarkerAPI getMarkerAPI() { return markers; }

    /** One line per marker: set, label, place and icon. */
    public List<String> listing() {
        List<String> lines = new ArrayList<>();
        for (MarkerSet set : markers.sets().values())
            for (Marker marker : set.markers())
                lines.add(set.getMarkerSetID() + " | " + marker.label() + " | " + marker.world() + " " + marker.x() + " "
                        + marker.y() + " " + marker.z() + " | " + (marker.icon() == null ? "-" : marker.icon().id()));
        return lines;
    }
}
