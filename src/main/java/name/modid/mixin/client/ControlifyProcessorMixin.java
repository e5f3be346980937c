/*
 * Cancels Controlify's tick at its start whenever client.field_1755 is non-null and its class name
 * contains BattleGUI, PCGUI or Pasture. In any other case, including a null client, tick runs as
 * usual. @Pseudo with require = 0 lets loading go on when Controlify or its tick method is absent.
 */
package name.modid.mixin.client;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.isxander.controlify.Controlify", remap = false)
public class ControlifyProcessorMixin {

    /**
     * Controlify's tick method. Injecting at HEAD allows canceling to prevent processing.
     */
    @Inject(
            method = "tick",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void onTick(class_310 client, CallbackInfo ci) {
        // Skip Controlify ticking while a custom screen is open
        if (client != null && client.field_1755 != null) {
            // getName gives the package-qualified name, so a match anywhere in it counts.
            String className = client.field_1755.getClass().getName();
            if (className.contains("BattleGUI") || className.contains("PCGUI") || className.contains("Pasture")) {
                ci.cancel();
            }
        }
    }
}
