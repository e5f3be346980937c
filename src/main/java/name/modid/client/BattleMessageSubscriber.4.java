package name.modid.client;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2561;
import net.minecraft.class_2588;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // State tracking
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();

    // Volatile status tracking
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();  // Foresight/Miracle Eye
    private static int trickRoomTurns = 0;

    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();

    // Remaining turns of Magnet Rise per Pokemon
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();

    // Remaining turns of Telekinesis per Pokemon
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();

    // Pokemon grounded by Smack Down
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    // Field conditions
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();

    // Remaining turns of Heal Block per Pokemon
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    // Weather/terrain decrement is tied to the turn number
    private static int weatherStartTurn = 0;
    private static int currentTurnNumber = 0;

    // Multi-part message accumulation
    private static String lastPokemonName = null;
    private static String pendingStatMessage = null;
    private static long lastMessageTime = 0L;

    private static String hazardDisplayName(String hazardId) {
        if (hazardId == null) return "";
        String id = hazardId.toLowerCase(Locale.ROOT);
        if (id.contains("stealthrock")) return "Stealth Rock";
        if (id.contains("toxicspikes")) return "Toxic Spikes";
        if (id.contains("spikes")) return "Spikes";
        if (id.contains("stickyweb")) return "Sticky Web";
        return "";
    }

    /**
     * Apply stat boost/drop to state tracking.
     * Severity mapping: slight=±1, sharp=±2, drastic=±3, max=±6; stages are clamped to [-6, 6].
     */
    private static void tryApplyStatBoost(String[] parts, Object[] args, boolean isBoost) {
        try {
            if (parts.length < 4 || args == null || args.length < 2) return;

            String severity = parts[3];

            String pokemon = safeExtractPokemonNameFromArgs(args, 0);
            String stat = safeExtractStatIdFromArgs(args, 1);

            LOGGER.debug("[BattleMessageSubscriber] tryApplyStatBoost: pokemon={}, stat={}, severity={}, isBoost={}",
                pokemon, stat, severity, isBoost);

            if (pokemon == null || stat == null) return;

            Map<String, Integer> stages = statStages.computeIfAbsent(pokemon.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>());

            int delta = switch (severity) {
                case "1", "slight" -> 1;
                case "2", "sharp" -> 2;
                case "3", "drastic" -> 3;
                case "max" -> 6;
                default -> {
                    LOGGER.warn("[BattleMessageSubscriber] Unknown severity '{}', defaulting to 1", severity);
                    yield 1;
                }
            };

            int current = stages.getOrDefault(stat, 0);
            int next = isBoost ? Math.min(6, current + delta) : Math.max(-6, current - delta);
            stages.put(stat, next);

            LOGGER.debug("[BattleMessageSubscriber] Stat change applied: {} {} {} -> {} (delta={})", 
                pokemon, stat, current, next, isBoost ? delta : -delta);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Focus Energy: sets the Pokemon's Crit stage to +2.
     */
    private static void tryApplyFocusEnergy(Object[] args) {
        try {
            if (args == null || args.length < 1) {
                LOGGER.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: No args provided");
                return;
            }

            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) {
                LOGGER.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: Failed to extract Pokemon name");
                return;
            }

            pokemonName = stripOwnerPrefix(pokemonName);

            Map<String, Integer> stages = statStages.computeIfAbsent(pokemonName.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>());
            stages.put("Crit", 2);

            LOGGER.debug("[BattleMessageSubscriber] Focus Energy: {} Crit = +2", pokemonName);
        } catch (Throwable e) {
            LOGGER.error("[BattleMessageSubscriber] Error applying Focus Energy", e);
        }
    }

    private static String safeExtractPokemonNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object a = args[idx];
            if (a instanceof class_2561 c) {
                return c.getString();
            }
            return a == null ? null : a.toString();
        } catch (Throwable ignored) { return null; }
    }

    private static String safeExtractMoveIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object a = args[idx];
            if (a instanceof class_2561 c) {
                var content = c.method_10851();
                if (content instanceof class_2588 t) {
                    // Third segment of the translation key, or the whole key if it is shorter
                    String key = t.method_11022();
                    String[] parts = key.split("\\.");
                    return parts.length >= 3 ? parts[2] : key;
                }
            }
            return a == null ? null : a.toString();
        } catch (Throwable ignored) { return null; }
    }

    private static String safeExtractStatIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object a = args[idx];
            if (a instanceof class_2561 c) {
                var content = c.method_10851();
                if (content instanceof class_2588 t) {
                    // Third segment of the translation key, or the whole key if it is shorter
                    String key = t.method_11022();
                    String[] parts = key.split("\\.");
                    return parts.length >= 3 ? parts[2] : key;
                }
            }
            return a == null ? null : a.toString();
        } catch (Throwable ignored) { return null; }
    }

    private static String safeExtractTypeIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object a = args[idx];
            if (a instanceof class_2561 c) {
                var content = c.method_10851();
                if (content instanceof class_2588 t) {
                    // Third segment of the translation key, or the whole key if it is shorter
                    String key = t.method_11022();
                    String[] parts = key.split("\\.");
                    return parts.length >= 3 ? parts[2] : key;
                }
            }
            return a == null ? null : a.toString();
        } catch (Throwable ignored) { return null; }
    }

    /**
     * Looks up a move's type name through Cobblemon's move registry via reflection.
     */
    private static String getMoveTypeFromId(String moveId) {
        try {
            if (moveId == null || moveId.isBlank()) return null;

            // Query Cobblemon's Move registry
            Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
            Object movesInstance = movesClass.getField("INSTANCE").get(null);

            // Try to get move by name/id
            Method getByNameMethod = movesInstance.getClass().getMethod("getByName", String.class);
            Object move = getByNameMethod.invoke(movesInstance, moveId);

            if (move == null) return null;

            // Try to query elementalType property using multiple methods
            Object elementalType = null;

            try {
                Method getElementalTypeMethod = move.getClass().getMethod("getElementalType");
                elementalType = getElementalTypeMethod.invoke(move);
            } catch (NoSuchMethodException e) {
                try {
                    Method getTypeMethod = move.getClass().getMethod("getType");
                    elementalType = getTypeMethod.invoke(move);
                } catch (NoSuchMethodException e2) {
                    try {
                        Field typeField = move.getClass().getField("type");
                        elementalType = typeField.get(move);
                    } catch (NoSuchFieldException e3) {
                        // No type property found
                        return null;
                    }
                }
            }

            if (elementalType == null) return null;

            // Get type name string
            Method getNameMethod = elementalType.getClass().getMethod("getName");
            String typeName = (String) getNameMethod.invoke(elementalType);

            return typeName;
        } catch (Throwable e) {
            LOGGER.debug("[BattleMessageSubscriber] Could not get move type for '{}': {}", moveId, e.getMessage());
            return null;
        }
    }

    /**
     * Applies the volatile status named by effectId to the Pokemon given in args[0].
     */
    private static void tryApplyVolatileStatusFromArgs(String effectId, Object[] args) {
        try {
            // args may be null
            LOGGER.debug("[BattleMessageSubscriber] tryApplyVolatileStatusFromArgs - effectId: {}, args.length: {}",
                effectId, args == null ? 0 : args.length);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            LOGGER.debug("[BattleMessageSubscriber] Extracted pokemon name: {}", pokemonName);
            if (pokemonName == null || pokemonName.isBlank()) return;
            pokemonName = stripOwnerPrefix(pokemonName);

            String lowerName = pokemonName.toLowerCase();

            LOGGER.debug("[BattleMessageSubscriber] Processing effect '{}' for pokemon '{}'", effectId.toLowerCase(), pokemonName);

            switch (effectId.toLowerCase()) {
                case "leechseed" -> {
                    leechSeeded.put(lowerName, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} is now seeded! [from args]", pokemonName);
                }
                case "ingrain" -> {
                    ingrained.put(lowerName, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} is now ingrained! [from args]", pokemonName);
                }
                case "aquaring" -> {
                    aquaRing.put(lowerName, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} now has Aqua Ring! [from args]", pokemonName);
                }
                case "substitute" -> {
                    hasSubstitute.put(lowerName, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} created a Substitute! [from args]", pokemonName);
                }
                case "embargo" -> {
                    embargo.put(lowerName, 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [from args]", pokemonName);
                }
                case "healblock" -> {
                    healBlock.put(lowerName, 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [from args]", pokemonName);
                }
                case "magnetrise" -> {
                    magnetRise.put(lowerName, 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} used Magnet Rise! (5 turns) [from args]", pokemonName);
                }
                case "telekinesis" -> {
                    telekinesis.put(lowerName, 3);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Telekinesis! (3 turns) [from args]", pokemonName);
                }
                case "smackdown" -> {
                    // Smack Down grounds the target and ends Magnet Rise and Telekinesis
                    smackDownGrounded.put(lowerName, true);
                    magnetRise.remove(lowerName);
                    telekinesis.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} was hit by Smack Down! Now grounded. [from args]", pokemonName);
                }
                case "typechange" -> {
                    // Water type triggers Soak tracking (args[1] is type name)
                    if (args != null && args.length >= 2) {
                        String typeId = safeExtractTypeIdFromArgs(args, 1);
                        if ("water".equalsIgnoreCase(typeId)) {
                            soaked.put(lowerName, true);
                            LOGGER.debug("[BattleMessageSubscriber] {} was soaked! [from args]", pokemonName);
                        }
                    }
                }
                case "confusion" -> {
                    confused.put(lowerName, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} is now confused! [from args]", pokemonName);
                }
                case "foresight", "miracleeye" -> {
                    identified.put(lowerName, true);
                    LOGGER.debug("[BattleMessageSubscriber] {} was identified! [from args]", pokemonName);
                }
            }
        } catch (Throwable e) {
            LOGGER.error("[BattleMessageSubscriber] Error applying volatile status from args", e);
        }
    }

    /**
     * Removes the volatile status named by effectId from the Pokemon given in args[0].
     */
    private static void tryRemoveVolatileStatusFromArgs(String effectId, Object[] args) {
        try {
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) return;
            pokemonName = stripOwnerPrefix(pokemonName);

            String lowerName = pokemonName.toLowerCase();

            switch (effectId.toLowerCase()) {
                case "leechseed" -> {
                    leechSeeded.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} leech seed removed [from args]", pokemonName);
                }
                case "ingrain" -> {
                    ingrained.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} ingrain ended [from args]", pokemonName);
                }
                case "aquaring" -> {
                    aquaRing.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Aqua Ring ended [from args]", pokemonName);
                }
                case "substitute" -> {
                    hasSubstitute.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Substitute faded! [from args]", pokemonName);
                }
                case "embargo" -> {
                    embargo.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Embargo ended [from args]", pokemonName);
                }
                case "healblock" -> {
                    healBlock.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Heal Block ended [from args]", pokemonName);
                }
                case "magnetrise" -> {
                    magnetRise.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Magnet Rise ended [from args]", pokemonName);
                }
                case "telekinesis" -> {
                    telekinesis.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} Telekinesis ended [from args]", pokemonName);
                }
                case "smackdown" -> {
                    smackDownGrounded.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} is no longer grounded [from args]", pokemonName);
                }
                case "typechange" -> {
                    soaked.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} type change ended [from args]", pokemonName);
                }
                case "confusion" -> {
                    confused.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} is no longer confused [from args]", pokemonName);
                }
                case "foresight", "miracleeye" -> {
                    identified.remove(lowerName);
                    LOGGER.debug("[BattleMessageSubscriber] {} is no longer identified [from args]", pokemonName);
                }
            }
        } catch (Throwable e) {
            LOGGER.error("[BattleMessageSubscriber] Error removing volatile status from args", e);
        }
    }

    /**
     * Hazard turns are not tracked; this is a no-op.
     */
    private static void decrementHazardTurnsIfAny() {
    }

    /**
     * Counts down the weather duration, clearing the weather when it runs out.
     */
    private static void decrementWeatherTurnsIfActive() {
        try {
            // Only decrement if weather is active
            if (currentWeather == null || currentWeather.isEmpty()) return;

            // Skip the turn the weather started on
            if (weatherStartTurn == currentTurnNumber) return;

            if (weatherTurns > 0) {
                weatherTurns--;
            }

            if (weatherTurns <= 0) {
                currentWeather = "";
                weatherTurns = 0;
                weatherStartTurn = 0;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Counts down the terrain duration, clearing the terrain when it runs out.
     */
    private static void decrementTerrainTurnsIfActive() {
        try {
            // Only decrement if terrain is active
            if (currentTerrain == null || currentTerrain.isEmpty()) return;

            // Skip the turn the terrain started on
            if (terrainStartTurn == currentTurnNumber) return;

            if (terrainTurns > 0) {
                terrainTurns--;
            }

            if (terrainTurns <= 0) {
                currentTerrain = "";
                terrainTurns = 0;
                terrainStartTurn = 0;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Safely decrement room turn counters, never below zero.
     */
    private static void decrementRoomTurnsIfActive() {
        try {
            // Trick Room
            if (trickRoomTurns > 0) trickRoomTurns--;
            if (trickRoomTurns < 0) trickRoomTurns = 0;

            // Wonder Room
            if (wonderRoomTurns > 0) wonderRoomTurns--;
            if (wonderRoomTurns < 0) wonderRoomTurns = 0;

            // Magic Room
            if (magicRoomTurns > 0) magicRoomTurns--;
            if (magicRoomTurns < 0) magicRoomTurns = 0;
        } catch (Throwable ignored) {}
    }

    private static void processCompleteMessage(String text) {
        try {
            // Combine with a pending message received within the last 500 ms
            String combinedText = text;
            if (pendingStatMessage != null && System.currentTimeMillis() - lastMessageTime < 500) {
                combinedText = pendingStatMessage + " " + text;
                LOGGER.debug("[BattleMessageSubscriber] Combined with pending: '{}'", combinedText);
            }

            // Extract Pokemon name from current message
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                lastPokemonName = pokemonName;
                pendingStatMessage = text;
                lastMessageTime = System.currentTimeMillis();
            }

            // Ownership tracking runs before ability parsing
            trackPokemonOwnership(combinedText);

            parseFocusEnergy(combinedText);

            if (shouldRunLegacyAbilityParsing()) {
                parseAbility(combinedText);
            }

            parseSwitchOut(combinedText);

            parseLeechSeed(combinedText);
            parseIngrain(combinedText);

            // Volatile status parsing
            parseAquaRing(combinedText);
            parseSubstitute(combinedText);
            parseConfusion(combinedText);
            parseIdentified(combinedText);

            parseWaterSport(combinedText);

            parseMudSport(combinedText);

            parseMagnetRise(combinedText);
            parseTelekinesis(combinedText);
            parseSmackDown(combinedText);
            parseEmbargo(combinedText);
            parseHealBlock(combinedText);

            // Side conditions
            parseSafeguard(combinedText);
            parseMist(combinedText);
            parseLuckyChant(combinedText);

            // Type changes
            parseSoak(combinedText);
            parseBurnUp(combinedText);
            parseDoubleShock(combinedText);
            parseRoost(combinedText);

            parseMegaEvolution(combinedText);

            parseTypeTransformation(combinedText);

            parseAddedType(combinedText);

            parseReflectType(combinedText);

            parseMeloettaFormChange(combinedText);

            parseMoveUsed(combinedText);

        } catch (Exception e) {
            LOGGER.error("[BattleMessageSubscriber] Processing error: {}", e.getMessage(), e);
        }
    }

}
