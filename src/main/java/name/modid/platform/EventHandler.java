/*
 * Describes, independent of any mod loader, how client code registers callbacks for HUD drawing,
 * client ticks and drawing after a screen renders. Each nested callback interface is the
 * single-method shape an implementation passes its arguments into.
 */
package name.modid.platform;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public interface EventHandler {

    @FunctionalInterface
    interface HudRenderCallback {
        void render(class_332 graphics, float tickDelta);
    }

    @FunctionalInterface
    interface ClientTickCallback {
        void tick(class_310 client);
    }

    void registerHudRender(HudRenderCallback callback);

    void registerClientTick(ClientTickCallback callback);

    @FunctionalInterface
    interface ScreenRenderCallback {
        void render(class_437 screen, class_332 graphics, int mouseX, int mouseY, float tickDelta);
    }

    void registerScreenRender(ScreenRenderCallback callback);
}
