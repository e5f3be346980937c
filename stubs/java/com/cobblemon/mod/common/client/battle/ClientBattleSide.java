// Stand-in for Cobblemon's ClientBattleSide: the actors on one side of the client battle.
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;

public class ClientBattleSide {
    private final List<ClientBattleActor> actors = new ArrayList<>();

    public List<ClientBattleActor> getActors() {
        return actors;
    }

    /** Puts the actor on this side. */
    public void addActor(ClientBattleActor actor) {
        actors.add(actor);
        actor.setSide(this);
    }

    /** Every place on the field of this side's actors, in the order of the actors. */
    public List<ActiveClientBattlePokemon> getActiveClientBattlePokemon() {
        List<ActiveClientBattlePokemon> active = new ArrayList<>();
        for (ClientBattleActor actor : actors) {
            active.addAll(actor.getActivePokemon());
        }
        return active;
    }
}
