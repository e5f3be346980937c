// Stand-in for Cobblemon's PokemonBattle: a battle between two sides; its actors are those of
// side 1 then those of side 2.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleSide;

import java.util.ArrayList;
import java.util.List;

public class PokemonBattle {
    private final BattleSide side1;
    private final BattleSide side2;

    public PokemonBattle(BattleSide side1, BattleSide side2) {
        this.side1 = side1;
        this.side2 = side2;
    }

    public BattleSide getSide1() {
        return side1;
    }

    public BattleSide getSide2() {
        return side2;
    }

    public Iterable<BattleActor> getActors() {
        List<BattleActor> actors = new ArrayList<>(side1.getActors());
        actors.addAll(side2.getActors());
        return actors;
    }
}
