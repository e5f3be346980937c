// Stand-in for Cobblemon's BattlePokemon: a Pokémon taking part in a battle, for its actor.
// The effected Pokémon is the one the battle changes (the original itself unless the host gives a copy).
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.UUID;

public class BattlePokemon {
    private final Pokemon originalPokemon;
    private final Pokemon effectedPokemon;
    private BattleActor actor;

    public BattlePokemon(Pokemon originalPokemon, Pokemon effectedPokemon) {
        this.originalPokemon = originalPokemon;
        this.effectedPokemon = effectedPokemon;
    }

    public BattlePokemon(Pokemon originalPokemon) {
        this(originalPokemon, originalPokemon);
    }

    public Pokemon getOriginalPokemon() {
        return originalPokemon;
    }

    public Pokemon getEffectedPokemon() {
        return effectedPokemon;
    }

    public UUID getUuid() {
        return effectedPokemon.getUuid();
    }

    public int getHealth() {
        return effectedPokemon.getCurrentHealth();
    }

    public BattleActor getActor() {
        return actor;
    }

    /** Set by the actor whose team this Pokémon is in. */
    public void setActor(BattleActor actor) {
        this.actor = actor;
    }
}
