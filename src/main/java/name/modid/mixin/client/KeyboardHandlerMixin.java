package name.modid.mixin.client;

import name.modid.client.PCPastureController;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks keyPress on class_309 at HEAD, before any screen sees the key; cancelling drops the event
 * entirely.
 */
@Mixin(class_309.class)
public abstract class KeyboardHandlerMixin {

    /**
     * Shadowed final field of class_309, read to find the open screen in field_1678.field_1755.
     */
    @Shadow @Final private class_310 field_1678;

    /**
     * Intercepts keyboard events at the lowest level to block arrow keys and WASD
     * on PC/Pasture screens when controller navigation is enabled.
     */
    @Inject(method = "keyPress", at = @At("HEAD"), cancellable = true)
    private void onKeyPress(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
        // Only handle key press/repeat events, not releases
        if (action == 0) return; // 0 = GLFW_RELEASE

        // Check if we're in PC/Pasture screen
        if (this.field_1678.field_1755 != null) {
            // BattleGUI is not matched here, unlike in the Controlify mixins, so battle screens
            // still receive these keys. Press and repeat both pass the release check above.
            String className = this.field_1678.field_1755.getClass().getName();
            if (className.contains("PCGUI") || className.contains("Pasture")) {
                // Prevent navigation keys from reaching custom screens when navigation is enabled
                if (PCPastureController.isNavigationEnabled()) {
                    // Block arrow keys and WASD
                    if (key == 263 || key == 262 ||  // LEFT, RIGHT
                        key == 265 || key == 264 ||  // UP, DOWN
                        key == 87 || key == 65 ||    // W, A (up, left)
                        key == 83 || key == 68) {    // S, D (down, right)
                        ci.cancel();
                    }
                }
            }
        }
    }
}
