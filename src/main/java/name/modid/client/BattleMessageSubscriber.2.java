package name.modid.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses incoming battle messages (translation keys and plain text) and updates the tracked battle state.
 */
public class BattleMessageSubscriber {

    // Logger for battle message subscriber
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Environmental effect tracking
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;  // Track when terrain was set

    // Volatile status tracking
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    // Track when weather was set
    private static int weatherStartTurn = 0;
    private static int lastTurnNumber = 0;

    // Manual turn tracking
    private static int currentTurnNumber = 0;

    // Buffer for message fragments that are joined into complete sentences
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0L;

    // Track player's Pokemon vs opponents (for distinguishing move sources)
    private static String localPlayerName = null;
    private static final java.util.Set<String> localPlayerPokemon = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.util.Set<String> opponentPokemon = java.util.concurrent.ConcurrentHashMap.newKeySet();

    // Feature flags
    private static boolean translationKeyParsingEnabled;
    private static boolean legacyStringParsingEnabled;
    private static boolean translationKeyDebugLogging;

    private static void processMessage(Object msg) {
        try {
            boolean handledByKeyParser = false;

            if (translationKeyParsingEnabled) {
                if (translationKeyDebugLogging) {
                    // Extra diagnostics: log any wrapper/direct translatable we can see
                    try {
                        for (String m : new String[]{"getMessage","getComponent","message","component","getText","text"}) {
                            try {
                                java.lang.reflect.Method method = msg.getClass().getMethod(m);
                                Object r = method.invoke(msg);
                                if (r instanceof class_2561 c) {
                                    var mc = c.method_10851();
                                    if (mc instanceof net.minecraft.class_2588 tc2) {
                                        if (shouldDebugLogKey(tc2.method_11022())) {
                                            LOGGER.debug("[BattleMessageSubscriber] TK(direct:{}): {} args={}", m, tc2.method_11022(), tc2.method_11023() != null ? tc2.method_11023().length : 0);
                                        }
                                    }
                                }
                            } catch (Throwable ignore) {}
                        }
                    } catch (Throwable ignore) {}
                }

                // Robust extraction of TranslatableContents even if nested inside args or wrapped
                java.util.List<net.minecraft.class_2588> tkList = extractAllTranslatableContents(msg);
                for (var tc : tkList) {
                    handledByKeyParser = true;
                    if (shouldDebugLogKey(tc.method_11022())) {
                        try {
                            LOGGER.debug("[BattleMessageSubscriber] TK: {} args={}", tc.method_11022(), tc.method_11023() != null ? tc.method_11023().length : 0);
                        } catch (Throwable ignore) {}
                    }
                    processTranslatableMessage(tc);
                }
            }

            String text = extractTextFromFormattedCharSequence(msg);

            if (text == null || text.isEmpty()) {
                return;
            }

            LOGGER.debug("[BattleMessageSubscriber] Raw message: '{}'", text);

            // Handle buffering differently based on parsing mode
            if (legacyStringParsingEnabled) {
                // Buffer messages when legacy parsing is enabled
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastBufferMessageTime > 100) {
                    if (messageBuffer.length() > 0) {
                        String completeMessage = messageBuffer.toString();
                        LOGGER.debug("[BattleMessageSubscriber] Processing buffered: '{}'", completeMessage);
                        BattleLogger.addBattleMessage(completeMessage);
                        processCompleteMessage(completeMessage);
                        messageBuffer.setLength(0);
                    }
                }

                if (messageBuffer.length() > 0) {
                    messageBuffer.append(" ");
                }
                messageBuffer.append(text.trim());
                lastBufferMessageTime = currentTime;

                String trimmed = text.trim();
                if (trimmed.endsWith("!") || trimmed.endsWith(".") || trimmed.endsWith("?")) {
                    String completeMessage = messageBuffer.toString();
                    LOGGER.debug("[BattleMessageSubscriber] Processing complete: '{}'", completeMessage);
                    BattleLogger.addBattleMessage(completeMessage);
                    processCompleteMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
            } else {
                // Same buffering, but only the battle log and mega evolution parsing are fed
                long currentTime = System.currentTimeMillis();

                // If no message for 100ms, flush the buffer and start fresh
                if (currentTime - lastBufferMessageTime > 100) {
                    if (messageBuffer.length() > 0) {
                        String completeMessage = messageBuffer.toString();
                        BattleLogger.addBattleMessage(completeMessage);
                        parseMegaEvolution(completeMessage); // Only parse mega evo, skip other legacy parsing
                        messageBuffer.setLength(0);
                    }
                }

                // Accumulate message fragment
                if (messageBuffer.length() > 0) {
                    messageBuffer.append(" ");
                }
                messageBuffer.append(text.trim());
                lastBufferMessageTime = currentTime;

                // Check if message is complete (ends with sentence-ending punctuation)
                // If complete, process immediately; otherwise wait for more fragments
                String trimmed = text.trim();
                if (trimmed.endsWith("!") || trimmed.endsWith(".") || trimmed.endsWith("?")) {
                    String completeMessage = messageBuffer.toString();
                    BattleLogger.addBattleMessage(completeMessage);
                    parseMegaEvolution(completeMessage); // Only parse mega evo, skip other legacy parsing
                    messageBuffer.setLength(0);
                }
                // If not complete, leave it in the buffer - it will be flushed after the next 100ms gap
            }

        } catch (Exception e) {
            LOGGER.error("[BattleMessageSubscriber] Process error: {}", e.getMessage(), e);
        }
    }

    private static java.util.List<net.minecraft.class_2588> extractAllTranslatableContents(Object msg) {
        java.util.List<net.minecraft.class_2588> out = new java.util.ArrayList<>();
        java.util.Set<Object> visited = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        try { extractAllTranslatableContents0(msg, out, visited, 0); } catch (Throwable ignored) {}
        return out;
    }

    private static void extractAllTranslatableContents0(Object obj, java.util.List<net.minecraft.class_2588> out, java.util.Set<Object> visited, int depth) {
        if (obj == null) return;
        if (depth > 6) return;
        if (visited.contains(obj)) return;
        visited.add(obj);

        if (obj instanceof class_2561 c) {
            var tc = tryGetTranslatableContents(c);
            if (tc != null) out.add(tc);
            try {
                var mc = c.method_10851();
                if (mc instanceof net.minecraft.class_2588 inner) {
                    Object[] args = inner.method_11023();
                    if (args != null) for (Object a : args) extractAllTranslatableContents0(a, out, visited, depth + 1);
                }
            } catch (Throwable ignored) {}
            return;
        }
        if (obj.getClass().isArray()) {
            int len = java.lang.reflect.Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                Object a = java.lang.reflect.Array.get(obj, i);
                extractAllTranslatableContents0(a, out, visited, depth + 1);
            }
            return;
        }
        if (obj instanceof Iterable<?> it) {
            for (Object a : it) extractAllTranslatableContents0(a, out, visited, depth + 1);
            return;
        }
        for (String m : new String[]{"getComponent","component","getText","getMessage","getContents","contents","getArgs","args"}) {
            try {
                java.lang.reflect.Method method = obj.getClass().getMethod(m);
                Object r = method.invoke(obj);
                extractAllTranslatableContents0(r, out, visited, depth + 1);
            } catch (Throwable ignored) {}
        }
    }

    private static net.minecraft.class_2588 tryGetTranslatableContents(class_2561 component) {
        try {
            if (component == null) return null;
            var mc = component.method_10851();
            if (!(mc instanceof net.minecraft.class_2588 tc)) return null;
            return tc;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Process translatable messages.
     */
    private static void processTranslatableMessage(net.minecraft.class_2588 msg) {
        try {
            String key = msg.method_11022();
            if (key == null) return;

            // Extra targeted debug for mega/forme/transform lines
            if (translationKeyDebugLogging) {
                try {
                    if (key.contains("mega") || key.contains("forme") || key.contains("transform")) {
                        LOGGER.debug("[BattleMessageSubscriber] MEGA DEBUG - Key: {} args: {}", key, msg.method_11023() == null ? 0 : msg.method_11023().length);
                    }

                    // Extra debug for switch messages
                    if (key.contains("switch") || key.contains("sendout") || key.contains("sent")) {
                        LOGGER.debug("[BattleMessageSubscriber] SWITCH DEBUG - Key: {} args: {}", key, msg.method_11023() == null ? 0 : msg.method_11023().length);
                        // Log all args for switch messages
                        if (msg.method_11023() != null) {
                            for (int i = 0; i < msg.method_11023().length; i++) {
                                LOGGER.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(msg.method_11023()[i]));
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }

            String[] parts = key.split("\\.");
            if (parts.length < 3) return;
            if (!"cobblemon".equals(parts[0]) || !"battle".equals(parts[1])) return;

            // Log battle-related translation keys for debugging
            Object[] args = msg.method_11023();
            LOGGER.debug("[BattleMessageSubscriber] Battle TK: {} (args: {})", key, args == null ? 0 : args.length);

            // Log switch-related keys with full details
            if (key.contains("switch") || key.contains("withdraw") || key.contains("recall") || key.contains("return") || key.contains("sendout")) {
                LOGGER.debug("[BattleMessageSubscriber] SWITCH KEY: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        LOGGER.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }

            // Log Focus Energy-related keys with full details
            if (key.contains("focus") || key.contains("pump") || key.contains("critical") || key.contains("crit")) {
                LOGGER.debug("[BattleMessageSubscriber] FOCUS/CRIT KEY DETECTED: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        LOGGER.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }

            // Log grounding-related keys
            if (key.contains("smack") || key.contains("ground") || key.contains("fell") || key.contains("gravity")) {
                LOGGER.debug("[BattleMessageSubscriber] GROUNDING KEY DETECTED: {}", key);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        LOGGER.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }

            switch (parts[2]) {
                case "switch_in":
                case "sendout":
                case "switch":
                    tryApplySwitchInFromArgs(parts, args);
                    // Register player's own switch for turn tracking
                    if (key.contains("switch.self") && args != null && args.length >= 1) {
                        BattleMessageColorizer.registerPlayerSwitchAction();
                        LOGGER.debug("[BattleMessageSubscriber] Registered player switch action");
                    }
                    break;
                case "withdraw":
                case "recall":
                case "return":
                    // Try to record a switch-out for the former active pokemon
                    tryApplySwitchOutFromArgs(parts, args);
                    break;
                case "ability":
                    // Show a popup when an ability activates (e.g., Swift Swim, Blaze)
                    tryApplyAbilityPopupFromArgs(parts, args);

                    // Register ability metadata for auto-tagging
                    if (args != null && args.length >= 2) {
                        String localizedAbilityName = safeExtractPlainText(args[1]);
                        String abilityId = null;

                        // Extract English ID from the translatable component key
                        if (args[1] instanceof class_2561) {
                            class_2561 c = (class_2561) args[1];
                            var mc = c.method_10851();
                            if (mc instanceof net.minecraft.class_2588) {
                                net.minecraft.class_2588 tc = (net.minecraft.class_2588) mc;
                                String abilityKey = tc.method_11022(); // "cobblemon.ability.roughskin"
                                if (abilityKey != null && abilityKey.startsWith("cobblemon.ability.")) {
                                    String[] abilityParts = abilityKey.split("\\.");
                                    if (abilityParts.length >= 3) {
                                        abilityId = abilityParts[2]; // "roughskin" (English ID)
                                    }
                                }
                            }
                        }

                        if (localizedAbilityName != null && abilityId != null) {
                            BattleMessageColorizer.registerAbilityMetadata(localizedAbilityName, abilityId);
                            LOGGER.debug("[BattleMessageSubscriber] Registered ability: '{}' (id: '{}')", localizedAbilityName, abilityId);
                        }
                    }
                    break;
                case "terastallize":
                    // Handle tera activation
                    tryApplyTerastallizationFromArgs(parts, args);
                    break;
                case "mega":
                    // Handle Mega Evolution/Primal Reversion
                    tryApplyMegaEvolutionFromArgs(parts, args);
                    break;
                case "formechange":
                    // Form changes are handled like mega evolution
                    tryApplyMegaEvolutionFromArgs(parts, args);
                    break;
                case "turn":
                    // cobblemon.battle.turn.N
                    // Manual turn tracking
                    // Try to extract turn number from message, otherwise use current + 1
                    int turnNumber = 0;
                    if (parts.length >= 4) {
                        try {
                            turnNumber = Integer.parseInt(parts[3]);
                        } catch (NumberFormatException ignored) {}
                    }

                    // If we couldn't parse the turn, increment our internal counter
                    if (turnNumber <= 0) {
                        turnNumber = Math.max(currentTurnNumber + 1, 1); // Ensure at least turn 1
                    }

                    // SET (not increment) the turn so a turn message seen twice doesn't advance it twice
                    if (turnNumber > lastTurnNumber) {
                        currentTurnNumber = turnNumber;
                        TurnCounterRenderer.setTurn(turnNumber);
                        lastTurnNumber = turnNumber;
                    }

                    // Decrement turn-based effects (screens, hazards, etc.)
                    decrementScreenTurns("player");
                    decrementScreenTurns("opponent");
                    decrementHazardTurnsIfAny();
                    decrementTailwindTurns("player");
                    decrementTailwindTurns("opponent");
                    decrementWeatherTurnsIfActive();
                    decrementTerrainTurnsIfActive();
                    decrementRoomTurnsIfActive();
                    decrementGravityTurns();
                    decrementEmbargoTurns();
                    decrementHealBlockTurns();
                    break;
                case "weather":
                    if (parts.length >= 5) {
                        String weatherId = parts[3];
                        String action = parts[4];
                        if ("start".equals(action)) {
                            setWeatherFromId(weatherId);

                            // Register weather metadata for auto-tagging
                            if (args != null && args.length > 0) {
                                BattleMessageColorizer.registerWeatherMetadata(weatherId);
                                LOGGER.debug("[BattleMessageSubscriber] Registered weather: '{}'", weatherId);
                            }
                        } else if ("end".equals(action)) {
                            currentWeather = "";
                            weatherTurns = 0;
                            weatherStartTurn = 0;  // Clear weather start turn
                        }
                    }
                    break;
                case "fieldstart":
                    if (parts.length >= 4) {
                        String effect = parts[3];
                        if (effect.contains("terrain")) {
                            setTerrainFromId(effect);
                        } else {
                            setRoomFromId(effect);
                        }
                    }
                    break;
                case "fieldend":
                    if (parts.length >= 4) {
                        String effect = parts[3];
                        if (effect.contains("terrain")) {
                            currentTerrain = "";
                            terrainTurns = 0;
                            terrainStartTurn = 0;  // Clear terrain start turn
                        } else {
                            clearRoomFromId(effect);
                        }
                    }
                    break;
                case "sidestart":
                    if (parts.length >= 5) {
                        String side = determineSideFromPartsOrArgs(parts, args);
                        String effectId = parts[4];
                        if (!applySideEffectFromId(side, effectId)) {
                            applyHazardFromId(side, effectId);
                        }
                    }
                    break;
                case "sideend":
                    if (parts.length >= 5) {
                        String side = determineSideFromPartsOrArgs(parts, args);
                        String effectId = parts[4];
                        if (!removeSideEffectFromId(side, effectId)) {
                            removeHazard(side, hazardDisplayName(effectId));
                        }
                    }
                    break;
                case "boost":
                case "unboost":
                    tryApplyStatBoost(parts, args, "boost".equals(parts[2]));
                    break;
                case "used_move":
                case "used_move_on":
                    // Register move metadata for auto-tagging
                    if (args != null && args.length >= 2) {
                        String localizedMoveName = safeExtractPlainText(args[1]);
                        String moveId = null;
                        String moveType = null;

                        // Extract English ID from the translatable component key
                        if (args[1] instanceof class_2561) {
                            class_2561 c = (class_2561) args[1];
                            var mc = c.method_10851();
                            if (mc instanceof net.minecraft.class_2588) {
                                net.minecraft.class_2588 tc = (net.minecraft.class_2588) mc;
                                String moveKey = tc.method_11022(); // "cobblemon.move.thunderbolt"
                                if (moveKey != null && moveKey.startsWith("cobblemon.move.")) {
                                    String[] moveParts = moveKey.split("\\.");
                                    if (moveParts.length >= 3) {
                                        moveId = moveParts[2]; // "thunderbolt" (English ID)
                                        moveType = getMoveTypeFromId(moveId);
                                    }
                                }
                            }
                        }

                        if (localizedMoveName != null && moveType != null) {
                            BattleMessageColorizer.registerMoveMetadata(localizedMoveName, moveType);
                            LOGGER.debug("[BattleMessageSubscriber] Registered move: '{}' -> '{}'", localizedMoveName, moveType);
                        } else {
                            LOGGER.debug("[BattleMessageSubscriber] Could not register move: '{}' (moveId: '{}', moveType: '{}')", localizedMoveName, moveId, moveType);
                        }

                        // Also check for grounding effects from used_move_on
                        if (localizedMoveName != null && args.length >= 3) {
                            // Check move ID first, fall back to localized name
                            final String moveLower = localizedMoveName.toLowerCase().replace(" ", "");
                            String moveIdLower = null;
                            boolean isGroundingMove = false;

                            if (moveId != null) {
                                moveIdLower = moveId.toLowerCase();
                                isGroundingMove = "smackdown".equals(moveIdLower) || "thousandarrows".equals(moveIdLower);
                            }

                            // Fall back to localized name
                            if (!isGroundingMove) {
                                isGroundingMove = "smackdown".equals(moveLower) || "thousandarrows".equals(moveLower);
                            }

                            if (isGroundingMove) {
                                String targetName = safeExtractPokemonNameFromArgs(args, 2);

                                if (targetName != null && !targetName.isBlank()) {
                                    targetName = stripOwnerPrefix(targetName);
                                    String lowerName = targetName.toLowerCase();
                                    smackDownGrounded.put(lowerName, true);
                                    magnetRise.remove(lowerName);  // Clear magnet rise immediately
                                    telekinesis.remove(lowerName); // Clear telekinesis immediately
                                    LOGGER.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from used_move_on]", targetName, localizedMoveName);
                                }
                            }
                        }
                    }
                    break;
                case "start":
                    // Handle volatile status effects like Magnet Rise, Telekinesis, Focus Energy, etc.
                    LOGGER.debug("[BattleMessageSubscriber] START detected - Full key: {}, parts.length: {}, args.length: {}", key, parts.length, args == null ? 0 : args.length);
                    if (parts.length >= 4) {
                        LOGGER.debug("[BattleMessageSubscriber] Effect ID: {}", parts[3]);
                    }
                    // Log all parts for debugging
                    for (int i = 0; i < parts.length; i++) {
                        LOGGER.debug("[BattleMessageSubscriber]   parts[{}]: {}", i, parts[i]);
                    }
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];

                        // Check for Focus Energy
                        if ("focusenergy".equals(effectId)) {
                            tryApplyFocusEnergy(args);
                        } else {
                            // Other volatile effects (Magnet Rise, Telekinesis, etc.)
                            tryApplyVolatileStatusFromArgs(effectId, args);
                        }
                    }
                    break;
                case "end":
                    // Handle volatile status effect ending (removing from maps)
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];
                        tryRemoveVolatileStatusFromArgs(effectId, args);
                    }
                    break;
                case "move":
                    // Format: cobblemon.battle.move.<movename>
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String moveName = parts[3].toLowerCase();
                        LOGGER.debug("[BattleMessageSubscriber] Move message detected: {}", moveName);

                        // Check for grounding moves
                        if ("smackdown".equals(moveName) || "thousandarrows".equals(moveName)) {
                            // Get the Pokemon being targeted (args[1] if present, else args[0])
                            String targetName = safeExtractPokemonNameFromArgs(args, (args.length > 1) ? 1 : 0);
                            if (targetName != null && !targetName.isBlank()) {
                                targetName = stripOwnerPrefix(targetName);
                                String lowerName = targetName.toLowerCase();
                                smackDownGrounded.put(lowerName, true);
                                magnetRise.remove(lowerName);  // Clear magnet rise immediately
                                telekinesis.remove(lowerName); // Clear telekinesis immediately
                                LOGGER.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from move message]", targetName, moveName);
                            }
                        }
                    }
                    break;
                case "activate":
                    // Format: cobblemon.battle.activate.<effectid>
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3].toLowerCase();
                        LOGGER.debug("[BattleMessageSubscriber] Activate message detected: {}", effectId);

                        // Check for Smack Down or Gravity grounding (via activate message)
                        if ("smackdown".equals(effectId) || "gravity".equals(effectId)) {
                            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
                            if (pokemonName != null && !pokemonName.isBlank()) {
                                pokemonName = stripOwnerPrefix(pokemonName);
                                String lowerName = pokemonName.toLowerCase();
                                smackDownGrounded.put(lowerName, true);
                                magnetRise.remove(lowerName);
                                telekinesis.remove(lowerName);
                                LOGGER.debug("[BattleMessageSubscriber] {} grounded by {}! [from activate message]", pokemonName, effectId);
                            }
                        }
                    }
                    break;
            }
        } catch (Throwable t) {
            // Silently ignore parsing errors for non-TK payloads
        }
    }

    private static void tryApplyAbilityPopupFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 2) return;

            // For ability.* messages, format is: ability.activate(POKEMON, ABILITY_NAME)
            // Example: cobblemon.battle.ability.rockhead -> args = ["Happiny", "Rock Head"]
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) return;

            String abilityName = safeExtractAbilityNameFromArgs(args, 1);
            if (abilityName == null || abilityName.isBlank()) return;

            // Check whether a popup should be shown for this pokemon and ability
            if (shouldShowAbilityPopup(pokemonName, abilityName)) {
                AbilityPopupRenderer.showAbilityPopup(pokemonName, abilityName);
                markAbilityPopupShown(pokemonName, abilityName);
                markAbilityPopupShownFromKey();
            }
        } catch (Throwable ignored) {}
    }

    private static void tryApplySwitchInFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 2) return;

            // For switch.* messages, format is: switch.in(TRAINER_NAME, POKEMON_NAME)
            // Example: cobblemon.battle.switch.in -> args = ["Player", "Charizard"]
            // Example: cobblemon.battle.switch.in -> args = ["Opponent", "Forretress"]
            String trainerName = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 1);
            if (pokemonName == null || pokemonName.isBlank()) return;

            // Track player pokemon vs opponent pokemon
            if (localPlayerName != null && trainerName != null && trainerName.equals(localPlayerName)) {
                // This is the local player's pokemon
                localPlayerPokemon.add(pokemonName.toLowerCase());
                opponentPokemon.remove(pokemonName.toLowerCase()); // Clear from opponent set if it was there
                LOGGER.debug("[BattleMessageSubscriber] Tracked player Pokemon (switch-in via TK): {}", pokemonName);
            } else if (!localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                // This is an opponent's pokemon
                opponentPokemon.add(pokemonName.toLowerCase());
                // Register with colorizer for move color tagging
                BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (switch-in via TK): {}", pokemonName);
            }
        } catch (Throwable ignored) {}
    }

}
