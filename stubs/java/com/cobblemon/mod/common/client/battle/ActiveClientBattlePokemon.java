// Stand-in for Cobblemon's ActiveClientBattlePokemon: one of an actor's places on the field and
// the Pokémon in it (null when empty). Its letter is its place on its side: a, b, c.
package com.cobblemon.mod.common.client.battle;

import java.util.List;

public class ActiveClientBattlePokemon {
    private final ClientBattleActor actor;
    private ClientBattlePokemon battlePokemon;

    public ActiveClientBattlePokemon(ClientBattleActor actor, ClientBattlePokemon battlePokemon) {
        this.actor = actor;
        setBattlePokemon(battlePokemon);
    }

    public ClientBattleActor getActor() {
        return actor;
    }

    public ClientBattlePokemon getBattlePokemon() {
        return battlePokemon;
    }

    public void setBattlePokemon(ClientBattlePokemon battlePokemon) {
        this.battlePokemon = battlePokemon;
        if (battlePokemon != null) {
            battlePokemon.setActor(actor);
        }
    }

    public char getLetter() {
        List<ActiveClientBattlePokemon> places = actor.getSide() != null
            ? actor.getSide().getActiveClientBattlePokemon()
            : actor.getActivePokemon();
        return (char) ('a' + places.indexOf(this));
    }

    /** Its Showdown position: the actor's id and its letter ("p1a"). */
    public String getPNX() {
        return actor.getShowdownId() + getLetter();
    }
}
