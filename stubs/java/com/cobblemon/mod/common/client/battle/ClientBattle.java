// Stand-in for Cobblemon's ClientBattle: the battle as the client sees it, its two sides, the
// server's pending requests to the player and the queue of battle lines.
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

public class ClientBattle {
    private final ClientBattleSide side1 = new ClientBattleSide();
    private final ClientBattleSide side2 = new ClientBattleSide();
    private final List<SingleActionRequest> pendingActionRequests = new ArrayList<>();
    private final ClientBattleMessageQueue messages = new ClientBattleMessageQueue();

    public ClientBattleSide getSide1() {
        return side1;
    }

    public ClientBattleSide getSide2() {
        return side2;
    }

    public List<ClientBattleSide> getSides() {
        return List.of(side1, side2);
    }

    public List<SingleActionRequest> getPendingActionRequests() {
        return pendingActionRequests;
    }

    public ClientBattleMessageQueue getMessages() {
        return messages;
    }

    /** The first request the player has not answered yet, or null. */
    public SingleActionRequest getFirstUnansweredRequest() {
        return pendingActionRequests.isEmpty() ? null : pendingActionRequests.get(0);
    }

    /**
     * The actor and the place on the field that a Showdown position names: "p2a" is actor p2
     * and the first place (a) on its side.
     */
    public Pair<ClientBattleActor, ActiveClientBattlePokemon> getPokemonFromPNX(String pnx) {
        for (ClientBattleSide side : getSides()) {
            for (ClientBattleActor actor : side.getActors()) {
                if (pnx.length() < 3 || !actor.getShowdownId().equals(pnx.substring(0, 2))) {
                    continue;
                }
                for (ActiveClientBattlePokemon active : side.getActiveClientBattlePokemon()) {
                    if (active.getLetter() == pnx.charAt(2)) {
                        return new Pair<>(actor, active);
                    }
                }
                throw new IllegalStateException("Invalid pnx: " + pnx + " - unknown pokemon");
            }
        }
        throw new IllegalStateException("Invalid pnx: " + pnx + " - unknown actor");
    }
}
