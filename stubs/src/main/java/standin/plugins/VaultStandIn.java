// Stand-in for the Vault plug-in with an in-memory economy: balances start at 0 and a withdrawal past
// the balance fails.
package standin.plugins;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.java.JavaPlugin;

public class VaultStandIn extends JavaPlugin implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this);
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregister(this);
    }

    public void setBalance(OfflinePlayer player, double amount) { balances.put(player.getUniqueId(), amount); }

    @Override public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
    @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        // Responses here carry only a success flag, unlike Vault's EconomyResponse, which also
        // reports the amount, the new balance and an error message.
        if (amount < 0 || balance < amount) return new EconomyResponse(false);
        balances.put(player.getUniqueId(), balance - amount);
        return new EconomyResponse(true);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        double balance = getBalance(player);
        if (amount < 0) return new EconomyResponse(false);
        balances.put(player.getUniqueId(), balance + amount);
        return new EconomyResponse(true);
    }

    @Override
    public String format(double amount) { return String.format(Locale.ROOT, "$%.2f", amount); }
}
