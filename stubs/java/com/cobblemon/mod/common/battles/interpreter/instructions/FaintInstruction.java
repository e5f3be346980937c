// Stand-in for Cobblemon's FaintInstruction: "|faint|POKEMON"; the fainting Pokémon is found
// when the instruction is made, and invoking it sets that Pokémon's health to 0.
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.interpreter.BattleMessage;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

public class FaintInstruction {
    private final BattleMessage message;
    private final BattlePokemon faintingPokemon;

    public FaintInstruction(PokemonBattle battle, BattleMessage message) {
        this.message = message;
        this.faintingPokemon = message.battlePokemon(0, battle);
        if (faintingPokemon == null) {
            throw new IllegalArgumentException("No Pokémon of this battle is " + message.argumentAt(0));
        }
    }

    public void invoke(PokemonBattle battle) {
        faintingPokemon.getEffectedPokemon().setCurrentHealth(0);
    }
}
