/*
 * Hooks the end of class_743's tick with an empty body, so it reads and changes nothing, and the
 * tick behaves exactly as it would without it.
 */
package name.modid.mixin.client;

import net.minecraft.class_743;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_743.class)
public class KeyboardInputMixin {

    /**
     * No-op hook at the end of the keyboard input tick.
     */
    @Inject(method = "tick", at = @At("TAIL"))
    private void injectControllerInput(boolean slowDown, float slowDownFactor, CallbackInfo ci) {
    }
}
