/*
 * Runs at the start of Cobblemon's BattleMessageHandler.handle without cancelling it, so the
 * normal handling still follows. Each message component whose method_10851() result is a
 * class_2588 goes to BattleMessageSubscriber.onBattleTranslatableMessage in list order. When none
 * match and the system property battleextras.debugKeys is true, it logs the message count and the
 * class of the first component's contents.
 */
package name.modid.mixin.client;

import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;

import name.modid.client.BattleMessageSubscriber;

import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BattleMessageHandler.class)
public class CobblemonBattleMessageHandlerMixin {

    private static final Logger LOGGER = LoggerFactory.getLogger("CobblemonBattleMessageHandlerMixin");

    /**
     * remap = false makes the target name handle be used exactly as written.
     */
    @Inject(method = "handle", at = @At("HEAD"), remap = false)
    private void handle(BattleMessagePacket packet, class_310 client, CallbackInfo ci) {
        if (packet == null) return;
        // Stays false for an empty list, or for one holding only null or non-class_2588 entries,
        // and only then can the debug log below run.
        boolean anyTranslatable = false;
        for (class_2561 component : packet.getMessages()) {
            if (component == null) continue;
            if (!(component.method_10851() instanceof class_2588 tc)) continue;
            anyTranslatable = true;
            // Forward translatable contents to subscriber
            BattleMessageSubscriber.onBattleTranslatableMessage(tc);
        }
        // Catching Throwable keeps any failure in the debug logging from escaping into the
        // injected handler.
        try {
            if (!anyTranslatable && Boolean.parseBoolean(System.getProperty("battleextras.debugKeys", "false"))) {
                LOGGER.info("[CobblemonBattleMessageHandlerMixin] BattleMessagePacket had {} messages but none were TranslatableContents.", packet.getMessages().size());
                // Log the contents type of the first component for manual inspection
                class_2561 first = packet.getMessages().isEmpty() ? null : packet.getMessages().get(0);
                if (first != null && first.method_10851() != null) {
                    LOGGER.info("[CobblemonBattleMessageHandlerMixin] First message contents type: {}", first.method_10851().getClass().getName());
                }
            }
        } catch (Throwable ignored) {}
    }
}
