package name.modid.client;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Track screens per side (player = user's team, opponent = foe's team)
    // Map side name -> Map of screen type (lowercase) -> turns remaining
    // Modern formats: Reflect lasts 5 turns, Light Screen lasts 5 turns, Aurora Veil lasts 5 turns
    // With Light Clay: all screens last 8 turns
    // Starts at 5 (or 8 with Light Clay), decrements at end of each turn with timer. After 0 turns, expires.
    // Note: When a screen reaches 0 turns, a new screen must be cast for it to be new again
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();

    // Track Ingrain per Pokemon (Pokemon that cannot switch out)
    // Map Pokemon name (lowercase) -> remains ingrained (boolean)
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();

    // Track Tailwind per side
    // Map side name -> turns remaining
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();

    // Track Magnet Rise per Pokemon (ungrounded)
    // Map Pokemon name (lowercase) -> turns remaining
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();

    // Track Magnet Rise user (to match with "levitated" message)
    private static String pendingMagnetRisePokemon = null;

    // Track Telekinesis per Pokemon (ungrounded)
    // Map Pokemon name (lowercase) -> turns remaining
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();

    // Track Telekinesis pending message (for messages that come in multiple parts)
    private static String pendingTelekinesisMessage = null;

    // Track trainer name for send-out continuation messages (e.g., " sent out Pokemon!" on next line)
    private static String pendingSendOutTrainer = null;

    // Track Smack Down/Thousand Arrows grounded Pokemon
    // Map Pokemon name (lowercase) -> grounded (boolean)
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    // Track Gravity (global, not per-Pokemon)
    // 0 = no gravity, 5 = gravity active (5 turns)
    private static int gravityTurns = 0;

    // Track Embargo per Pokemon (cannot use items)
    // Map Pokemon name (lowercase) -> turns remaining
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();

    // Track Heal Block per Pokemon (cannot recover HP)
    // Map Pokemon name (lowercase) -> turns remaining
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    // Track if Light Clay is detected (extends screens to 8 turns)
    private static boolean hasLightClay = false;

    // Track current turn number
    private static int currentTurnNumber = 0;

    // Track last Pokemon name seen (fallback for messages that don't include a Pokemon name)
    private static String lastPokemonName = null;

    // Track Pokemon ownership - which Pokemon belong to local player vs opponent
    // Set during battle initialization by detecting "sent out" or "Go!" messages
    private static String localPlayerName = null;  // Local player's trainer name
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    // Toggle for legacy string-based parsing and turn/field tracking
    // Default OFF
    private static boolean legacyStringParsingEnabled = false;

    // Turns remaining for Water Sport (0 = inactive)
    private static int waterSportTurns;

    // Turns remaining for Mud Sport (0 = inactive)
    private static int mudSportTurns;

    /**
     * Track Pokemon ownership based on battle messages.
     * Builds up knowledge of which Pokemon belong to which side.
     *
     * Detection patterns:
     * - "go! PokemonName!" - This is YOUR Pokemon
     * - "sent out PokemonName!" from trainer's name - if from localPlayerName, it's your Pokemon; otherwise opponent's
     * - "the foe's Pokemon", "opposing Pokemon" - explicitly indicates owner
     * - "TrainerName sent out Pokemon!" - if TrainerName is not localPlayer, it's opponent's Pokemon
     */
    private static void trackPokemonOwnership(String text) {
        // Only track if we have a local player name set
        if (localPlayerName == null) {
            return;
        }

        if (!legacyStringParsingEnabled) {
            return;
        }

        String lower = text.toLowerCase();

        // Pattern: "{playerName}'s Pokemon..." - YOUR Pokemon!
        // This is the most reliable indicator
        if (text.contains(localPlayerName + "'s ")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                localPlayerPokemon.add(pokemonName.toLowerCase());
                opponentPokemon.remove(pokemonName.toLowerCase());
                LOGGER.debug("[BattleMessageSubscriber] Tracked local player Pokemon: {}", pokemonName);
            }
            return;
        }

        // Pattern: "go! PokemonName!" - YOUR Pokemon when battle starts
        if (lower.startsWith("go! ") || lower.contains("go! ")) {
            int goIdx = lower.indexOf("go! ");
            if (goIdx >= 0) {
                String afterGo = text.substring(goIdx + 4);
                int endIdx = afterGo.indexOf('!');
                if (endIdx > 0) {
                    String pokemonName = afterGo.substring(0, endIdx).trim();
                    localPlayerPokemon.add(pokemonName.toLowerCase());
                    opponentPokemon.remove(pokemonName.toLowerCase());
                    LOGGER.debug("[BattleMessageSubscriber] Tracked local player Pokemon (Go!): {}", pokemonName);
                }
            }
            return;
        }

        // Pattern: "the foe's Pokemon" / "opposing Pokemon"
        if (lower.contains("opposing ") || lower.contains("the foe's ")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                opponentPokemon.add(pokemonName.toLowerCase());
                // Also color it in the colorizer
                BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] Tracked opponent Pokemon: {}", pokemonName);
            }
            return;
        }

        // Pattern: " out PokemonName!" continuation of a previous "sent" message
        // This handles "TrainerName sent\n out PokemonName!" split across lines
        if (pendingSendOutTrainer != null && lower.startsWith("out ")) {
            // Extract Pokemon name (after "out ")
            String afterOut = text.substring(4); // "out " is 4 chars
            int endIdx = afterOut.indexOf('!');
            if (endIdx > 0) {
                String pokemonName = afterOut.substring(0, endIdx).trim();
                // Clean up any parentheses (nicknames)
                if (pokemonName.contains("(") && pokemonName.contains(")")) {
                    int parenStart = pokemonName.indexOf('(');
                    int parenEnd = pokemonName.indexOf(')');
                    if (parenEnd > parenStart) {
                        pokemonName = pokemonName.substring(parenStart + 1, parenEnd).trim();
                    }
                }
                if (!pokemonName.isEmpty() && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                    opponentPokemon.add(pokemonName.toLowerCase());
                    BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                    LOGGER.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (sent out by '{}') [from continuation]: {}", pendingSendOutTrainer, pokemonName);
                }
            }
            pendingSendOutTrainer = null; // Clear after use
            return;
        }

        // Pattern: "TrainerName sent out Pokemon!" - TrainerName indicates who sent it
        // If TrainerName is localPlayerName, it's YOUR Pokemon; otherwise it's opponent's
        if (lower.contains(" sent out ")) {
            // Extract trainer name (everything before " sent out ")
            int sentOutIdx = lower.indexOf(" sent out ");
            if (sentOutIdx > 0) {
                String possibleOpponent = text.substring(0, sentOutIdx).trim();
                // Only track if this is NOT our player name
                if (!possibleOpponent.equals(localPlayerName)) {
                    // Extract Pokemon name (after "sent out ")
                    String afterSentOut = text.substring(sentOutIdx + 10); // " sent out " is 10 chars
                    int endIdx = afterSentOut.indexOf('!');
                    if (endIdx > 0) {
                        String pokemonName = afterSentOut.substring(0, endIdx).trim();
                        // Clean up any parentheses (nicknames)
                        if (pokemonName.contains("(") && pokemonName.contains(")")) {
                            int parenStart = pokemonName.indexOf('(');
                            int parenEnd = pokemonName.indexOf(')');
                            if (parenEnd > parenStart) {
                                pokemonName = pokemonName.substring(parenStart + 1, parenEnd).trim();
                            }
                        }
                        if (!pokemonName.isEmpty() && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                            opponentPokemon.add(pokemonName.toLowerCase());
                            BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                            LOGGER.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (sent out by '{}'): {}", possibleOpponent, pokemonName);
                        }
                    }
                }
            }
            return;
        }

        // Pattern: "TrainerName sent " at END of line (when "out PokemonName!" is on next line)
        if (lower.endsWith(" sent")) {
            int sentIdx = lower.lastIndexOf(" sent");
            if (sentIdx > 0) {
                String possibleOpponent = text.substring(0, sentIdx).trim();
                // Only track if this is NOT our player name
                if (!possibleOpponent.equals(localPlayerName)) {
                    // Store this trainer name for the next continuation message
                    pendingSendOutTrainer = possibleOpponent;
                    LOGGER.debug("[BattleMessageSubscriber] Pending send-out for trainer: {}", possibleOpponent);
                }
            }
            return;
        }

        // Pattern: "{otherPlayer}'s Pokemon" - check if trainer name is not local player
        if (text.contains("'s ")) {
            // If it's "{localPlayer}'s Pokemon" it was already caught above
            int apostropheIdx = text.indexOf("'s ");
            if (apostropheIdx > 0) {
                String possiblePlayer = text.substring(0, apostropheIdx);
                // If this isn't our player name, it's an opponent
                if (!possiblePlayer.equals(localPlayerName)) {
                    String pokemonName = extractPokemonName(text);
                    if (pokemonName != null && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                        opponentPokemon.add(pokemonName.toLowerCase());
                        BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                        LOGGER.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (other player): {}", pokemonName);
                    }
                }
            }
        }
        // Note: We don't clear pendingSendOutTrainer if message doesn't match - it could be a momentary gap
    }

    /**
     * Determine if a Pokemon/message belongs to the local player (user) or opponent.
     * 
     * @param pokemonName The Pokemon name (can be null for generic messages)
     * @param messageText The full message text
     * @return "player" or "opponent"
     */
    private static String determineSide(String pokemonName, String messageText) {
        // FIRST: Check if we know this Pokemon exactly from ownership tracking
        if (pokemonName != null) {
            String lowerName = pokemonName.toLowerCase();
            if (localPlayerPokemon.contains(lowerName)) {
                return "player";
            } else if (opponentPokemon.contains(lowerName)) {
                return "opponent";
            }
        }

        // If no specific Pokemon, try to determine from message
        String lower = messageText.toLowerCase();

        // Opponent side indicators (check these FIRST as they're more specific)
        if (lower.contains("opposing ") || lower.contains("the foe's ") || lower.contains("enemy ")) {
            return "opponent";
        }

        // If message contains localPlayerName, it's definitely player side
        if (localPlayerName != null && messageText.contains(localPlayerName + "'s ")) {
            return "player";
        }

        // Default: if we can't find a name or indicator, assume player side
        return "player";
    }

    /**
     * Determine which side a message refers to, based on the trainer name before "'s ".
     * 
     * @param text The message text 
     * @return "player" if this contains the local player's trainer name pattern, otherwise "opponent"
     */
    private static String determineUserSideFromMessage(String text) {
        if (localPlayerName == null) {
            // Fallback to Pokemon/message based detection
            return determineSide(extractPokemonName(text), text);
        }
        // Check if message contains "PlayerName's "
        if (text.contains(localPlayerName + "'s ")) {
            return "player";
        }
        // Also check with underscores stripped
        String cleanLocal = localPlayerName.replaceAll("^_+", "").replaceAll("_+$", "");
        if (!cleanLocal.equals(localPlayerName) && text.contains(cleanLocal + "'s ")) {
            return "player";
        }
        // If it contains "'s " but not local player, it's the opponent
        // Try to extract the name before "'s "
        int apostropheIdx = text.indexOf("'s ");
        if (apostropheIdx > 0) {
            String possibleOwner = text.substring(0, apostropheIdx);
            // Get just the last word before 's
            int lastSpace = possibleOwner.lastIndexOf(' ');
            if (lastSpace >= 0) {
                possibleOwner = possibleOwner.substring(lastSpace + 1);
            }
            // If this owner is not us, it's the opponent
            if (!possibleOwner.equals(localPlayerName) && !possibleOwner.equals(cleanLocal)) {
                return "opponent";
            }
        }
        // Default to opponent if unclear
        return "opponent";
    }

    /**
     * Determine the side that a status effect targets.
     * 
     * @param text The message text
     * @return "player" or "opponent"
     */
    private static String determineTargetSide(String text) {
        String lower = text.toLowerCase();

        // Check for explicit target indicators
        if (lower.contains("your team") || lower.contains("your side")) {
            return "player";
        }
        if (lower.contains("opposing team") || lower.contains("foe's side") || lower.contains("the opposing")) {
            return "opponent";
        }

        // Check for Pokemon-specific indicators
        String pokemonName = extractPokemonName(text);
        String userSide = determineSide(pokemonName, text);
        // If it says "used X" and user is player, effect is on opponent; and vice versa
        if (lower.contains("used ")) {
            return userSide.equals("player") ? "opponent" : "player";
        }

        // Apply to same side as the Pokemon that caused it
        return determineSide(pokemonName, text);
    }

    /**
     * Extract plain text from a FormattedCharSequence using reflection.
     * FormattedCharSequence has an accept(FormattedCharSink) method that iterates over
     * each character. We use a dynamic proxy to capture the characters.
     */
    private static String extractTextFromFormattedCharSequence(Object formattedCharSeq) {
        try {
            // Find the accept method on the interface that declared it, not the implementation
            StringBuilder sb = new StringBuilder();
            Method acceptMethod = null;
            Class<?> sinkType = null;

            // Search all interfaces for the accept method
            for (Class<?> iface : formattedCharSeq.getClass().getInterfaces()) {
                for (Method m : iface.getMethods()) {
                    if (m.getName().equals("accept") && m.getParameterCount() == 1) {
                        acceptMethod = m;
                        sinkType = m.getParameterTypes()[0];
                        break;
                    }
                }
                if (acceptMethod != null) break;
            }

            if (acceptMethod == null || sinkType == null) {
                return null;
            }

            // Create a proxy for the sink interface that captures characters;
            // the third argument of the sink's accept call is the code point
            Object sinkProxy = Proxy.newProxyInstance(
                    sinkType.getClassLoader(),
                    new Class<?>[]{sinkType},
                    (proxy, method, args) -> {
                        if (method.getName().equals("accept")) {
                            if (args != null && args.length >= 3) {
                                int codePoint = ((Number) args[2]).intValue();
                                sb.appendCodePoint(codePoint);
                            }
                            // Return boolean - continue processing
                            return true;
                        }
                        // Return null for other methods
                        return null;
                    }
            );

            // Call the accept method
            acceptMethod.invoke(formattedCharSeq, sinkProxy);

            return sb.toString();
        } catch (Exception e) {
            // Silent failure - reflection extraction is best-effort only
            return null;
        }
    }

    // ========== Screen tracking ==========

    /**
     * Decrement screen turn counters for the given side.
     * Screens start at 5 turns (or 8 with Light Clay).
     * When 0 turns remain, a new screen cast is needed for it to be new again.
     */
    private static void decrementScreenTurns(String side) {
        Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {
            List<String> toExtend = new ArrayList<>();
            for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
                int currentTurns = entry.getValue();
                if (currentTurns > 0) {
                    int newTurns = currentTurns - 1;
                    entry.setValue(newTurns);
                    // If screen reached 0 turns, check if it continues (Light Clay)
                    if (newTurns == 0 && !hasLightClay) {
                        toExtend.add(entry.getKey());
                    }
                }
            }
            // Screens at 0 turns stay in the map until a new screen cast resets them
            sideScreens.entrySet().removeIf(e -> e.getValue() < 0); // Only remove if negative (shouldn't happen)

            // Extension of screens that reached 0 is handled in detectLightClayAndExtendScreens()
        }
    }

    /**
     * Detect if Light Clay is being used and extend screens accordingly.
     * This is called when a screen continues past 5 turns, indicating Light Clay.
     */
    private static void detectLightClayAndExtendScreens() {
        // Check if any screen reached 0 turns but we know it continues
        // This indicates Light Clay is being used
        for (String side : new String[]{"player", "opponent"}) {
            Map<String, Integer> sideScreens = screens.get(side);
            if (sideScreens != null) {
                for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
                    // If a screen reaches 0 but continues, it must be Light Clay
                    if (entry.getValue() == 0 && !hasLightClay) {
                        // Screen continued past 5 turns = Light Clay detected
                        hasLightClay = true;
                        entry.setValue(3); // Add 3 more turns (5 + 3 = 8 total)
                        LOGGER.debug("[BattleMessageSubscriber] Screen continued past 5 turns - Light Clay detected! Adding 3 more turns for {}", entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Decrement Tailwind turn counter for the side.
     */
    private static void decrementTailwindTurns(String side) {
        if (tailwind.containsKey(side)) {
            int current = tailwind.get(side);
            if (current > 1) {
                tailwind.put(side, current - 1);
            } else {
                tailwind.remove(side);
            }
        }
    }

    /**
     * Get the number of turns remaining for Water Sport.
     * @return Turns remaining, or 0 if not active
     */
    public static int getWaterSportTurns() {
        return waterSportTurns;
    }

    /**
     * Decrement Water Sport turn counter.
     */
    private static void decrementWaterSportTurns() {
        if (waterSportTurns > 0) {
            waterSportTurns--;
        }
    }

    /**
     * Parse Water Sport messages.
     * Water Sport starts with: "[Pokemon]'s Fire's power was weakened" or similar
     */
    private static void parseWaterSport(String text) {
        String lower = text.toLowerCase();
        // Water Sport start indicators: "fire's power was weakened", "water sport", etc.
        if (lower.contains("fire's power was weakened") || lower.contains("water sport") && (lower.contains("weakened") || lower.contains("started"))) {
            waterSportTurns = 5; // Water Sport lasts 5 turns
            LOGGER.debug("[BattleMessageSubscriber] Water Sport activated! Fire moves weakened for 5 turns");
        }
    }

    /**
     * Get the number of turns remaining for Mud Sport.
     * @return Turns remaining, or 0 if not active
     */
    public static int getMudSportTurns() {
        return mudSportTurns;
    }

    /**
     * Decrement Mud Sport turn counter.
     */
    private static void decrementMudSportTurns() {
        if (mudSportTurns > 0) {
            mudSportTurns--;
        }
    }

    /**
     * Parse Mud Sport messages.
     * Mud Sport starts with: "[Pokemon]'s Electricity's power was weakened" or similar
     */
    private static void parseMudSport(String text) {
        String lower = text.toLowerCase();
        // Mud Sport start indicators: "electricity's power was weakened", "mud sport", etc.
        if (lower.contains("electricity's power was weakened") || lower.contains("mud sport") && (lower.contains("weakened") || lower.contains("started"))) {
            mudSportTurns = 5; // Mud Sport lasts 5 turns
            LOGGER.debug("[BattleMessageSubscriber] Mud Sport activated! Electric moves weakened for 5 turns");
        }
    }

    /**
     * Get the number of turns remaining for Magnet Rise effect on a Pokemon.
     * @return Turns remaining, or 0 if not active
     */
    public static int getMagnetRiseTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Check if a Pokemon has any ungrounded status effect (Magnet Rise or Telekinesis).
     * @return true if either Magnet Rise or Telekinesis is active
     */
    public static boolean hasUngroundedEffect(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        return magnetRise.getOrDefault(lower, 0) > 0 || telekinesis.getOrDefault(lower, 0) > 0;
    }

    /**
     * Get total turns for any ungrounded effect.
     * @return max(MagnetRise, Telekinesis) turns
     */
    public static int getUngroundedTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        String lower = pokemonName.toLowerCase();
        int magnetTurns = magnetRise.getOrDefault(lower, 0);
        int teleTurns = telekinesis.getOrDefault(lower, 0);
        return Math.max(magnetTurns, teleTurns);
    }

    /**
     * Check if a Pokemon has Magnet Rise active.
     */
    public static boolean isMagnetRiseActive(String pokemonName) {
        if (pokemonName == null) return false;
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    /**
     * Check if a Pokemon has Telekinesis active.
     */
    public static boolean isTelekinesisActive(String pokemonName) {
        if (pokemonName == null) return false;
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    /**
     * Decrement Magnet Rise turn counters for all Pokemon.
     */
    private static void decrementMagnetRiseTurns() {
        magnetRise.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        magnetRise.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    /**
     * Decrement Telekinesis turn counters for all Pokemon.
     */
    private static void decrementTelekinesiseTurns() {
        telekinesis.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        telekinesis.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    /**
     * Parse Magnet Rise messages.
     * Start: "[Pokemon] used Magnet Rise!" followed by "[Pokemon]'s ... levitated with electromagnetism!"
     * Magnet Rise makes the user ungrounded for 5 turns.
     */
    private static void parseMagnetRise(String text) {
        String lower = text.toLowerCase();

        // If we have a pending Magnet Rise, any message mentioning "electromagnetism" completes it
        if (pendingMagnetRisePokemon != null && lower.contains("electromagnetism")) {
            // Second message with full confirmation - track it
            magnetRise.put(pendingMagnetRisePokemon.toLowerCase(), 5);
            LOGGER.debug("[BattleMessageSubscriber] {} used Magnet Rise! Ungrounded for 5 turns", pendingMagnetRisePokemon);
            pendingMagnetRisePokemon = null;
            return;
        }

        // Check for "levitated with" pattern
        if (lower.contains("levitated with")) {
            String pokemonName = extractPokemonName(text);

            // If this message has "electromagnetism", this is the final confirmation - track immediately
            if (lower.contains("electromagnetism")) {
                if (pokemonName != null) {
                    magnetRise.put(pokemonName.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} used Magnet Rise! Ungrounded for 5 turns", pokemonName);
                } else if (lastPokemonName != null) {
                    magnetRise.put(lastPokemonName.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} used Magnet Rise! Ungrounded for 5 turns (from lastPokemon)", lastPokemonName);
                }
                pendingMagnetRisePokemon = null;
            } else {
                // This is the start message without power source - set pending
                pendingMagnetRisePokemon = pokemonName != null ? pokemonName : lastPokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Magnet Rise for: {}", pendingMagnetRisePokemon);
            }
            return;
        }
    }

    /**
     * Parse Telekinesis messages.
     * Start: "[Attacker] used Telekinesis!"
     * Affected: "[Target] was hurled into the air [using [Attacker]'s special power]!"
     * Telekinesis makes the target ungrounded for 3 turns.
     *
     * Note: Messages may come in as two parts:
     * 1. "The target Pokemon was hurled" 
     * 2. "into the air using the Pokemon that used Telekinesis's special power!"
     */
    private static void parseTelekinesis(String text) {
        String lower = text.toLowerCase();

        // Check if we have a pending "was hurled" message from the previous chunk
        if (pendingTelekinesisMessage != null) {
            // This message is the continuation - check for "into the air"
            if (lower.contains("air")) {
                // Combine with pending message
                String combined = pendingTelekinesisMessage;
                // Extract the Pokemon name from the first part
                String pokemonName = extractTelekinesisTarget(combined);
                if (pokemonName != null) {
                    telekinesis.put(pokemonName.toLowerCase(), 3);
                    LOGGER.debug("[BattleMessageSubscriber] {} was hit by Telekinesis! Ungrounded for 3 turns", pokemonName);
                }
                pendingTelekinesisMessage = null;
                return;
            } else if (!lower.contains("hurled")) {
                // Not what we're waiting for, discard pending
                pendingTelekinesisMessage = null;
            }
        }

        // Check for "was hurled" - may be complete on one line
        if (lower.contains("was hurled into the")) {
            String pokemonName = extractTelekinesisTarget(text);

            if (lower.contains("air")) {
                // Complete message in one line
                if (pokemonName != null) {
                    telekinesis.put(pokemonName.toLowerCase(), 3);
                    LOGGER.debug("[BattleMessageSubscriber] {} was hit by Telekinesis! Ungrounded for 3 turns", pokemonName);
                }
                pendingTelekinesisMessage = null;
            } else {
                // Incomplete, set pending for next chunk
                pendingTelekinesisMessage = text;
                LOGGER.debug("[BattleMessageSubscriber] Pending Telekinesis message: '{}'", text);
            }
            return;
        }

        // Check for just "was hurled" without "into" (first part of multi-chunk message)
        if (lower.contains("was hurled") && !lower.contains("into")) {
            pendingTelekinesisMessage = text;
            LOGGER.debug("[BattleMessageSubscriber] Pending Telekinesis (was hurled): '{}'", text);
            return;
        }
    }

    /**
     * Extract the target Pokemon name from a Telekinesis message.
     * Pattern: "{Target} was hurled into the air" or "{Target}'s Pokemon was hurled..."
     */
    private static String extractTelekinesisTarget(String text) {
        String lower = text.toLowerCase();
        int hurledIdx = lower.indexOf(" was hurled");
        if (hurledIdx > 0) {
            String beforeHurled = text.substring(0, hurledIdx).trim();
            // If it contains "'s ", extract just the Pokemon name after
            if (beforeHurled.contains("'s ")) {
                int apostropheIdx = beforeHurled.lastIndexOf("'s ");
                return beforeHurled.substring(apostropheIdx + 3).trim();
            }
            return beforeHurled;
        }
        return null;
    }

    /**
     * Check if a Pokemon is known to be grounded by a tracked effect.
     * A Pokemon counts as grounded if:
     * - Gravity is active (all Pokemon grounded)
     * - Ingrain is active
     * - Smack Down or Thousand Arrows was used on it
     *
     * @param pokemonName The Pokemon name (can be null)
     * @return true if grounded by one of these effects, false otherwise
     */
    public static boolean isGrounded(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();

        // Gravity makes everything grounded
        if (gravityTurns > 0) {
            return true;
        }

        // Ingrain makes a Pokemon grounded (and prevents switching)
        if (ingrained.getOrDefault(lower, false)) {
            return true;
        }

        // Smack Down/Thousand Arrows makes a Pokemon grounded
        if (smackDownGrounded.getOrDefault(lower, false)) {
            return true;
        }

        return false;
    }

    /**
     * Get the number of turns remaining for Gravity effect.
     * @return Turns remaining, or 0 if not active
     */
    public static int getGravityTurns() {
        return gravityTurns;
    }

    /**
     * Get the current turn number for battle tracking.
     * @return Current turn number, or 0 if no turn detected yet
     */
    public static int getCurrentTurn() {
        return currentTurnNumber;
    }

    /**
     * Check if a Pokemon is grounded by Smack Down or Thousand Arrows.
     * @param pokemonName The Pokemon name
     * @return true if grounded by Smack Down/Thousand Arrows
     */
    public static boolean isSmackDownGrounded(String pokemonName) {
        if (pokemonName == null) return false;
        return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
    }

    /**
     * Decrement Gravity turn counter (global effect).
     */
    private static void decrementGravityTurns() {
        if (gravityTurns > 0) {
            gravityTurns--;
            if (gravityTurns == 0) {
                LOGGER.debug("[BattleMessageSubscriber] Gravity wore off!");
            }
        }
    }

    /**
     * Decrement Embargo turn counters for all Pokemon.
     */
    private static void decrementEmbargoTurns() {
        embargo.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        embargo.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    /**
     * Decrement Heal Block turn counters for all Pokemon.
     */
    private static void decrementHealBlockTurns() {
        healBlock.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        healBlock.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    /**
     * Parse Smack Down and Thousand Arrows messages.
     * Smack Down/Thousand Arrows: "{user} used Smack Down!" or "{user} used Thousand Arrows!"
     * Followed by: "{target} fell straight down!"
     * These moves make the target grounded (removes Magnet Rise and Telekinesis).
     */
    private static void parseSmackDown(String text) {
        String lower = text.toLowerCase();

        // Pattern: "{user} used Smack Down on {target}!" or "{user} used Thousand Arrows on {target}!"
        boolean isSmackDown = lower.contains("used smack down");
        boolean isThousandArrows = lower.contains("used thousand arrows");

        if (isSmackDown || isThousandArrows) {
            // Extract target name from "X used Smack Down on Y!" pattern
            // The target comes after the last " on "
            int onIdx = lower.lastIndexOf(" on ");
            if (onIdx > 0) {
                String afterOn = text.substring(onIdx + 4).trim();
                // Target name ends at the "!"
                int endIdx = afterOn.indexOf('!');
                if (endIdx > 0) {
                    String targetName = afterOn.substring(0, endIdx).trim();
                    // Clean up possessive form "Y's Pokemon" -> "Pokemon"
                    if (targetName.contains("'s ")) {
                        targetName = targetName.substring(targetName.indexOf("'s ") + 3).trim();
                    }
                    if (!targetName.isEmpty()) {
                        String lowerName = targetName.toLowerCase();
                        // Remove Magnet Rise and Telekinesis effects
                        magnetRise.remove(lowerName);
                        telekinesis.remove(lowerName);
                        // Set grounded
                        smackDownGrounded.put(lowerName, true);
                        LOGGER.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded.", targetName, isSmackDown ? "Smack Down" : "Thousand Arrows");
                    }
                }
            }
        }

        // Also catch "{target} fell straight down!" as confirmation
        if (lower.contains("fell straight down")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                String lowerName = pokemonName.toLowerCase();
                // Remove Magnet Rise and Telekinesis effects
                magnetRise.remove(lowerName);
                telekinesis.remove(lowerName);
                // Set grounded
                smackDownGrounded.put(lowerName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} fell straight down! Now grounded.", pokemonName);
            }
        }
    }

    /**
     * Parse Gravity messages.
     * "Gravity intensified!" starts it, "Gravity returned to normal" / "Gravity wore off" ends it.
     * Gravity makes all Pokemon grounded for 5 turns.
     */
    private static void parseGravity(String text) {
        String lower = text.toLowerCase();

        // Gravity started/intensified
        if (lower.contains("gravity intensified")) {
            gravityTurns = 5;
            // Gravity clears Magnet Rise and Telekinesis
            magnetRise.clear();
            telekinesis.clear();
            LOGGER.debug("[BattleMessageSubscriber] Gravity intensified! All Pokemon grounded for 5 turns.");
        }

        // Gravity ended/returned to normal
        if (lower.contains("gravity returned to normal") || lower.contains("gravity wore off")) {
            gravityTurns = 0;
            LOGGER.debug("[BattleMessageSubscriber] Gravity returned to normal.");
        }
    }

}
