package name.modid.mixin.client;

import name.modid.client.PCPastureController;

import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injected into class_437.keyPressed, so a subclass that overrides keyPressed without calling
 * super never reaches this check.
 */
@Mixin(class_437.class)
public abstract class PCGUIKeyMixin {

    /**
     * Consumes arrow keys, WASD, and special keys on PC/Pasture screens
     * when controller navigation is active.
     */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void onKeyPressedPC(int keyCode, int scanCode, int modifiers, CallbackInfoReturnable<Boolean> cir) {
        // Only handle PC/Pasture screens
        String className = getClass().getName();
        // getClass() yields the runtime screen class, so the test sees the concrete subclass name
        // rather than class_437.
        if (!className.contains("PCGUI") && !className.contains("Pasture")) return;

        if (PCPastureController.isNavigationEnabled()) {
            // Block arrow keys, WASD and special keys
            if (keyCode == 263 || keyCode == 262 ||  // LEFT, RIGHT
                keyCode == 265 || keyCode == 264 ||  // UP, DOWN
                keyCode == 87 || keyCode == 65 ||    // W, A (up, left)
                keyCode == 83 || keyCode == 68 ||    // S, D (down, right)
                keyCode == 257 || keyCode == 32 ||   // ENTER, SPACE
                keyCode == 259) {                    // BACKSPACE
                // Besides arrows and WASD this also swallows Enter, Space and Backspace, which the
                // lower-level class_309 hook lets through.
                cir.setReturnValue(true);  // Consume the event
            }
        }
    }
}
