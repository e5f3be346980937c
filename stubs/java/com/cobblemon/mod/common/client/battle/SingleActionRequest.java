// Stand-in for Cobblemon's SingleActionRequest: the server asking the player what one of their
// Pokémon on the field does.
package com.cobblemon.mod.common.client.battle;

public class SingleActionRequest {
    private final ActiveClientBattlePokemon activePokemon;

    public SingleActionRequest(ActiveClientBattlePokemon activePokemon) {
        this.activePokemon = activePokemon;
    }

    public ActiveClientBattlePokemon getActivePokemon() {
        return activePokemon;
    }
}
