// Stand-in for Cobblemon's BattleMessage: one line of the Showdown protocol, such as
// "|-heal|p1a: <uuid>|100/100|[from] revive": its id ("-heal"), then its arguments.
package com.cobblemon.mod.common.api.battles.interpreter;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;

import java.util.List;
import java.util.UUID;

public class BattleMessage {
    private final String rawMessage;
    private final List<String> args;

    public BattleMessage(String rawMessage) {
        this.rawMessage = rawMessage.trim();
        // Before the first bar there is nothing, then the id, then the arguments
        List<String> parts = List.of(this.rawMessage.split("\\|"));
        this.args = parts.size() > 2 ? parts.subList(2, parts.size()) : List.of();
    }

    public String getRawMessage() {
        return rawMessage;
    }

    /** The argument at the index (0 is the first after the id), or null. */
    public String argumentAt(int index) {
        return index >= 0 && index < args.size() ? args.get(index) : null;
    }

    /**
     * The battle Pokémon named by the argument at the index, written "pnx: uuid" as Cobblemon
     * names them to Showdown, or null if the argument or the Pokémon is not there.
     */
    public BattlePokemon battlePokemon(int index, PokemonBattle battle) {
        String argument = argumentAt(index);
        if (argument == null || argument.indexOf(':') < 0) {
            return null;
        }
        UUID uuid;
        try {
            uuid = UUID.fromString(argument.substring(argument.indexOf(':') + 1).trim());
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
        for (BattleActor actor : battle.getActors()) {
            for (BattlePokemon pokemon : actor.getPokemonList()) {
                if (pokemon.getUuid().equals(uuid)) {
                    return pokemon;
                }
            }
        }
        return null;
    }
}
