// Stand-in for Cobblemon's BattleTransformPokemonHandler: updates the client's Pokémon at the
// packet's position to what the packet gives; without a battle it does nothing.
package com.cobblemon.mod.common.client.net.battle;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;

import net.minecraft.class_310;

public final class BattleTransformPokemonHandler {
    public static final BattleTransformPokemonHandler INSTANCE = new BattleTransformPokemonHandler();

    private BattleTransformPokemonHandler() {
    }

    public void handle(BattleTransformPokemonPacket packet, class_310 client) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) {
            return;
        }
        ClientBattlePokemon pokemon = battle.getPokemonFromPNX(packet.getPnx()).getSecond().getBattlePokemon();
        if (pokemon == null) {
            return;
        }
        ClientBattlePokemon update = packet.getUpdatedPokemon();
        pokemon.setDisplayName(update.getDisplayName());
        pokemon.setSpecies(update.getSpecies());
        pokemon.setAspects(update.getAspects());
        pokemon.setHpValue(update.getHpValue());
        pokemon.setMaxHp(update.getMaxHp());
    }
}
