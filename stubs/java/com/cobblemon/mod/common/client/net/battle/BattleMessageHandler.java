// Stand-in for Cobblemon's BattleMessageHandler: puts the lines of a battle-message packet in the
// current client battle's message queue, each as a text sequence (Cobblemon also wraps them to
// the message pane's width); without a battle it does nothing.
package com.cobblemon.mod.common.client.net.battle;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class BattleMessageHandler {
    public static final BattleMessageHandler INSTANCE = new BattleMessageHandler();

    private BattleMessageHandler() {
    }

    public void handle(BattleMessagePacket packet, class_310 client) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return;
        }
        for (class_2561 message : packet.getMessages()) {
            battle.getMessages().add(List.of(message.method_30937()));
        }
    }
}
