// Stand-in for Fabric API's HUD render event; the host fires it once a frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_332;
import net.minecraft.class_9779;

@FunctionalInterface
public interface HudRenderCallback {
    Event<HudRenderCallback> EVENT = EventFactory.createArrayBacked(HudRenderCallback.class,
            listeners -> (graphics, tickDelta) -> {
                for (HudRenderCallback listener : listeners) listener.onHudRender(graphics, tickDelta);
            });

    void onHudRender(class_332 graphics, class_9779 tickDelta);
}
