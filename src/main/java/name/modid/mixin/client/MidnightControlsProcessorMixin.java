/*
 * Cancels MidnightControls' tick at its start while client.field_1755 holds an object whose class
 * name contains BattleGUI, PCGUI or Pasture, which skips MidnightControls for that tick. @Pseudo
 * with require = 0 lets loading continue when MidnightControls is not installed.
 */
package name.modid.mixin.client;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "eu.midnightdust.midnightcontrols.client.MidnightControlsClient", remap = false)
public class MidnightControlsProcessorMixin {

    /**
     * MidnightControls' static tick method. Injecting at HEAD allows canceling to prevent processing.
     */
    @Inject(
            method = "onTick",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0
    )
    private static void onTick(class_310 client, CallbackInfo ci) {
        // The handler is static because the target onTick is static; when field_1755 is null
        // nothing is cancelled.
        if (client.field_1755 != null) {
            String className = client.field_1755.getClass().getName();
            if (className.contains("BattleGUI") || className.contains("PCGUI") || className.contains("Pasture")) {
                ci.cancel();
            }
        }
    }
}
