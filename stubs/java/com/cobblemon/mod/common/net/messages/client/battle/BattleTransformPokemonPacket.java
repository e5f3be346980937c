// Stand-in for Cobblemon's BattleTransformPokemonPacket: the Pokémon at a Showdown position
// ("p1a") has changed (Mega Evolution, a form change, Transform) and is now as given
// (Cobblemon sends it as a DTO; here as a ClientBattlePokemon holding the same fields).
package com.cobblemon.mod.common.net.messages.client.battle;

import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;

public class BattleTransformPokemonPacket {
    private final String pnx;
    private final ClientBattlePokemon updatedPokemon;
    private final boolean isAlly;

    public BattleTransformPokemonPacket(String pnx, ClientBattlePokemon updatedPokemon, boolean isAlly) {
        this.pnx = pnx;
        this.updatedPokemon = updatedPokemon;
        this.isAlly = isAlly;
    }

    public String getPnx() {
        return pnx;
    }

    public ClientBattlePokemon getUpdatedPokemon() {
        return updatedPokemon;
    }

    public boolean isAlly() {
        return isAlly;
    }
}
