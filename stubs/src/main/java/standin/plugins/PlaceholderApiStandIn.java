// Stand-in for the PlaceholderAPI plug-in: expansions register by identifier and %identifier_params%
// in a text is resolved through them.
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiStandIn extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-zA-Z0-9]+)_([^%]+)%");
    private static volatile PlaceholderApiStandIn running;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    @Override public void onEnable() { running = this; }
    @Override public void onDisable() { running = null; }

    public static boolean register(PlaceholderExpansion expansion) {
        PlaceholderApiStandIn plugin = running;
        return plugin != null && plugin.expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    public static boolean unregister(PlaceholderExpansion expansion) {
        PlaceholderApiStandIn plugin = running;
        return plugin != null && plugin.expansions.remove(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    /** Replaces each placeholder an expansion answers; unknown ones stay as typed. */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderApiStandIn plugin = running;
        if (plugin == null) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = plugin.expansions.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
