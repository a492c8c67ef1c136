// Stand-in for the Essentials plug-in: present and enabled only, so SynoNia hands its /tpa commands over.
package standin.plugins;

import org.bukkit.plugin.java.JavaPlugin;

public class EssentialsStandIn extends JavaPlugin {
}
