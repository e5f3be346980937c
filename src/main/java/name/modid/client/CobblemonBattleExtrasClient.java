package name.modid.client;

import name.modid.CobblemonBattleExtras;

/**
 * Client-side setup of Cobblemon Battle Extras.
 */
public class CobblemonBattleExtrasClient {

    /**
     * Sets up the HUD renderers.
     */
    public static void init() {
        // TurnCounterRenderer.init registers a new HUD callback on each call, so this should run
        // once.
        AbilityPopupRenderer.init();
        TurnCounterRenderer.init();

        CobblemonBattleExtras.LOGGER.debug("Cobblemon Battle Extras client initialized");
    }

    /**
     * Runs once every client tick: follows the current battle's messages.
     */
    public static void onClientTick() {
        // All battle following on the client goes through this per-tick call.
        BattleMessageSubscriber.tick();
    }
}
