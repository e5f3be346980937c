// Stand-in for Cobblemon's PokemonStoreManager: gives each player's party, made empty the first
// time it is asked for.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.api.storage.party.PlayerPartyStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_5455;

public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new ConcurrentHashMap<>();

    public PlayerPartyStore getParty(UUID playerID, class_5455 registryAccess) {
        return parties.computeIfAbsent(playerID, id -> new PlayerPartyStore());
    }
}
