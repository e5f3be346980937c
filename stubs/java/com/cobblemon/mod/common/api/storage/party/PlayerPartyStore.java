// Stand-in for Cobblemon's PlayerPartyStore: a player's party, the Pokémon in the order added.
package com.cobblemon.mod.common.api.storage.party;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayerPartyStore implements Iterable<Pokemon> {
    private final List<Pokemon> pokemon = new ArrayList<>();

    public boolean add(Pokemon member) {
        return pokemon.add(member);
    }

    @Override
    public Iterator<Pokemon> iterator() {
        return pokemon.iterator();
    }
}
