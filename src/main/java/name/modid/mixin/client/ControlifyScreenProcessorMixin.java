package name.modid.mixin.client;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Each handler takes only CallbackInfo, dropping the ControllerEntity argument; the full
 * descriptors pin which overload is targeted, and require = 0 makes a missing one harmless.
 */
@Pseudo
@Mixin(targets = "dev.isxander.controlify.screenop.ScreenProcessor", remap = false)
public class ControlifyScreenProcessorMixin {

    /**
     * The main controller update method. Injecting at HEAD allows canceling to prevent processing.
     */
    @Inject(
            method = "onControllerUpdate(Ldev/isxander/controlify/controller/ControllerEntity;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void onControllerUpdate(CallbackInfo ci) {
        // No client parameter is available here, so it is fetched through method_1551() and
        // null-checked before field_1755 is read.
        class_310 client = class_310.method_1551();

        if (client != null && client.field_1755 != null) {
            String className = client.field_1755.getClass().getName();

            // Prevent controller input processing in custom screens
            if (className.contains("BattleGUI") || className.contains("PCGUI") || className.contains("Pasture")) {
                ci.cancel();
            }
        }
    }

    /**
     * The component navigation handler. Injecting at HEAD allows canceling to prevent processing.
     */
    @Inject(
            method = "handleComponentNavigation(Ldev/isxander/controlify/controller/ControllerEntity;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void onHandleComponentNavigation(CallbackInfo ci) {
        class_310 client = class_310.method_1551();

        if (client != null && client.field_1755 != null) {
            String className = client.field_1755.getClass().getName();

            // Prevent component navigation in custom screens
            if (className.contains("BattleGUI") || className.contains("PCGUI") || className.contains("Pasture")) {
                ci.cancel();
            }
        }
    }

    /**
     * The button handler. Injecting at HEAD allows canceling to prevent button simulation.
     */
    @Inject(
            method = "handleButtons(Ldev/isxander/controlify/controller/ControllerEntity;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void onHandleButtons(CallbackInfo ci) {
        class_310 client = class_310.method_1551();

        if (client != null && client.field_1755 != null) {
            String className = client.field_1755.getClass().getName();

            // Prevent button handling in custom screens
            if (className.contains("BattleGUI") || className.contains("PCGUI") || className.contains("Pasture")) {
                ci.cancel();
            }
        }
    }
}
