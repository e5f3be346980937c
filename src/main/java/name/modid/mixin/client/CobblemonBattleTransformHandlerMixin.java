/*
 * Injects at the head of Cobblemon's transform-Pokemon packet handler, so BattleMessageSubscriber
 * receives each transform packet before Cobblemon's own handling runs. The injection never
 * cancels, so Cobblemon's handler then proceeds as normal. Remapping is off because the target
 * method belongs to Cobblemon.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.net.battle.BattleTransformPokemonHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;

import name.modid.client.BattleMessageSubscriber;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BattleTransformPokemonHandler.class)
public class CobblemonBattleTransformHandlerMixin {

    @Inject(method = "handle", at = @At("HEAD"), remap = false)
    private void handle(BattleTransformPokemonPacket packet, class_310 client, CallbackInfo ci) {
        // Forward the transform packet to the subscriber (Mega Evolution)
        BattleMessageSubscriber.onBattleTransformPacket(packet);
    }
}
