// Stand-in for Cobblemon's ClientBattleActor: a participant as the client sees it, with its
// Showdown id ("p1", "p2"), its name, its UUID, its team (the player's own Pokémon; the host
// fills it) and its places on the field.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_5250;

public class ClientBattleActor {
    private final String showdownId;
    private final class_5250 displayName;
    private final UUID uuid;
    private ClientBattleSide side;
    private final List<Pokemon> pokemon = new ArrayList<>();
    private final List<ActiveClientBattlePokemon> activePokemon = new ArrayList<>();

    public ClientBattleActor(String showdownId, class_5250 displayName, UUID uuid) {
        this.showdownId = showdownId;
        this.displayName = displayName;
        this.uuid = uuid;
    }

    public String getShowdownId() {
        return showdownId;
    }

    public class_5250 getDisplayName() {
        return displayName;
    }

    public UUID getUuid() {
        return uuid;
    }

    public ClientBattleSide getSide() {
        return side;
    }

    /** Set by the side the actor is added to. */
    public void setSide(ClientBattleSide side) {
        this.side = side;
    }

    public List<Pokemon> getPokemon() {
        return pokemon;
    }

    public List<ActiveClientBattlePokemon> getActivePokemon() {
        return activePokemon;
    }
}
