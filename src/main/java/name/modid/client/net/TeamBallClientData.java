/*
 * Caches, per battle actor UUID, two maps keyed by team slot: the ball name and whether that slot
 * has fainted. setTeamData replaces both maps for an actor as a whole, and updateFaintStatus then
 * edits single faint entries. The getters fall back to "poke_ball" or false when the actor or slot
 * is unknown, and clear empties both caches together. The maps are plain HashMaps with no locking;
 * the network receivers reach them only through the client's execute.
 */
package name.modid.client.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import name.modid.CobblemonBattleExtras;
import name.modid.net.payload.PokemonTeamData;

/**
 * Client cache for team ball names and faint status.
 */
public class TeamBallClientData {
    /**
     * Keyed by actor UUID, then by the slot index from PokemonTeamData.id; each setTeamData
     * replaces the inner map rather than merging into it.
     */
    private static final Map<UUID, Map<Integer, String>> TEAM_BALLS = new HashMap<>();
    private static final Map<UUID, Map<Integer, Boolean>> TEAM_FAINTED = new HashMap<>();

    /**
     * A duplicate id in team keeps the last entry's values, and an empty list still records the
     * actor, so hasData turns true with no slots.
     */
    public static void setTeamData(UUID actorUuid, List<PokemonTeamData> team) {
        Map<Integer, String> balls = new HashMap<>();
        Map<Integer, Boolean> fainted = new HashMap<>();

        for (PokemonTeamData data : team) {
            balls.put(data.id(), data.ball());
            fainted.put(data.id(), data.isKO());
        }

        TEAM_BALLS.put(actorUuid, balls);
        TEAM_FAINTED.put(actorUuid, fainted);
    }

    public static String getBallName(UUID actorUuid, int slot) {
        Map<Integer, String> balls = TEAM_BALLS.get(actorUuid);
        if (balls != null) {
            return balls.getOrDefault(slot, "poke_ball");
        }
        return "poke_ball";
    }

    public static Map<Integer, String> getTeamBalls(UUID actorUuid) {
        // Returns the live inner map when present, so edits made by a caller change the cache; an
        // unknown actor gets a fresh empty map that is not stored.
        return TEAM_BALLS.getOrDefault(actorUuid, new HashMap<>());
    }

    public static boolean hasData(UUID actorUuid) {
        return TEAM_BALLS.containsKey(actorUuid);
    }

    public static boolean isFainted(UUID actorUuid, int slot) {
        Map<Integer, Boolean> fainted = TEAM_FAINTED.get(actorUuid);
        if (fainted != null) {
            return fainted.getOrDefault(slot, false);
        }
        return false;
    }

    /**
     * Can run before setTeamData for that actor; it then creates only a faint map, so hasData
     * still reports false.
     */
    public static void updateFaintStatus(UUID actorUuid, int slot, boolean isFainted) {
        Map<Integer, Boolean> fainted = TEAM_FAINTED.get(actorUuid);
        if (fainted == null) {
            fainted = new HashMap<>();
            TEAM_FAINTED.put(actorUuid, fainted);
        }
        fainted.put(slot, isFainted);

        CobblemonBattleExtras.LOGGER.debug("[BattleExtras] Updated faint status: actor=" + actorUuid + " slot=" + slot + " fainted=" + isFainted);
    }

    public static void clear() {
        TEAM_BALLS.clear();
        TEAM_FAINTED.clear();
    }
}
