// Stand-in for the Paper/Bukkit server API: only the members SynoNia and bStats call, for the stand-in server.
package org.bukkit.event;

/** Events declare one; the stand-in server dispatches by the listener method's parameter type. */
public class HandlerList {
}
