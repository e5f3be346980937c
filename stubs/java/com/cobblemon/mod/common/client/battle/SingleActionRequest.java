// Stand-in for Cobblemon's SingleActionRequest: the server asking the player what one of their
// Pokémon on the field does; it is answered once it has a response (Cobblemon keeps a
// ShowdownActionResponse, here the Showdown choice as text, such as "move 1").
package com.cobblemon.mod.common.client.battle;

public class SingleActionRequest {
    private final ActiveClientBattlePokemon activePokemon;
    private String response;

    public SingleActionRequest(ActiveClientBattlePokemon activePokemon) {
        this.activePokemon = activePokemon;
    }

    public ActiveClientBattlePokemon getActivePokemon() {
        return activePokemon;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
