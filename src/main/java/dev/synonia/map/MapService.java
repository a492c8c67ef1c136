package dev.synonia.map;

import dev.synonia.SynoNia;
import dev.synonia.model.Home;
import dev.synonia.model.Names;
import dev.synonia.model.SavedLocation;
import dev.synonia.model.Warp;
import dev.synonia.storage.PublicHomeIndex;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

/**
 * Public homes and warps as markers on the web map. The map plugin is reached only through
 * reflection, so SynoNia loads and runs without it; every change redraws the two marker sets.
 */
public class MapService {

    /**
     * These are the marker set ids. stop and redraw find the sets by them, and they head each line
     * of the map's listing.
     */
    private static final String HOMES = "synonia.public-homes";
    private static final String WARPS = "synonia.warps";

    /** Reflection handles, resolved through the map plugin's own class loader. */
    private record Api(Object markers, Method getSet, Method createSet, Method getIcon, Method createMarker,
                       Method deleteSet) {
    }

    private final SynoNia plugin;
    /**
     * Null when maps are off, the map is absent or its API could not be resolved. It is volatile
     * because refresh reads it from any thread.
     */
    private volatile Api api;
    /**
     * Set once, so repeated reloads against an unusable map log the warning only once.
     */
    private volatile boolean warned;

    public MapService(SynoNia plugin) {
        this.plugin = plugin;
    }

    /** Finds the map and draws the markers; run again on reload, when the switches may have changed. */
    public void start() {
        // The old sets are removed while the old handles are still known. Only then are the
        // handles dropped.
        stop();
        api = null;
        if (!plugin.getConfig().getBoolean("maps.enabled", true)) {
            return;
        }
        Plugin map = plugin.getServer().getPluginManager().getPlugin("dynmap");
        if (map == null || !map.isEnabled()) {
            return;
        }
        try {
            // The map's classes are not on SynoNia's class path, so they are loaded through the
            // map plugin's own loader.
            ClassLoader loader = map.getClass().getClassLoader();
            Class<?> dynmap = Class.forName("org.dynmap.DynmapAPI", true, loader);
            Class<?> markerApi = Class.forName("org.dynmap.markers.MarkerAPI", true, loader);
            Class<?> markerSet = Class.forName("org.dynmap.markers.MarkerSet", true, loader);
            Class<?> icon = Class.forName("org.dynmap.markers.MarkerIcon", true, loader);
            Object markers = dynmap.getMethod("getMarkerAPI").invoke(map);
            // With no marker API, api stays null and refresh does nothing.
            if (markers == null) {
                return;
            }
            // Every method is looked up once here, so a missing one fails at start rather than at
            // each redraw.
            api = new Api(markers, markerApi.getMethod("getMarkerSet", String.class),
                    markerApi.getMethod("createMarkerSet", String.class, String.class, Set.class, boolean.class),
                    markerApi.getMethod("getMarkerIcon", String.class),
                    markerSet.getMethod("createMarker", String.class, String.class, String.class, double.class,
                            double.class, double.class, icon, boolean.class),
                    markerSet.getMethod("deleteMarkerSet"));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            // LinkageError is caught too, since loading the map's classes can fail that way.
            if (!warned) {
                warned = true;
                plugin.getLogger().warning("The web map has no usable marker API; public homes and warps are not shown on it: "
                        + failure);
            }
            return;
        }
        redraw();
    }

    /** Redraws the markers on the next tick; safe from any thread. */
    public void refresh() {
        if (api != null) {
            // The redraw runs on the global scheduler, because refresh may be called from any
            // thread.
            plugin.scheduler().runGlobal(this::redraw);
        }
    }

    /** Removes both marker sets. */
    public void stop() {
        // api is read once, so a concurrent start that sets it to null cannot change the handles
        // midway.
        Api current = api;
        if (current == null) {
            return;
        }
        try {
            delete(current, HOMES);
            delete(current, WARPS);
        } catch (ReflectiveOperationException | RuntimeException failure) {
            plugin.getLogger().warning("Could not remove the web map markers: " + failure);
        }
    }

    private void redraw() {
        Api current = api;
        if (current == null) {
            return;
        }
        // Both sets are deleted and recreated. A removed home or warp, or a switch turned off,
        // leaves no marker behind.
        stop();
        try {
            if (plugin.getConfig().getBoolean("maps.public-homes", true)) {
                Object set = current.createSet().invoke(current.markers(), HOMES, "Public homes", null, false);
                Object icon = current.getIcon().invoke(current.markers(), "house");
                // One read per owner, however many of their homes are public.
                Map<UUID, List<Home>> shelves = new HashMap<>();
                for (PublicHomeIndex.Entry entry : plugin.publicHomes().entries()) {
                    for (Home home : shelves.computeIfAbsent(entry.owner(), plugin.homeStore()::peek)) {
                        // The index can still name a home that has since been made private or
                        // renamed. Only a home that is still public and has the same key is drawn.
                        if (home.publicHome() && home.key().equals(Names.key(entry.home()))) {
                            // The label is owner:home, for example "Steve:base".
                            marker(current, set, "home:" + entry.key(), entry.ownerName() + ":" + home.name(),
                                    home.location(), icon);
                        }
                    }
                }
            }
            if (plugin.getConfig().getBoolean("maps.warps", true)) {
                Object set = current.createSet().invoke(current.markers(), WARPS, "Warps", null, false);
                Object icon = current.getIcon().invoke(current.markers(), "portal");
                for (Warp warp : plugin.warpStore().warps()) {
                    marker(current, set, "warp:" + warp.key(), warp.name(), warp.location(), icon);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException failure) {
            plugin.getLogger().warning("Could not draw the web map markers: " + failure);
        }
    }

    private static void marker(Api api, Object set, String id, String label, SavedLocation at, Object icon)
            throws ReflectiveOperationException {
        // The last argument, false, asks for a marker that is not persistent.
        api.createMarker().invoke(set, id, label, at.world(), at.x(), at.y(), at.z(), icon, false);
    }

    private static void delete(Api api, String id) throws ReflectiveOperationException {
        Object set = api.getSet().invoke(api.markers(), id);
        if (set != null) {
            api.deleteSet().invoke(set);
        }
    }
}
