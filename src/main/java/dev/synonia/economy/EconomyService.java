/*
 * Decides what a player action costs, and takes or returns that money through whichever Vault
 * Economy provider is registered. The provider is looked up at construction and on reload, and the
 * service register and unregister event handlers keep it current. It is held in a volatile field
 * that each method reads once into a local. price yields the amount to charge, withdraw debits it
 * and hands back a Withdrawal, and that Withdrawal's refund can put the money back once. A
 * disabled config flag, the bypass permission, a non-positive or non-finite amount, or an absent
 * provider all make an action free.
 */
package dev.synonia.economy;

import dev.synonia.SynoNia;

import java.util.Locale;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.RegisteredServiceProvider;

/// Money gate for player actions backed by a Vault economy provider. A missing provider
/// makes every action free.
public class EconomyService implements Listener {

    /// A single full-amount debit that can be returned at most once.
    /// A null provider represents a free debit.
    public final class Withdrawal {
        private final Player player;
        private final Economy provider;
        private final double amount;
        /**
         * Marks the single allowed refund; once set, every later refund call returns false.
         */
        private boolean refunded;

        private Withdrawal(Player player, Economy provider, double amount) {
            this.player = player;
            this.provider = provider;
            this.amount = amount;
        }

        public double amount() { return amount; }

        /// Returns false when already refunded or when the deposit failed or is uncertain.
        public boolean refund() {
            if (refunded) return false;
            // Set before the deposit is attempted, so a failed or thrown deposit still uses up the
            // one refund and later calls do not retry it.
            refunded = true;
            // Free debits, with a null provider or a zero amount, report success without touching
            // any economy.
            if (provider == null || amount == 0.0) return true;
            try {
                EconomyResponse response = provider.depositPlayer(player, amount);
                if (response != null && response.transactionSuccess()) return true;
            } catch (RuntimeException ignored) {
            }
            // Reached when the response is null or unsuccessful, or the deposit threw; it is
            // unknown whether the money arrived, so the player UUID and amount are logged.
            plugin.getLogger().severe("Refund failed or is uncertain for "
                + player.getUniqueId() + " (" + amount + "); manual reconciliation required.");
            return false;
        }
    }

    public enum Action { HOME, WARP, SPAWN, SETHOME, BACK, TPA }

    private final SynoNia plugin;
    /**
     * Replaced by the event handlers while other methods read it; volatile makes the latest write
     * visible, and each method copies it once so a single call uses one provider throughout.
     */
    private volatile Economy economy;

    public EconomyService(SynoNia plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        economy = provider();
        // Warns only when prices are on; with prices off a missing provider changes nothing.
        if (enabled() && economy == null) {
            plugin.getLogger().warning("Prices are enabled, but Vault or an "
                + "economy provider is missing; every action stays free.");
        }
    }

    public boolean enabled() {
        return plugin.getConfig().getBoolean("economy.enabled", false);
    }

    public double price(Player player, Action action) {
        if (!enabled()) return 0.0;
        // The key is the lowercased enum name, e.g. Action.SETHOME reads economy.prices.sethome; a
        // missing key gives 0.0, which the overload below turns into free.
        return price(player, plugin.getConfig()
            .getDouble("economy.prices." + action.name().toLowerCase(Locale.ROOT), 0.0));
    }

    public double price(Player player, double amount) {
        if (!enabled() || player.hasPermission("synonia.bypass.economy")) return 0.0;
        // NaN, infinities, zero and negatives all become 0.0, e.g. a configured -5 charges
        // nothing.
        if (!Double.isFinite(amount) || amount <= 0.0) return 0.0;
        // With no provider the charge could not be collected, so the price drops to zero and the
        // action is allowed.
        return available() ? amount : 0.0;
    }

    public boolean available() {
        return economy != null;
    }

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        // Re-queries the services manager instead of reading the event, so the field follows
        // whatever registration is current for Economy.
        economy = provider();
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        Economy current = provider();
        // Fires for any service type; if the lookup still returns the exact instance being
        // unregistered the field is cleared, otherwise it takes the looked-up provider, which may
        // be null.
        economy = current == null || current != event.getProvider().getProvider() ? current : null;
    }

    /// A failed balance or Vault call is treated as insufficient funds.
    public boolean has(Player player, double amount) {
        // Non-positive amounts are always affordable, matching the free path in withdraw.
        if (amount <= 0.0) return true;
        Economy provider = economy;
        try {
            return provider != null && provider.has(player, amount);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Economy balance query failed: " + exception.getMessage());
            return false;
        }
    }

    /// Deducts the full amount; returns null when the player cannot pay or the provider fails.
    public Withdrawal withdraw(Player player, double amount) {
        // Non-positive amounts give a free Withdrawal with a null provider, so callers can refund
        // it like any other.
        if (amount <= 0.0) return new Withdrawal(player, null, 0.0);
        Economy provider = economy;
        // A missing provider or a failed balance check returns null before any debit is attempted.
        if (provider == null || !has(player, amount)) return null;
        try {
            EconomyResponse response = provider.withdrawPlayer(player, amount);
            // The Withdrawal keeps the provider that made the debit, so a refund goes through it
            // even if the field has since changed.
            return response != null && response.transactionSuccess()
                ? new Withdrawal(player, provider, amount) : null;
        } catch (RuntimeException exception) {
            // An exception leaves it unknown whether money was taken, so the withdrawal is treated
            // as failed and logged for manual checking.
            plugin.getLogger().severe("Economy withdrawal result is uncertain for "
                + player.getUniqueId() + "; manual reconciliation required: " + exception.getMessage());
            return null;
        }
    }

    public String format(double amount) {
        Economy provider = economy;
        if (provider != null) {
            try {
                return provider.format(amount);
            } catch (RuntimeException ignored) {
            }
        }
        // Used when there is no provider or its format throws, e.g. 12.5 becomes 12.50;
        // Locale.ROOT fixes the decimal separator as a dot.
        return String.format(Locale.ROOT, "%.2f", amount);
    }

    private Economy provider() {
        // Without the Vault plugin there is nothing to look up, so null is returned before the
        // services manager is asked.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) return null;
        try {
            RegisteredServiceProvider<Economy> registration = plugin.getServer().getServicesManager()
                .getRegistration(Economy.class);
            return registration == null ? null : registration.getProvider();
        } catch (LinkageError | RuntimeException exception) {
            // Linkage or provider errors leave the economy integration disabled.
            return null;
        }
    }
}
