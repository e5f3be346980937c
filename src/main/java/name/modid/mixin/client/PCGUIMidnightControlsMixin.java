/*
 * Adds two public methods under the midnightcontrols$ prefix to Cobblemon's PCGUI. One returns the
 * NONE constant of MidnightControls' ControlsMode, found by reflection, and the other always
 * returns false.
 */
package name.modid.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "com.cobblemon.mod.common.client.gui.pc.PCGUI", remap = false)
public abstract class PCGUIMidnightControlsMixin {

    /**
     * Shared by all PCGUI instances; it stays null until a lookup succeeds, so a failed lookup is
     * retried on each call.
     */
    @Unique
    private static Object cachedControlsModeNone = null;

    public Object midnightcontrols$getControlsMode() {
        try {
            if (cachedControlsModeNone == null) {
                Class<?> controlsModeClass = Class.forName("eu.midnightdust.midnightcontrols.client.compat.ControlsMode");
                cachedControlsModeNone = Enum.valueOf((Class<Enum>)controlsModeClass, "NONE");
            }
            return cachedControlsModeNone;
        } catch (Throwable t) {
            return null;
        }
    }

    public boolean midnightcontrols$isScreenControlled() {
        return false;
    }
}
