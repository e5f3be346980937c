// Stand-in for Cobblemon's HealInstruction: "|-heal|POKEMON|HP STATUS" (a revive adds
// "[from] revive"); invoking it sets the Pokémon's health to the HP the private message gives.
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class HealInstruction {
    private final BattleActor actor;
    private final BattleMessage publicMessage;
    private final BattleMessage privateMessage;

    /** The public message gives HP as a percentage, the private one (to the actor) as HP. */
    public HealInstruction(BattleActor actor, BattleMessage publicMessage, BattleMessage privateMessage) {
        this.actor = actor;
        this.publicMessage = publicMessage;
        this.privateMessage = privateMessage;
    }

    public void invoke(PokemonBattle battle) {
        BattlePokemon pokemon = privateMessage.battlePokemon(0, battle);
        String hpAndStatus = privateMessage.argumentAt(1);
        if (pokemon == null || hpAndStatus == null) {
            return;
        }
        String hp = hpAndStatus.trim().split(" ")[0].split("/")[0];
        try {
            pokemon.getEffectedPokemon().setCurrentHealth((int) Float.parseFloat(hp));
        } catch (NumberFormatException notANumber) {
            // Not an HP value: nothing to heal
        }
    }
}
