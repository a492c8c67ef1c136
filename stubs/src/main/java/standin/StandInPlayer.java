// Stand-in server (not Paper): an offline-mode player, online or remembered after a quit.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.PermissionAttachmentInfo;

public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    final Map<String, Boolean> grants = new LinkedHashMap<>();
    /** What the player received, colours stripped, clickable parts annotated. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    public final List<String> sounds = Collections.synchronizedList(new ArrayList<>());
    volatile boolean op;
    volatile boolean online;
    volatile boolean playedBefore;
    volatile boolean dead;
    volatile String locale = "en_us";
    private volatile Location location;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    /**
     * Always true here, whereas on Paper a player hidden from this one with hidePlayer cannot be
     * seen.
     */
    @Override public boolean canSee(Player other) { return true; }
    @Override public String getLocale() { return locale; }

    void place(Location to) { location = to.clone(); }

    @Override
    public boolean teleport(Location destination, PlayerTeleportEvent.TeleportCause cause) {
        if (!online || dead || destination.getWorld() == null) return false;
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), destination.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        place(event.getTo());
        server.out("[" + name + "] (teleported to " + location + ")");
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean value = effective().get(permission.toLowerCase(Locale.ROOT));
        if (value != null) return value;
        // a permission no plug-in declares is an operator's
        return op && !server.plugins().permissions.containsKey(permission.toLowerCase(Locale.ROOT));
    }

    /** Declared defaults first, then this player's grants, each passing its value on to its children. */
    private Map<String, Boolean> effective() {
        Map<String, Boolean> values = new LinkedHashMap<>();
        server.plugins().permissions.forEach((node, permission) -> {
            boolean on = switch (permission.byDefault()) {
                case "true" -> true;
                case "op" -> op;
                case "not op", "notop", "!op" -> !op;
                default -> false;
            };
            if (on) apply(values, node, true, new HashSet<>());
        });
        synchronized (grants) {
            grants.forEach((node, value) -> apply(values, node, value, new HashSet<>()));
        }
        return values;
    }

    private void apply(Map<String, Boolean> values, String node, boolean value, Set<String> seen) {
        if (!seen.add(node)) return;
        values.put(node, value);
        StandInPluginManager.Permission permission = server.plugins().permissions.get(node);
        if (permission != null)
            permission.children().forEach((child, keep) -> apply(values, child, keep == value, seen));
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> infos = new HashSet<>();
        effective().forEach((node, value) -> infos.add(new PermissionAttachmentInfo(node, value)));
        return infos;
    }

    @Override
    public void sendMessage(String message) {
        // Nothing goes to a client: the text, with its colour codes stripped, is recorded in
        // received and printed.
        String plain = ChatColor.stripColor(message);
        received.add(plain);
        server.out("[" + name + "] " + plain);
    }

    @Override
    public void playSound(Location at, String sound, float volume, float pitch) {
        // Only the sound name is recorded; the location, volume and pitch are ignored.
        sounds.add(sound);
        server.out("[" + name + "] (sound " + sound + ")");
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(BaseComponent... components) {
                StringBuilder line = new StringBuilder();
                String click = null, hover = null;
                for (BaseComponent part : components) {
                    String partClick = part.getClickEvent() == null ? null : part.getClickEvent().getValue();
                    String partHover = hover(part.getHoverEvent());
                    // The components are not sent. Each run of parts with the same click value and
                    // hover text becomes plain text followed by one {click: ...} {hover: ...}
                    // annotation, so the whole line can be checked as a string.
                    if (!Objects.equals(partClick, click) || !Objects.equals(partHover, hover)) {
                        annotate(line, click, hover);
                        click = partClick;
                        hover = partHover;
                    }
                    line.append(part.toPlainText());
                }
                annotate(line, click, hover);
                received.add(line.toString());
                server.out("[" + name + "] " + line);
            }
        };
    }

    private static void annotate(StringBuilder line, String click, String hover) {
        if (click != null) line.append(" {click: ").append(click).append('}');
        if (hover != null) line.append(" {hover: ").append(hover.replace("\n", " | ")).append('}');
    }

    private static String hover(HoverEvent event) {
        if (event == null) return null;
        StringBuilder text = new StringBuilder();
        for (Content content : event.getContents()) {
            if (!(content instanceof Text value)) continue;
            if (value.getValue() instanceof BaseComponent[] parts) for (BaseComponent part : parts) text.append(part.toPlainText());
            else text.append(value.getValue());
        }
        return ChatColor.stripColor(text.toString());
    }
}
