// Stand-in for PlaceholderAPI's expansion type: only the members SynoNia and the stand-in server call.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import standin.plugins.PlaceholderApiStandIn;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Registers with the running PlaceholderAPI stand-in; false when it is absent or the id is taken. */
    public boolean register() { return PlaceholderApiStandIn.register(this); }

    public boolean unregister() { return PlaceholderApiStandIn.unregister(this); }
}
