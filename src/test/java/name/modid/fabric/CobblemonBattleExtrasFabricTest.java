/*
 * Loads the host through GameHost.load(), then fires the Fabric SERVER_STARTED and SERVER_STOPPED
 * events for one server, checking that ServerHolder.CURRENT_SERVER holds that same instance after
 * the start and is null again after the stop.
 */
package name.modid.fabric;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import name.modid.GameHost;
import name.modid.net.ServerHolder;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class CobblemonBattleExtrasFabricTest {

    @Test
    void entrypointsKeepTheRunningServer() {
        GameHost.load();
        MinecraftServer server = new MinecraftServer();

        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        assertSame(server, ServerHolder.CURRENT_SERVER);

        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        assertNull(ServerHolder.CURRENT_SERVER);
    }
}
