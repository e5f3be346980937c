package name.modid.client;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses battle messages for screens, turn-based room effects, and status conditions,
 * and records or clears them.
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // ==================== Tracked Conditions ====================
    // Pokemon-specific battle effects
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>(); // Pokemon ingrained (traps + heals)
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>(); // Pokemon has Aqua Ring
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>(); // Pokemon has Substitute up
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>(); // Pokemon is confused
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>(); // Pokemon was identified
    
    // Room Conditions (dual-sided: player/opponent team)
    private static int trickRoomTurns = 0;
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>(); // side -> turns remaining
    
    // Temporary pending states for multi-line parsing
    private static String pendingHealBlockPokemon = null;
    private static String pendingEmbargoPokemon = null;
    private static String pendingSafeguardSide = null; // "player" or "opponent"
    private static String pendingLuckyChantSide = null; // "player" or "opponent"
    private static String pendingMistSide = null; // "player" or "opponent"
    
    // Global Room Conditions
    private static int wonderRoomTurns = 0; // Wonder Room active (5 turns remaining)
    private static int magicRoomTurns = 0; // Magic Room active (5 turns remaining)
    
    // Pokemon-Specific Status Effects
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>(); // Pokemon -> turns remaining
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>(); // Pokemon -> turns remaining
    
    // Last identified Pokemon, used as a fallback when a multi-line message carries no name
    private static String lastPokemonName = null;

    // ==================== Pending State for Multi-Line Messages ====================
    private static String pendingIngrainPokemon = null; // Pokemon name from "planted" line waiting for "its roots!"
    private static String pendingAquaRingPokemon = null; // Pokemon name from Aqua Ring message waiting for continuation
    
    /**
     * Parse Ingrain messages.
     * Ingrain can have multi-line messages:
     * - Single-line: "PokeName planted its roots!"
     * - Multi-line: "PokeName planted" followed by "its roots!"
     */
    private static void parseIngrain(String text) {
        String lower = text.toLowerCase();
        
        // Check for continuation of pending Ingrain message (multi-line: "its roots!")
        if (pendingIngrainPokemon != null && (lower.contains("its roots") || lower.equals("its roots!"))) {
            String pokemonName = stripOwnerPrefix(pendingIngrainPokemon);
            ingrained.put(pokemonName.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} is now ingrained! [from continuation]", pokemonName);
            pendingIngrainPokemon = null;
            return;
        }
        
        if (lower.contains("planted its roots") || lower.contains("took root")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pokemonName = stripOwnerPrefix(pokemonName);
                ingrained.put(pokemonName.toLowerCase(), true);
                LOGGER.debug("[BattleMessageSubscriber] {} is now ingrained!", pokemonName);
            }
            pendingIngrainPokemon = null;
        } else if (lower.contains("planted") && !lower.contains("its roots")) {
            // First line of multi-line Ingrain message: "PokeName planted"
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingIngrainPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Ingrain for: {}", pokemonName);
            }
        }
    }
    
    /**
     * Parse Aqua Ring messages.
     * Aqua Ring can have multi-line messages where the Pokemon name is on a separate line:
     * - Single-line: "Pokemon surrounded itself with a veil of water!"
     * - Multi-line: "Pokemon's" + "surrounded itself" + "with a veil of water!"
     *              or "Pokemon's" + "surrounded itself in a veil of water!"
     */
    private static void parseAquaRing(String text) {
        String lower = text.toLowerCase();
        
        // Check for continuation of pending Aqua Ring message (final line complete)
        if (pendingAquaRingPokemon != null && lower.contains("veil of water")) {
            String pokemonName = stripOwnerPrefix(pendingAquaRingPokemon);
            aquaRing.put(pokemonName.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} now has Aqua Ring! [multi-line]", pokemonName);
            pendingAquaRingPokemon = null;
            return;
        }
        
        // Check for middle line that we should ignore but keep pending state
        if (pendingAquaRingPokemon != null && (lower.contains("surrounded itself with a") || lower.contains("surrounded itself in a"))) {
            // Keep the pending state but don't process anything
            LOGGER.debug("[BattleMessageSubscriber] Aqua Ring middle line detected, keeping pending: {}", pendingAquaRingPokemon);
            return;
        }
        
        if (lower.contains("surrounded itself with a veil of water") || 
            lower.contains("surrounded itself in a veil of water")) {
            // Single-line message - extract Pokemon name directly
            String pokemonName = extractPokemonName(text);
            if (pokemonName == null) {
                int surroundedIdx = lower.indexOf(" surrounded itself");
                if (surroundedIdx > 0) {
                    String beforeSurrounded = text.substring(0, surroundedIdx);
                    int apostropheIdx = beforeSurrounded.lastIndexOf("'s ");
                    if (apostropheIdx > 0) {
                        pokemonName = beforeSurrounded.substring(apostropheIdx + 3).trim();
                    } else {
                        pokemonName = beforeSurrounded.trim();
                    }
                }
            }
            
            if (pokemonName != null) {
                pokemonName = stripOwnerPrefix(pokemonName);
                aquaRing.put(pokemonName.toLowerCase(), true);
                LOGGER.debug("[BattleMessageSubscriber] {} now has Aqua Ring!", pokemonName);
            } else {
                LOGGER.warn("[BattleMessageSubscriber] Could not extract Pokemon name from Aqua Ring message: {}", text);
            }
            pendingAquaRingPokemon = null;
        } else if (lower.contains("surrounded itself with a") || lower.contains("surrounded itself in a")) {
            // Message without "veil of water" end - mark as pending with Pokemon name from this line
            // This handles: "Pokemon surrounded itself with a" (first half)
            String pokemonName = extractPokemonName(text);
            if (pokemonName == null) {
                // Fall back to the text before "surrounded itself"
                int surroundedIdx = lower.indexOf(" surrounded itself");
                if (surroundedIdx > 0) {
                    String beforeSurrounded = text.substring(0, surroundedIdx);
                    int apostropheIdx = beforeSurrounded.lastIndexOf("'s ");
                    if (apostropheIdx > 0) {
                        pokemonName = beforeSurrounded.substring(apostropheIdx + 3).trim();
                    } else {
                        pokemonName = beforeSurrounded.trim();
                    }
                }
            }
            if (pokemonName != null) {
                pendingAquaRingPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Aqua Ring for: {}", pokemonName);
            }
        } else if (lower.contains("'s ") && !lower.contains(" used ") && !lower.contains("surrounded") && 
                   !lower.contains("veil") && !lower.contains("type") && !lower.contains("restored")) {
            // Potential first line of Aqua Ring multi-line message
            // Extract just the Pokemon name from the line
            String pokemonPart = text.trim();
            // Remove trailing punctuation
            if (pokemonPart.endsWith("!") || pokemonPart.endsWith(".")) {
                pokemonPart = pokemonPart.substring(0, pokemonPart.length() - 1).trim();
            }
            // Keep only the part after the last "'s "
            if (pokemonPart.contains("'s ")) {
                pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
            }
            // If it's just a Pokemon name (no spaces), maybe it's the start of multi-line
            if (!pokemonPart.isEmpty() && !pokemonPart.contains(" ")) {
                pendingAquaRingPokemon = pokemonPart.trim();
                LOGGER.debug("[BattleMessageSubscriber] Potential Aqua Ring Pokemon from name line: {}", pendingAquaRingPokemon);
            }
        }
    }
    
    /**
     * Parse Substitute messages.
     */
    private static void parseSubstitute(String text) {
        String lower = text.toLowerCase();
        
        if (lower.contains("made a substitute") || lower.contains("put in a substitute") ||
            lower.contains("created a substitute")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                hasSubstitute.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} created a substitute!", pokemonName);
            }
        } else if (lower.contains("substitute faded") || lower.contains("substitute broke") ||
                   lower.contains("substitute was hit") || lower.contains("substitute disappeared")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                hasSubstitute.remove(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] {}'s substitute broke!", pokemonName);
            }
        }
    }
    
    /**
     * Parse Confusion messages.
     */
    private static void parseConfusion(String text) {
        String lower = text.toLowerCase();
        
        if (lower.contains("became confused") || lower.contains("was confused")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                confused.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} became confused!", pokemonName);
            }
        } else if (lower.contains("snapped out of") && lower.contains("confusion")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                confused.remove(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] {} snapped out of confusion!", pokemonName);
            }
        }
    }
    
    /**
     * Parse Identified messages (Foresight/Odor Sleuth/Miracle Eye).
     * Note: "PokeName was identified!" is definitive.
     * Lines naming one of the moves count as identification only if they do not contain "used".
     */
    private static void parseIdentified(String text) {
        String lower = text.toLowerCase();
        
        // Definitive identification message "PokeName was identified!"
        if (lower.contains("was identified") || lower.contains("identified!")) {
            String pokemonName = extractPokemonNameFromMessage(text, "was identified");
            if (pokemonName != null) {
                identified.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} was identified!", pokemonName);
            }
        } else if (lower.contains("foresight") || lower.contains("odor sleuth") || lower.contains("miracle eye")) {
            // Identification by move (Foresight/Odor Sleuth/Miracle Eye)
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null && !lower.contains("used")) {
                // Skip "used <move>" lines, which only announce the move
                identified.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} was identified by move!", pokemonName);
            }
        }
    }
    
    /**
     * Parse Trick Room messages. Trick Room is a dual-sided field effect (both players see it).
     */
    private static void parseTrickRoom(String text) {
        String lower = text.toLowerCase();
        
        if (lower.contains("twisted the dimensions") || lower.contains("trick room")) {
            if (lower.contains("used trick room") || lower.contains("twisted the dimensions")) {
                trickRoomTurns = 5;
                LOGGER.debug("[BattleMessageSubscriber] Trick Room activated! ({} turns)", trickRoomTurns);
            }
        }
        
        // Reset Trick Room when it ends
        if (lower.contains("dimensions returned to normal") || lower.contains("trick room wore off") ||
            lower.contains("twisted dimensions returned")) {
            trickRoomTurns = 0;
            LOGGER.debug("[BattleMessageSubscriber] Trick Room ended!");
        }
    }
    
    /**
     * Parse Wonder Room messages (dual-sided field effect).
     * Swaps Defense and Sp. Def while active.
     */
    private static void parseWonderRoom(String text) {
        String lower = text.toLowerCase();
        
        if (lower.contains("returned to normal") || lower.contains("wore off")) {
            if (lower.contains("wonder room") || lower.contains("defense and sp. def")) {
                wonderRoomTurns = 0;
                LOGGER.debug("[BattleMessageSubscriber] Wonder Room ended!");
                return;
            }
        }
        
        // Look for Wonder Room activation
        if (lower.contains("wonder room")) {
            if (lower.contains("used wonder room") || lower.contains("bizarre area")) {
                wonderRoomTurns = 5;
                LOGGER.debug("[BattleMessageSubscriber] Wonder Room activated! ({} turns)", wonderRoomTurns);
                return;
            }
        }
        
        // Alternative message: "... Defense and Sp. Def stats are swapped!"
        if (lower.contains("def stats are swapped") && !lower.contains("returned")) {
            wonderRoomTurns = 5;
            LOGGER.debug("[BattleMessageSubscriber] Wonder Room activated (alt message)! ({} turns)", wonderRoomTurns);
        }
    }
    
    /**
     * Parse Magic Room messages (dual-sided field effect).
     * Disables all held item effects during Magic Room.
     */
    private static void parseMagicRoom(String text) {
        String lower = text.toLowerCase();
        
        // Look for Magic Room activation
        if (lower.contains("magic room")) {
            if (lower.contains("used magic room")) {
                magicRoomTurns = 5;
                LOGGER.debug("[BattleMessageSubscriber] Magic Room activated! ({} turns)", magicRoomTurns);
            } else if (lower.contains("wore off") || lower.contains("returned to normal")) {
                magicRoomTurns = 0;
                LOGGER.debug("[BattleMessageSubscriber] Magic Room ended!");
            }
        }
        
        // Alternative message variations
        if (lower.contains("items lose their effects") || lower.contains("items lose their effect") ||
            lower.contains("held items lose")) {
            magicRoomTurns = 5;
            LOGGER.debug("[BattleMessageSubscriber] Magic Room activated (alt message)! ({} turns)", magicRoomTurns);
        }
    }
    
    /**
     * Parse Embargo messages. Pokemon-specific status that prevents all item use for 5 turns.
     * Handles multi-line messages where "anymore" appears on a continuation line.
     */
    private static void parseEmbargo(String text) {
        String lower = text.toLowerCase();
        
        // Check for pending multi-line Embargo message completion
        if (pendingEmbargoPokemon != null && lower.contains("anymore")) {
            embargo.put(pendingEmbargoPokemon.toLowerCase(), 5);
            LOGGER.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [from continuation]", pendingEmbargoPokemon);
            pendingEmbargoPokemon = null;
            return;
        }
        
        // Embargo ended: "PokeName's Embargo wore off!"
        if (lower.contains("embargo")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pokemonName = stripOwnerPrefix(pokemonName);
                if (lower.contains("wore off") || lower.contains("ended")) {
                    embargo.remove(pokemonName.toLowerCase());
                    LOGGER.debug("[BattleMessageSubscriber] {}'s Embargo ended!", pokemonName);
                } else if (lower.contains("used embargo")) {
                    pendingEmbargoPokemon = null;
                }
            }
        }
        
        if (lower.contains("can't use items")) {
            // Support both apostrophe format "Owner's Pokemon" and plain names
            int cantIdx = lower.indexOf("can't");
            String fullName = null;
            if (cantIdx > 0) {
                // Everything before "can't" is the Pokemon name (may have owner prefix)
                fullName = text.substring(0, cantIdx).trim();
            }
            String pokemonName = stripOwnerPrefix(fullName);
            if (pokemonName != null && !pokemonName.isEmpty()) {
                if (lower.contains("anymore")) {
                    // Fully-specific Embargo message
                    embargo.put(pokemonName.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns)", pokemonName);
                    pendingEmbargoPokemon = null;
                } else {
                    // Pending: remember Pokemon name and wait for the "anymore" line
                    pendingEmbargoPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Embargo for: {}", pokemonName);
                }
            } else if (lastPokemonName != null) {
                // Fallback: use last identified Pokemon for multi-line message
                if (lower.contains("anymore")) {
                    embargo.put(lastPokemonName.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [from lastPokemon]", lastPokemonName);
                } else {
                    pendingEmbargoPokemon = lastPokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Embargo for (lastPokemon): {}", lastPokemonName);
                }
            }
        }
    }
    
    /** Strip ownership prefix from Pokemon names to keep naming consistent across message formats.
     *  Handles apostrophe format ("Owner's Pokemon") and suffix formats ("Pokemon de Owner", "Pokemon von Owner", "Pokemon di Owner").
     *  Note: Names without an owner part are returned trimmed */
    private static String stripOwnerPrefix(String name) {
        if (name == null) return null;
        
        // Apostrophe format "Owner's Pokemon"
        int apostropheIdx = name.indexOf("'s ");
        if (apostropheIdx > 0) {
            return name.substring(apostropheIdx + 3).trim();
        }
        
        // Check for " de " format
        int deIdx = name.indexOf(" de ");
        if (deIdx > 0) {
            return name.substring(0, deIdx).trim();
        }

        // Check for " von " format
        int vonIdx = name.indexOf(" von ");
        if (vonIdx > 0) {
            return name.substring(0, vonIdx).trim();
        }
        
        // Check for " di " format (Italian)
        int diIdx = name.indexOf(" di ");
        if (diIdx > 0) {
            return name.substring(0, diIdx).trim();
        }

        return name.trim();
    }
    
    /**
     * Parse Heal Block messages. Pokemon-specific status that prevents healing for 5 turns.
     * Handles multi-line messages where "healing" appears on continuation lines.
     */
    private static void parseHealBlock(String text) {
        String lower = text.toLowerCase();
        
        // Check for pending multi-line Heal Block message completion
        if (pendingHealBlockPokemon != null && (lower.contains("healing") || lower.equals("healing!"))) {
            String strippedPending = stripOwnerPrefix(pendingHealBlockPokemon);
            healBlock.put(strippedPending.toLowerCase(), 5);
            LOGGER.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [from continuation]", strippedPending);
            pendingHealBlockPokemon = null;
            return;
        }
        
        if (lower.contains("heal block")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pokemonName = stripOwnerPrefix(pokemonName);
                if (lower.contains("wore off") || lower.contains("ended")) {
                    healBlock.remove(pokemonName.toLowerCase());
                    LOGGER.debug("[BattleMessageSubscriber] {}'s Heal Block ended!", pokemonName);
                }
            }
        }
        if (lower.contains("was prevented")) {
            // Support both apostrophe format "Owner's Pokemon" and plain names
            int wasIdx = lower.indexOf("was prevented");
            String pokemonName = null;
            if (wasIdx > 0) {
                pokemonName = text.substring(0, wasIdx).trim();
                pokemonName = stripOwnerPrefix(pokemonName);
            }

            if (pokemonName != null && !pokemonName.isEmpty()) {
                if (lower.contains("healing")) {
                    // Fully-specific Heal Block message 
                    healBlock.put(pokemonName.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns)", pokemonName);
                    pendingHealBlockPokemon = null;
                } else {
                    // Pending: Pokemon name here, "healing" expected on the next line
                    pendingHealBlockPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Heal Block for: {}", pokemonName);
                }
            } else if(lastPokemonName != null){
                // Fallback: use last identified Pokemon for multi-line message
                String strippedLastPokemon = stripOwnerPrefix(lastPokemonName);
                if (lower.contains("healing")) {
                    healBlock.put(strippedLastPokemon.toLowerCase(), 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [from lastPokemon]", strippedLastPokemon);
                } else {
                    pendingHealBlockPokemon = strippedLastPokemon;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Heal Block for (lastPokemon): {}", strippedLastPokemon);
                }
            }
        }
    }
    /**
     * Parse Safeguard messages.
     * Prevents status conditions (sleep, paralysis, burn, freeze) for 5 turns.
     * Handles multi-line messages where "mystical veil" may be on continuation line.
     */
    private static void parseSafeguard(String text) {
        String lower = text.toLowerCase();
        
        // Check for continuation of pending Safeguard message (multi-line)
        if (pendingSafeguardSide != null && lower.contains("mystical veil")) {
            setScreen(pendingSafeguardSide, "Safeguard", 5);
            LOGGER.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns) [from continuation]", pendingSafeguardSide);
            pendingSafeguardSide = null;
            return;
        }
        
        // Look for Safeguard being set (with actual Pokemon name + used) or ending
        if (lower.contains("safeguard")) {
            String pokemonName = extractPokemonName(text);
            String side = determineSide(pokemonName, text);
            if (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended") || lower.contains("no longer protected")) {
                removeScreen(side, "Safeguard");
                LOGGER.debug("[BattleMessageSubscriber] {} Safeguard ended", side);
            } else if (lower.contains("used safeguard")) {
                setScreen(side, "Safeguard", 5);
                LOGGER.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns)", side);
            }
        } 
            
        // "Your team cloaked in a mystical veil!" or "The opposing team cloaked in a mystical veil!"
        if (lower.contains("cloaked") || lower.contains("your team cloaked")) {
            String side = lower.contains("your") ? "player" : "opponent";
            
            if (lower.contains("mystical veil")) {
                // Single-line message
                setScreen(side, "Safeguard", 5);
                LOGGER.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns) [from cloaked message]", side);
                pendingSafeguardSide = null;
            } else {
                // Start of multi-line message - track pending side
                pendingSafeguardSide = side;
                LOGGER.debug("[BattleMessageSubscriber] Pending Safeguard for side: {}", side);
            }
        }
    }
    /**
     * Parse Mist messages.
     * Prevents stat reduction for 5 turns.
     * Note: Misty Terrain messages also contain "mist" - must exclude.
     * Handles multi-line messages where "shrouded in mist" may be on continuation line.
     */
    private static void parseMist(String text) {
        String lower = text.toLowerCase();
        
        // Exclude Misty Terrain messages which contain "mist" but aren't the Mist move
        boolean isMistyTerrain = lower.contains("misty terrain");

        // More than just "wore off": "Your team is no longer protected by Mist!"
        if (!isMistyTerrain && (
            lower.contains("no longer protected by mist") ||
            (lower.contains("mist") && (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended")))
        )) {
            String side;
            if (lower.contains("your") || lower.contains("ally")) {
                side = "player";
            } else if (lower.contains("opposing") || lower.contains("foe") || lower.contains("enemy")) {
                side = "opponent";
            } else {
                String pokemonName = extractPokemonName(text);
                side = determineSide(pokemonName, text);
            }
            removeScreen(side, "Mist");
            LOGGER.debug("[BattleMessageSubscriber] {} Mist ended (no longer protected)", side);
            return; // Stop here so the end message is not parsed as a continuation
        }
        
        // Check for continuation of pending Mist message
        if (pendingMistSide != null && !isMistyTerrain && lower.contains("shrouded in mist")) {
            setScreen(pendingMistSide, "Mist", 5);
            LOGGER.debug("[BattleMessageSubscriber] {} set Mist (5 turns) [from continuation]", pendingMistSide);
            pendingMistSide = null;
            return;
        }
        
        // "Your team became shrouded in mist!" or "The opposing team became shrouded in mist!"
        if (lower.contains("team became")) {
            String side = lower.contains("your") ? "player" : "opponent";
            
            if (lower.contains("shrouded in mist")) {
                // Single-line message
                setScreen(side, "Mist", 5);
                LOGGER.debug("[BattleMessageSubscriber] {} set Mist (5 turns)", side);
            } else {
                // Start of multi-line message - track pending side
                pendingMistSide = side;
                LOGGER.debug("[BattleMessageSubscriber] Pending Mist for side: {}", side);
            }
            return;
        }

        if (!isMistyTerrain && lower.contains("mist")) {
            String pokemonName = extractPokemonName(text);
            String side = determineSide(pokemonName, text);
            if (lower.contains("used mist")) {
                setScreen(side, "Mist", 5);
                LOGGER.debug("[BattleMessageSubscriber] {} set Mist (5 turns) [from used mist]", side);
            }
        }
    }
    /**
     * Parse Lucky Chant messages.
     * Prevents critical hits for 5 turns.
     * Handles multi-line messages.
     */
    private static void parseLuckyChant(String text) {
        String lower = text.toLowerCase();
        
        // Check for continuation of pending Lucky Chant message (multi-line)
        if (pendingLuckyChantSide != null && (lower.contains("critical hits") || lower.contains("team from"))) {
            setScreen(pendingLuckyChantSide, "Lucky Chant", 5);
            LOGGER.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns) [from continuation]", pendingLuckyChantSide);
            pendingLuckyChantSide = null;
            return;
        }
        
        if (lower.contains("lucky chant")) {
            String pokemonName = extractPokemonName(text);
            String side = determineSide(pokemonName, text);

            if (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended")) {
                removeScreen(side, "Lucky Chant");
                LOGGER.debug("[BattleMessageSubscriber] {} Lucky Chant ended", side);
            } else if (lower.contains("used lucky chant")) {
                setScreen(side, "Lucky Chant", 5);
                LOGGER.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns)", side);
            } else if (lower.contains("shielded")) {
                // "shielded" message: side comes from "your" vs. the opposing team
                String targetSide = lower.contains("your") ? "player" : "opponent";
                if (lower.contains("critical hits")) {
                    setScreen(targetSide, "Lucky Chant", 5);
                    LOGGER.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns) [from shielded message]", targetSide);
                } else {
                    // "critical hits" may follow on the next line
                    pendingLuckyChantSide = targetSide;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Lucky Chant for side: {}", targetSide);
                }
            }
        }
    }
    
    /**
     * Parse Tailwind messages.
     * Tracks Tailwind for 4 turns per side.
     */
    private static void parseTailwind(String text) {
        String lower = text.toLowerCase();
        
        if (lower.contains("tailwind")) {
            String pokemonName = extractPokemonName(text);
            String side = determineSide(pokemonName, text);
            if (lower.contains("petered out") || lower.contains("wore off") || lower.contains("subsided")) {
                tailwind.remove(side);
                LOGGER.debug("[BattleMessageSubscriber] {} Tailwind ended", side);
            } else if (lower.contains("blew from behind") || lower.contains("used tailwind")) {
                tailwind.put(side, 4);
                LOGGER.debug("[BattleMessageSubscriber] {} Tailwind activated!", side);
            }
        }
    }
}
