// Stand-in for Cobblemon's InitializeInstruction: the "|start" of a battle; invoking it marks the
// battle started (Cobblemon also sends each player the battle and the teams, which this host has
// no client for).
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

public class InitializeInstruction {
    private final BattleMessage message;

    public InitializeInstruction(BattleMessage message) {
        this.message = message;
    }

    public void invoke(PokemonBattle battle) {
        battle.setStarted(true);
    }
}
