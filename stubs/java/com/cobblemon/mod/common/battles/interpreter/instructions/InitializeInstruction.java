// Stand-in for Cobblemon's InitializeInstruction: the "|start" of a battle. Cobblemon then sends each
// player the battle and the teams; the host here builds the client's battle itself, so invoking it
// has nothing more to do.
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

public class InitializeInstruction {

    public InitializeInstruction(BattleMessage message) {
    }

    public void invoke(PokemonBattle battle) {
    }
}
