/*
 * Pairs each teleport command with a lowercase key and an economy action; TeleportService uses the
 * key for cooldown config, cooldown bookkeeping and success messages, and the action for the
 * default price.
 */
package dev.synonia.teleport;

import dev.synonia.economy.EconomyService;

/** The user-facing teleport commands that warmup, cooldowns and costs apply to. */
public enum TeleportKind {
    HOME("home", EconomyService.Action.HOME),
    WARP("warp", EconomyService.Action.WARP),
    SPAWN("spawn", EconomyService.Action.SPAWN),
    BACK("back", EconomyService.Action.BACK),
    TPA("tpa", EconomyService.Action.TPA);

    /**
     * Renaming a key changes which configured cooldown and success message apply.
     */
    private final String key;
    private final EconomyService.Action action;

    TeleportKind(String key, EconomyService.Action action) {
        this.key = key;
        this.action = action;
    }

    public String key() {
        return key;
    }

    public EconomyService.Action action() {
        return action;
    }
}
