// Stand-in for Cobblemon's PlayerBattleActor: a player in a battle, with the player's UUID.
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

public class PlayerBattleActor extends BattleActor {

    public PlayerBattleActor(UUID playerUuid, List<BattlePokemon> pokemonList) {
        super(playerUuid, pokemonList);
    }
}
