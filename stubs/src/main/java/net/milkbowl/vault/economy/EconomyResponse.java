// Stand-in for Vault's economy API: only the members SynoNia and the stand-in server call.
package net.milkbowl.vault.economy;

/**
 * Vault's response also carries amount, balance and error; this keeps success.
 */
public class EconomyResponse {
    private final boolean success;

    public EconomyResponse(boolean success) {
        this.success = success;
    }

    public boolean transactionSuccess() { return success; }
}
