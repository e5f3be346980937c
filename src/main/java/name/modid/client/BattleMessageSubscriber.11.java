package name.modid.client;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1799;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the static tracking state for battle effects, move PP and held items,
 * plus the lookup and update helpers that read and change that state.
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Weather and terrain state
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;

    // Stat stages per Pokemon (Pokemon name -> stat name -> stage)
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();

    // Screens and hazards per side (side -> type -> turns)
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();

    // Per-Pokemon volatile statuses (Pokemon name -> status)
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();

    // Global field effects
    private static int trickRoomTurns = 0;
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>(); // side -> turns

    // Tera type tracking (Pokemon name -> tera type)
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    // Additional volatile statuses
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    // Additional field effects
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;

    // Additional per-Pokemon statuses
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    // Move PP tracking (pokemon name -> move name -> [currentPP, maxPP])
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();

    // Local player tracking
    private static String localPlayerName = null;
    private static final java.util.Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final java.util.Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    // Held items tracking (pokemon name -> item ID)
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();

    /**
     * Extract opponent Pokemon from battle sides when battle starts
     */
    private static void extractOpponentPokemonFromBattle(Object battle) {
        try {
            // Get battle sides
            Method getSide1 = battle.getClass().getMethod("getSide1");
            Method getSide2 = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);

            Object playerSide = side1;
            Object opponentSide = side2;

            // Try to determine which is player vs opponent using request
            Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequest.invoke(battle);
            if (request != null) {
                try {
                    Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemon.invoke(request);
                    if (activePokemon != null) {
                        Method getActor = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActor.invoke(activePokemon);

                        Method getActors = side1.getClass().getMethod("getActors");
                        Object actors1 = getActors.invoke(side1);
                        if (actors1 instanceof Iterable) {
                            boolean foundOnSide1 = false;
                            for (Object actor : (Iterable<?>) actors1) {
                                if (actor == requestActor) {
                                    foundOnSide1 = true;
                                    break;
                                }
                            }
                            if (foundOnSide1) {
                                playerSide = side1;
                                opponentSide = side2;
                            } else {
                                playerSide = side2;
                                opponentSide = side1;
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // Extract opponent Pokemon from opponent side
            // Use the actors' active Pokemon
            Method getActors = opponentSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(opponentSide);
            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        Method getActivePokemon = actor.getClass().getMethod("getActivePokemon");
                        Object activePokemonList = getActivePokemon.invoke(actor);
                        if (activePokemonList instanceof Iterable) {
                            for (Object activePokemon : (Iterable<?>) activePokemonList) {
                                Method getBattlePokemon = activePokemon.getClass().getMethod("getBattlePokemon");
                                Object battlePokemon = getBattlePokemon.invoke(activePokemon);
                                if (battlePokemon != null) {
                                    Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                                    Object species = getSpecies.invoke(battlePokemon);
                                    Method getName = species.getClass().getMethod("getName");
                                    String pokemonName = (String) getName.invoke(species);
                                    if (pokemonName != null && !pokemonName.isEmpty()) {
                                        opponentPokemon.add(pokemonName.toLowerCase());
                                        BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                                        LOGGER.debug("[BattleMessageSubscriber] Registered opponent Pokemon at battle start: {}", pokemonName);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon: {}", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon from battle: {}", e.getMessage());
        }
    }

    public static String getCurrentWeather() { return currentWeather; }
    public static String getCurrentTerrain() { return currentTerrain; }
    public static int getWeatherTurns() { return weatherTurns; }
    public static int getTerrainTurns() { return terrainTurns; }
    public static int getTrickRoomTurns() { return trickRoomTurns; }
    public static int getWonderRoomTurns() { return wonderRoomTurns; }
    public static int getMagicRoomTurns() { return magicRoomTurns; }
    public static int getEmbargoTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        int turns = embargo.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            LOGGER.debug("[BattleMessageSubscriber] getEmbargoTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }
    public static int getHealBlockTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        int turns = healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            LOGGER.debug("[BattleMessageSubscriber] getHealBlockTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }

    public static Map<String, Integer> getStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null) return Collections.emptyMap();
        return statStages.getOrDefault(pokemonName.toLowerCase(java.util.Locale.ROOT), Collections.emptyMap());
    }

    public static Map<String, Map<String, Integer>> getAllStatStages() {
        return statStages;
    }

    public static Map<String, Integer> getScreensForSide(String side) {
        return screens.getOrDefault(side, Collections.emptyMap());
    }

    public static Map<String, Integer> getHazardsForSide(String side) {
        return hazards.getOrDefault(side, Collections.emptyMap());
    }

    public static int getTailwindTurns(String side) {
        return tailwind.getOrDefault(side, 0);
    }

    /**
     * Get Tera type for a Pokemon
     */
    public static String getTeraType(String pokemonName) {
        if (pokemonName == null) return null;

        String lower = pokemonName.toLowerCase();

        // Check exact match first
        String teraType = terastallized.get(lower);
        if (teraType != null) {
            LOGGER.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (direct match)", teraType, pokemonName);
            return teraType;
        }

        // Then check partial matches (in case one is a substring of the other)
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            if (entry.getKey().contains(lower) || lower.contains(entry.getKey())) {
                LOGGER.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (partial match: {})",
                    entry.getValue(), pokemonName, entry.getKey());
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Check if a Pokemon is Terastallized
     */
    public static boolean isTerastallized(String pokemonName) {
        return getTeraType(pokemonName) != null;
    }

    public static boolean isIngrained(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        for (Map.Entry<String, Boolean> entry : ingrained.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAquaRing(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        for (Map.Entry<String, Boolean> entry : aquaRing.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasEmbargo(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        return embargo.containsKey(lower) && embargo.get(lower) > 0;
    }

    public static boolean hasHealBlock(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        return healBlock.containsKey(lower) && healBlock.get(lower) > 0;
    }

    public static boolean isLeechSeeded(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        boolean found = false;
        for (Map.Entry<String, Boolean> entry : leechSeeded.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                found = true;
                break;
            }
        }
        if (!leechSeeded.isEmpty()) {
            LOGGER.debug("[isLeechSeeded] Checking '{}' (lower: '{}'), leechSeeded map: {}, found: {}",
                pokemonName, lower, leechSeeded.keySet(), found);
        }
        return found;
    }

    public static boolean hasSubstitute(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        for (Map.Entry<String, Boolean> entry : hasSubstitute.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConfused(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        for (Map.Entry<String, Boolean> entry : confused.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIdentified(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        for (Map.Entry<String, Boolean> entry : identified.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a Pokemon belongs to the local player
     */
    public static boolean isLocalPlayerPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return localPlayerPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Check if a Pokemon belongs to the opponent
     */
    public static boolean isOpponentPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return opponentPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Get list of all tracked opponent Pokemon names during battle
     */
    public static java.util.List<String> getTrackedOpponentPokemon() {
        return new java.util.ArrayList<>(opponentPokemon);
    }

    /**
     * Clear volatile statuses when a Pokemon switches out
     */
    public static void clearVolatileStatus(String pokemonName) {
        if (pokemonName == null) return;
        String lower = pokemonName.toLowerCase();
        // Remove keys that match case-insensitively
        leechSeeded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        ingrained.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        aquaRing.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        hasSubstitute.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        confused.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        identified.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        soaked.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        burnedUp.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        magnetRise.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        telekinesis.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        smackDownGrounded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        LOGGER.debug("[BattleMessageSubscriber] Cleared volatile status for {}", pokemonName);
    }

    /**
     * Parse move usage: "Pokemon used Move!"
     */
    private static void parseMoveUsed(String text) {
        String lower = text.toLowerCase();
        // Look for pattern: "X used Y!" or "Owner's X used Y!"
        if (!lower.contains(" used ")) {
            return;
        }

        // Extract: "Pokemon used move!"
        int usedIdx = lower.indexOf(" used ");
        if (usedIdx <= 0) return;

        String pokemonName = text.substring(0, usedIdx).trim();
        String afterUsed = text.substring(usedIdx + 6);

        // Extract move name (stop at !)
        int endIdx = afterUsed.indexOf('!');
        if (endIdx <= 0) return;

        String moveName = afterUsed.substring(0, endIdx).trim();

        // Determine if this is the opponent's Pokemon
        // Extract just the Pokemon name (after any 's)
        String displayPokemonName = pokemonName;
        if (displayPokemonName.contains("'s ")) {
            displayPokemonName = displayPokemonName.substring(displayPokemonName.lastIndexOf("'s ") + 3);
        }

        String lowerPokemonName = displayPokemonName.toLowerCase();
        boolean isOpponent = false;

        // Only check explicit indicators for "the opposing" and "the foe's" - these are unmistakable
        if (pokemonName.toLowerCase().startsWith("the opposing ") || pokemonName.toLowerCase().startsWith("the foe's ")) {
            isOpponent = true;
            // Strip "opposing" or "foe's" from the beginning
            if (displayPokemonName.toLowerCase().startsWith("opposing ")) {
                displayPokemonName = displayPokemonName.substring(9); // Remove "opposing "
            }
            if (displayPokemonName.toLowerCase().startsWith("foe's ")) {
                displayPokemonName = displayPokemonName.substring(6); // Remove "foe's "
            }
        } else {
            // For everything else, check if Pokemon is in opponent's tracked list
            if (opponentPokemon.contains(lowerPokemonName)) {
                isOpponent = true;
            } else if (localPlayerPokemon.contains(lowerPokemonName)) {
                isOpponent = false;
            } else {
                // Fallback to player name check for " used " format with trainer possessive
                if (pokemonName.contains("'s ")) {
                    String owner = pokemonName.substring(0, pokemonName.indexOf("'s ")).trim();
                    String cleanOwner = owner.replaceAll("^_", "").replaceAll("_$", "");
                    String cleanLocal = localPlayerName != null ? localPlayerName.replaceAll("^_", "").replaceAll("_$", "") : "";
                    // If owner is not the local player, it's the opponent
                    isOpponent = !cleanOwner.equalsIgnoreCase(cleanLocal);
                }
            }
        }

        // Decrement PP for the move (only for local player's Pokemon)
        if (!isOpponent) {
            decrementMovePPWithFallback(pokemonName, moveName);
        }
    }

    /**
     * Decrement PP for a move with fallback to global tracking
     * Tries pokemonName first, falls back to searching all Pokemon
     */
    private static void decrementMovePPWithFallback(String pokemonName, String moveName) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        // Try pokemon-specific first
        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP != null && movePP.containsKey(lowerMove)) {
            int[] pp = movePP.get(lowerMove);
            if (pp[0] > 0) {
                pp[0]--;
                LOGGER.debug("[BattleMessageSubscriber] {} used {} - PP now {}/{}",
                    pokemonName, moveName, pp[0], pp[1]);
            }
            return;
        }

        // Fallback: search all Pokemon for this move
        for (Map.Entry<String, Map<String, int[]>> entry : pokemonMovePP.entrySet()) {
            Map<String, int[]> moves = entry.getValue();
            if (moves.containsKey(lowerMove)) {
                int[] pp = moves.get(lowerMove);
                if (pp[0] > 0) {
                    pp[0]--;
                    LOGGER.debug("[BattleMessageSubscriber] {} used {} (fallback via {}) - PP now {}/{}",
                        pokemonName, moveName, entry.getKey(), pp[0], pp[1]);
                }
                return;
            }
        }

        LOGGER.debug("[BattleMessageSubscriber] No PP tracked for move {} (Pokemon: {})", moveName, pokemonName);
    }

    /**
     * Decrement PP for a move
     */
    private static void decrementMovePP(String pokemonName, String moveName) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) {
            LOGGER.debug("[BattleMessageSubscriber] No PP tracked for {} yet, cannot decrement {}", pokemonName, moveName);
            return;
        }

        int[] pp = movePP.get(lowerMove);
        if (pp == null) {
            LOGGER.debug("[BattleMessageSubscriber] Move {} not tracked for {}", moveName, pokemonName);
            return;
        }

        if (pp[0] > 0) {
            pp[0]--;
            LOGGER.debug("[BattleMessageSubscriber] {} used {} - PP now {}/{}",
                pokemonName, moveName, pp[0], pp[1]);
        }
    }

    /**
     * Initialize PP data for a Pokemon's move (kept if already present)
     */
    public static void initializeMovePP(String pokemonName, String moveName, int currentPP, int maxPP) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.computeIfAbsent(lowerPokemon, k -> new ConcurrentHashMap<>());

        if (!movePP.containsKey(lowerMove)) {
            movePP.put(lowerMove, new int[] { currentPP, maxPP });
            LOGGER.debug("[BattleMessageSubscriber] Initialized PP for {}'s {}: {}/{}",
                pokemonName, moveName, currentPP, maxPP);
        }
    }

    /**
     * Get current PP for a move
     */
    public static int[] getMovePP(String pokemonName, String moveName) {
        if (pokemonName == null || moveName == null) return null;

        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) return null;

        return movePP.get(lowerMove);
    }

    /**
     * Check if we have any PP data for a Pokemon
     */
    public static boolean hasPPDataFor(String pokemonName) {
        if (pokemonName == null) return false;
        return pokemonMovePP.containsKey(pokemonName.toLowerCase());
    }

    /**
     * Get PP for any Pokemon using the move (fallback when specific Pokemon not tracked)
     * Searches ALL tracked Pokemon for the move and returns the first match
     */
    public static int[] getMovePPForAnyPokemon(String moveName) {
        if (moveName == null) return null;

        String lowerMove = moveName.toLowerCase();

        for (Map<String, int[]> moveMap : pokemonMovePP.values()) {
            if (moveMap.containsKey(lowerMove)) {
                return moveMap.get(lowerMove);
            }
        }

        return null;
    }

    /**
     * Capture and store held item for a Pokemon (called when needed)
     */
    public static void captureHeldItemIfNeeded(String pokemonName) {
        if (pokemonName == null) return;

        String lowerName = pokemonName.toLowerCase();
        // Skip if already captured
        if (heldItems.containsKey(lowerName)) return;

        try {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null) return;

            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object cobblemonInstance = instanceField.get(null);
            if (cobblemonInstance == null) return;

            Method getStorage = cobblemonInstance.getClass().getMethod("getStorage");
            Object storageInstance = getStorage.invoke(cobblemonInstance);
            if (storageInstance == null) return;

            Method getPartyMethod = null;
            Class<?> secondParamClass = null;
            for (Method m : storageInstance.getClass().getMethods()) {
                if (m.getName().equals("getParty") && m.getParameterCount() == 2) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params[0] == UUID.class) {
                        getPartyMethod = m;
                        secondParamClass = params[1];
                        break;
                    }
                }
            }

            if (getPartyMethod == null || secondParamClass == null) return;

            Object secondParam = null;
            if (secondParamClass.getName().contains("class_5455") ||
                secondParamClass.getName().contains("RegistryAccess")) {
                secondParam = mc.field_1687.method_30349();
            }
            if (secondParam == null) return;

            Object party = getPartyMethod.invoke(storageInstance, mc.field_1724.method_5667(), secondParam);
            if (party == null) return;

            for (Object partyPokemon : (Iterable<?>) party) {
                if (partyPokemon instanceof Pokemon pkm) {
                    String speciesName = pkm.getSpecies().getName().toLowerCase();
                    if (speciesName.equals(lowerName)) {
                        class_1799 heldItem = pkm.heldItem();
                        if (heldItem != null && !heldItem.method_7960()) {
                            String itemId = heldItem.method_7909().toString();
                            heldItems.put(lowerName, itemId);
                            LOGGER.debug("[BattleMessageSubscriber] Captured held item for {}: {}", pokemonName, itemId);
                        } else {
                            heldItems.put(lowerName, ""); // Mark as checked but no item
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Could not capture held item for {}: {}", pokemonName, e.getMessage());
        }
    }

    /**
     * Get held item for a Pokemon (public accessor)
     */
    public static String getHeldItem(String pokemonName) {
        if (pokemonName == null) return null;
        captureHeldItemIfNeeded(pokemonName);
        String item = heldItems.get(pokemonName.toLowerCase());
        return (item != null && !item.isEmpty()) ? item : null;
    }

}
