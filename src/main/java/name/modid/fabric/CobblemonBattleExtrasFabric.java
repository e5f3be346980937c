package name.modid.fabric;

import name.modid.CobblemonBattleExtras;
import name.modid.net.ServerHolder;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

/**
 * Fabric mod entrypoint for Cobblemon Battle Extras.
 * Initializes the common mod logic and stores server reference.
 */
public class CobblemonBattleExtrasFabric implements ModInitializer {

	@Override
	public void onInitialize() {
		// Initialize common mod logic
		CobblemonBattleExtras.init();

		// Store server reference for use in mixins
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			// This is set only once the server has started, so mixins firing before that see null
			// and skip sending.
			ServerHolder.CURRENT_SERVER = server;
			CobblemonBattleExtras.LOGGER.debug("Server reference stored in ServerHolder");
		});

		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// Cleared on stop so mixins do not reach a stopped server.
			ServerHolder.CURRENT_SERVER = null;
			CobblemonBattleExtras.LOGGER.debug("Server reference cleared from ServerHolder");
		});
	}
}
