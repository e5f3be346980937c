// Stand-in for Cobblemon's client object (com.cobblemon.mod.common.client.CobblemonClient): the
// client battle the player is in, which the host sets (Cobblemon sets it from the battle packets).
package com.cobblemon.mod.common.client;

import com.cobblemon.mod.common.client.battle.ClientBattle;

public final class CobblemonClient {
    public static final CobblemonClient INSTANCE = new CobblemonClient();

    private ClientBattle battle;

    private CobblemonClient() {
    }

    public ClientBattle getBattle() {
        return battle;
    }

    /** The battle the player is now in, or null when it has ended. */
    public void setBattle(ClientBattle battle) {
        this.battle = battle;
    }
}
