package name.modid.mixin.client;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "dev.isxander.controlify.virtualmouse.VirtualMouseHandler", remap = false)
public class ControlifyVirtualMouseMixin {

    /**
     * The virtual mouse input handler. Injecting at HEAD allows canceling to prevent processing.
     */
    @Inject(
            method = "handleControllerInput(Ldev/isxander/controlify/controller/ControllerEntity;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void onHandleControllerInput(CallbackInfo ci) {
        class_310 client = class_310.method_1551();

        if (client != null && client.field_1755 != null) {
            String className = client.field_1755.getClass().getName();

            // Prevent virtual mouse from sending input to custom screens
            if (className.contains("BattleGUI") || className.contains("PCGUI") || className.contains("Pasture")) {
                ci.cancel();
            }
        }
    }

    /**
     * The mouse update handler. Injecting at HEAD allows canceling to prevent updates.
     */
    @Inject(
            method = "updateMouse",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void onUpdateMouse(CallbackInfo ci) {
        class_310 client = class_310.method_1551();

        if (client != null && client.field_1755 != null) {
            String className = client.field_1755.getClass().getName();

            // Prevent mouse updates in custom screens
            if (className.contains("BattleGUI") || className.contains("PCGUI") || className.contains("Pasture")) {
                ci.cancel();
            }
        }
    }

    /**
     * The screen change handler. Injecting at HEAD allows canceling to prevent processing.
     */
    @Inject(
            method = "onScreenChanged",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void onScreenChanged(CallbackInfo ci) {
        class_310 client = class_310.method_1551();

        if (client != null && client.field_1755 != null) {
            String className = client.field_1755.getClass().getName();

            // Prevent screen change processing in custom screens
            if (className.contains("BattleGUI") || className.contains("PCGUI") || className.contains("Pasture")) {
                ci.cancel();
            }
        }
    }
}
