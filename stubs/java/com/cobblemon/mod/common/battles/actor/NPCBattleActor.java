// Stand-in for Cobblemon's NPCBattleActor: an NPC trainer in a battle, with the NPC entity's UUID
// (Cobblemon takes the NPC entity itself; here only its UUID is kept).
package com.cobblemon.mod.common.battles.actor;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

public class NPCBattleActor extends BattleActor {

    public NPCBattleActor(UUID npcUuid, List<BattlePokemon> pokemonList) {
        super(npcUuid, pokemonList);
    }
}
