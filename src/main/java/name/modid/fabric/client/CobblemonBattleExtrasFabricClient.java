package name.modid.fabric.client;

import name.modid.CobblemonBattleExtras;
import name.modid.client.BattleLogScreen;
import name.modid.client.CobblemonBattleExtrasClient;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;

/**
 * Fabric client-side entrypoint for Cobblemon Battle Extras.
 * Initializes client-only rendering logic and network payload receivers.
 */
public class CobblemonBattleExtrasFabricClient implements ClientModInitializer {

    /**
     * Static so the tick lambda below can read the mapping after registration.
     */
    private static class_304 battleLogKeyMapping;

    /**
     * Payload receivers are registered first, before rendering init and the tick handlers.
     */
    @Override
    public void onInitializeClient() {
        CobblemonBattleExtras.LOGGER.debug("Cobblemon Battle Extras Fabric client initializing...");

        // Register network payload classes and receivers for both S2C payloads
        FabricClientNetworkRegistration.register();

        // Initialize client-side rendering
        CobblemonBattleExtrasClient.init();

        // Register client tick handler
        ClientTickEvents.END_CLIENT_TICK.register(client -> CobblemonBattleExtrasClient.onClientTick());

        // Register keybinding (default: B)
        battleLogKeyMapping = new class_304(
            "key.cobblemon-battle-extras.battle_logs",
            66,
            "category.cobblemon-battle-extras"
        );
        // The mapping is registered during client init. The tick handler below only polls it.
        KeyBindingHelper.registerKeyBinding(battleLogKeyMapping);

        // Register tick event to check for keybind press
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Each pass of the loop handles one press, so several presses in one tick are all
            // handled within that tick.
            while (battleLogKeyMapping.method_1436()) {
                // Only open when no other screen is shown
                if (client.field_1755 == null) {
                    BattleLogScreen.open();
                }
            }
        });

        CobblemonBattleExtras.LOGGER.debug("Cobblemon Battle Extras Fabric client initialized!");
    }
}
