package name.modid.platform;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

public class FabricEventHandler implements EventHandler {

    @Override
    public void registerHudRender(HudRenderCallback callback) {
        // The Fabric HUD event supplies a tick counter object rather than a float, so method_60637
        // is called with true to get the float this callback takes.
        net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback.EVENT.register((graphics, tickDelta) ->
                callback.render(graphics, tickDelta.method_60637(true)));
    }

    @Override
    public void registerClientTick(ClientTickCallback callback) {
        // The callback runs once at the end of each client tick.
        ClientTickEvents.END_CLIENT_TICK.register(callback::tick);
    }

    @Override
    public void registerScreenRender(ScreenRenderCallback callback) {
        // The after-render listener is attached to each screen instance when that screen finishes
        // initializing.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            ScreenEvents.afterRender(screen).register((scr, graphics, mouseX, mouseY, tickDelta) ->
                    callback.render(scr, graphics, mouseX, mouseY, tickDelta));
        });
    }
}
