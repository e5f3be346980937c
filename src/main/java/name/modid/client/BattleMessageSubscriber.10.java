package name.modid.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    
    // Map to track which Pokémon have Burn Up (lowercase name -> true)
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    
    // Map to track which Pokémon have Roosted (lowercase name -> turn number when roosted)
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();
    
    // Map to track which Pokémon have added types (lowercase name -> type name)
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    
    // Map to track which Pokémon have reflected types (lowercase name -> list of type names)
    // Special entry: if a Pokémon copied another's type via Reflect Type, store "REFLECT:targetname"
    private static final Map<String, List<String>> reflectTypes = new ConcurrentHashMap<>();
    
    // Track pending Reflect Type (attacker name when we see the message but target is on next line)
    private static String pendingReflectTypePokemon = null;
    private static String pendingReflectTypeTarget = null; // Track the target we're copying from

    // Map to track which Pokémon have Mega Evolved (lowercase name -> list of new types)
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    // Temporary storage for Mega Pokemon name (between "has the effect" and "Mega Evolved")
    private static String pendingMegaPokemonName = null;

    // Current battle turn number
    private static int lastTurnNumber = 0;
    private static boolean translationKeyDebugLogging;

    public static String getAddedType(String pokemonName) {
        if (pokemonName == null) return null;
        return addedTypes.get(pokemonName.toLowerCase());
    }
    
    /**
     * Parse Reflect Type messages (handles both same-line and continuation-line cases).
     * Examples:
     * - Same line: "Charizard's type became the same as Pikachu's type!"
     * - Continuation: a line ending with "type became the same as", followed by a line like "Pikachu's type!"
     */
    private static void parseReflectType(String text) {
        String lower = text.toLowerCase();
        
        // First, check for continuation case: "Pikachu's type!" after a pending Reflect Type
        if (pendingReflectTypePokemon != null && lower.contains("'s type!")) {
            // Extract the target name from this continuation message
            int idx = lower.indexOf("'s type!");
            if (idx > 0) {
                String targetName = text.substring(0, idx).trim();
                // Remove any prefix like "Charizard's"
                if (targetName.contains("'s ")) {
                    targetName = targetName.substring(targetName.lastIndexOf("'s ") + 3);
                }
                
                if (!targetName.isEmpty()) {
                    pendingReflectTypeTarget = targetName;
                    // Store as reference format (special case)
                    List<String> copiedTypes = new ArrayList<>();
                    copiedTypes.add("REFLECT:" + targetName); // Special marker for reflections
                    reflectTypes.put(pendingReflectTypePokemon.toLowerCase(), copiedTypes);
                    LOGGER.debug("[BattleMessageSubscriber] {} copied {}'s type with Reflect Type! [from continuation]", 
                        pendingReflectTypePokemon, targetName);
                    
                    // Clear pending
                    pendingReflectTypePokemon = null;
                    pendingReflectTypeTarget = null;
                    return;
                }
            }
        }
        
        // If no continuation message, check for first message: "Charizard's type became the same as Pikachu's type!"
        if (lower.contains("type became the same as")) {
            int idx = lower.indexOf("type became the same as");
            if (idx > 0) {
                String beforePart = text.substring(0, idx).trim();
                // Remove trailing apostrophe and "s" if present (e.g., "Charizard's" -> "Charizard")
                if (beforePart.endsWith("'s")) {
                    beforePart = beforePart.substring(0, beforePart.length() - 2).trim();
                }
                
                String pokemonName = beforePart;
                // Extract just the name if there's a possessive
                if (pokemonName.contains("'s ")) {
                    pokemonName = pokemonName.substring(pokemonName.lastIndexOf("'s ") + 3);
                }
                
                if (!pokemonName.isEmpty()) {
                    // Extract the target Pokémon name "Pikachu" from "Pikachu's type!"
                    String afterAs = text.substring(idx + "type became the same as".length()).trim();
                    if (afterAs.contains("'s type!")) {
                        int targetIdx = afterAs.indexOf("'s type!");
                        String targetName = afterAs.substring(0, targetIdx).trim();
                        
                        // Store as reference format (special case)
                        List<String> copiedTypes = new ArrayList<>();
                        copiedTypes.add("REFLECT:" + targetName); // Special marker for reflections
                        reflectTypes.put(pokemonName.toLowerCase(), copiedTypes);
                        LOGGER.debug("[BattleMessageSubscriber] {} copied {}'s type with Reflect Type!", pokemonName, targetName);
                    } else {
                        // Pending - will be completed in the next message
                        pendingReflectTypePokemon = pokemonName;
                        LOGGER.debug("[BattleMessageSubscriber] Pending Reflect Type for: {}", pokemonName);
                    }
                }
            }
        }
    }
    
    /**
     * Get the target Pokémon name if this Pokémon used Reflect Type
     * Returns the name of the Pokémon whose type was copied (e.g., "Pikachu" from "REFLECT:Pikachu")
     */
    public static String getReflectTypeTarget(String pokemonName) {
        if (pokemonName == null) return null;
        List<String> types = reflectTypes.get(pokemonName.toLowerCase());
        if (types != null && !types.isEmpty()) {
            String first = types.get(0);
            if (first.startsWith("REFLECT:")) {
                return first.substring("REFLECT:".length());
            }
        }
        return null;
    }

    public static boolean hasBurnedUp(String pokemonName) {
        if (pokemonName == null) return false;
        return burnedUp.containsKey(pokemonName.toLowerCase());
    }
    
    /**
     * Parse Roost messages.
     * Handles: "(Charizard) loses flying type this turn"
     * Extracts the Pokémon name and marks them as having Roosted this turn.
     */
    private static void parseRoost(String text) {
        String lower = text.toLowerCase();
        if (lower.contains("loses flying type this turn")) {
            int idx = lower.indexOf("loses flying type");
            if (idx > 0) {
                // Extract the Pokémon name from the beginning
                String beforeLoses = text.substring(0, idx).trim();
                // Remove leading parenthesis if present
                if (beforeLoses.startsWith("(")) {
                    beforeLoses = beforeLoses.substring(1);
                }
                String pokemonName = extractPokemonNameFromPrefix(beforeLoses);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    roosted.put(pokemonName.toLowerCase(), lastTurnNumber);
                    LOGGER.debug("[BattleMessageSubscriber] {} used Roost (loses Flying type for turn {})", pokemonName, lastTurnNumber);
                }
            }
        }
    }
    
    public static boolean isRoosted(String pokemonName) {
        if (pokemonName == null) return false;
        Integer roostTurn = roosted.get(pokemonName.toLowerCase());
        return roostTurn != null && roostTurn == lastTurnNumber;
    }
    
    private static void parseMegaEvolution(String text) {
        LOGGER.debug("[BattleMessageSubscriber] parseMegaEvolution called with: '{}'", text);
    // Scan multi-line messages line-by-line. Some servers send the Pokémon name on the
    // first line and the actual "Mega Evolved!" confirmation on the next line.
    String[] lines = text.split("\\r?\\n");
    for (String line : lines) {
        String llower = line.toLowerCase();
        LOGGER.debug("[BattleMessageSubscriber] parseMegaEvolution processing line: '{}'", line);

        // If this line is a client-localized flavor like 'transformed into its X form', prefer it immediately
        if (llower.contains("transformed into its") && llower.contains("form")) {
            String pokemonName = pendingMegaPokemonName;
            if (pokemonName == null || pokemonName.isEmpty()) {
                pokemonName = extractPokemonName(line);
            }
            if (pokemonName != null && !pokemonName.isEmpty()) {
                String pokemonLower = pokemonName.toLowerCase();
                // Determine mega form hint from line, but do NOT create banner; rely on Mega icon
                String megaForm = null;
                if (llower.contains("its x form")) megaForm = "x";
                else if (llower.contains("its y form")) megaForm = "y";
                List<String> megaTypes = getMegaFormTypes(pokemonLower, megaForm);
                if (megaTypes == null) megaTypes = Collections.emptyList();
                megaEvolved.put(pokemonLower, megaTypes);
                LOGGER.debug("[BattleMessageSubscriber] Mega icon ACTIVATED for '{}' (form: {})", pokemonLower, megaForm != null ? megaForm : "default");
                pendingMegaPokemonName = null;
                // Do not register a banner effect for mega; icon system will show the state
            }
            // Continue scanning other lines as needed
            continue;
        }

        // Line 1 patterns: "X has the effect: ..." or similar that contains a 'has' and ':' but is not a confirmation
        if (!llower.contains("has mega evolved") && !llower.contains("megaevolved") && !llower.contains("mega evolved")) {
            // Attempt to extract Pokémon name from this line (works for 'The X has the effect:' and 'X has the effect:')
            String pokemonName = extractPokemonName(line);
            if (pokemonName != null && !pokemonName.isEmpty()) {
                pendingMegaPokemonName = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Stored pending Mega Pokemon name: '{}'", pokemonName);
            }
            // Don't return; let other lines (if any) be checked for the confirmation
            continue;
        }

        // Line 2+ patterns: confirmation lines like "The X's Mega Evolved!" or "The Mega X Mega Evolved!"
        // Extract pokemon name from subject if present, otherwise use pendingMegaPokemonName
        String pokemonName = extractPokemonName(line);
        LOGGER.debug("[BattleMessageSubscriber] Mega confirmation line: '{}', extracted: '{}'", line, pokemonName);
        if (pokemonName == null || pokemonName.isEmpty()) {
            // Fall back to pending name we saw earlier
            pokemonName = pendingMegaPokemonName;
        }
        if (pokemonName == null || pokemonName.isEmpty()) {
            // Can't identify pokemon; skip
            continue;
        }

        String pokemonLower = pokemonName.toLowerCase();
        // Confirmation lines carry no form hint; use the default form
        List<String> megaTypes = getMegaFormTypes(pokemonLower, null);
        if (megaTypes == null) megaTypes = Collections.emptyList();
        megaEvolved.put(pokemonLower, megaTypes);
        LOGGER.debug("[BattleMessageSubscriber] Mega icon ACTIVATED for '{}' (confirmation)", pokemonLower);

        // Clear pending placeholder now that we've applied
        pendingMegaPokemonName = null;

            // Register the Mega phrase for colorization
        if (line.contains("Mega Evolved")) {
            int megaIdx = line.indexOf("Mega Evolved");
            if (megaIdx >= 0) {
                String megaPhrase = line.substring(megaIdx).trim();
                BattleMessageColorizer.registerEffectMetadata(megaPhrase, "mega_evolved");
                LOGGER.debug("[BattleMessageSubscriber] Registered Mega phrase for colorization: '{}'", megaPhrase);
            }
        }
    }
    }
    
    private static List<String> getMegaFormTypes(String pokemonName, String megaForm) {
        // Return the type(s) for different Mega forms
        String lower = pokemonName.toLowerCase();
        
        // X/Y formed Megas (must check more specific patterns first)
        if (lower.contains("charizard") && "x".equals(megaForm)) {
            return Arrays.asList("Fire", "Dragon");
        } else if (lower.contains("charizard") && "y".equals(megaForm)) {
            return Arrays.asList("Fire", "Flying");
        } else if (lower.contains("charizard")) {
            // Generic Charizard (no form specified) - just show default
            return null;
        }
        
        // Other common Megas
        if (lower.contains("mewtwo") && "x".equals(megaForm)) {
            return Arrays.asList("Psychic", "Fighting");
        } else if (lower.contains("mewtwo") && "y".equals(megaForm)) {
            return Arrays.asList("Psychic");
        } else if (lower.contains("ampharos")) {
            return Arrays.asList("Electric", "Dragon");
        } else if (lower.contains("aggron")) {
            return Arrays.asList("Steel");
        } else if (lower.contains("altaria")) {
            return Arrays.asList("Dragon", "Fairy");
        } else if (lower.contains("lopunny")) {
            return Arrays.asList("Normal", "Fighting");
        } else if (lower.contains("gyarados")) {
            return Arrays.asList("Water", "Dark");
        } else if (lower.contains("sceptile")) {
            return Arrays.asList("Grass", "Dragon");
        } else if (lower.contains("pinsir")) {
            return Arrays.asList("Bug", "Flying");
        } else if (lower.contains("audino")) {
            return Arrays.asList("Normal", "Fairy");
        }
        // If we don't know the form, return null to show default
        return null;
    }
    
    public static List<String> getMegaTypes(String pokemonName) {
        if (pokemonName == null) return null;
        return megaEvolved.get(pokemonName.toLowerCase());
    }
    
    public static boolean isMegaEvolved(String pokemonName) {
        if (pokemonName == null) return false;
        String queryKey = pokemonName.toLowerCase();
        boolean result = megaEvolved.containsKey(queryKey);
        if (translationKeyDebugLogging || !result) {
            LOGGER.debug("[BattleMessageSubscriber] isMegaEvolved query: '{}' -> {} (available keys: {})", queryKey, result, megaEvolved.keySet());
        }
        return result;
    }
    
    /**
     * Extract the Pokémon name from a message.
     * Looks for the subject before the action phrase and extracts just the name.
     * 
     * Examples:
     * - "The PlayerOne's Quaquaval's turn!" -> "Quaquaval"
     * - "PlayerTwo's Emboar's turn!" -> "Emboar"
     * - "The opposing PlayerTwo's Emboar's turn!" -> "Emboar"
     */
    private static String extractPokemonNameFromMessage(String text, String action) {
        String lower = text.toLowerCase();
        // Find the action phrase
        int actionIdx = lower.indexOf(action);
        if (actionIdx <= 0) {
            LOGGER.debug("[extractPokemonNameFromMessage] Action '{}' not found in text: '{}'", action, text);
            return null;
        }
        
        // Get everything before the action
        String beforeAction = text.substring(0, actionIdx).trim();
        LOGGER.debug("[extractPokemonNameFromMessage] Before action: '{}'", beforeAction);
        
        // Handle opposing Pokémon: "The opposing X's Y" -> extract "Y"
        if (beforeAction.startsWith("The opposing ")) {
            beforeAction = beforeAction.substring("The opposing ".length());
        } else if (beforeAction.startsWith("Wild ")) {
            beforeAction = beforeAction.substring("Wild ".length());
        }
        
        // If it still has a possessive ('s), we're likely at something like "The PlayerOne's Quaquaval"
        // or "PlayerTwo's Emboar". Extract just the last possessive segment without splitting inside a name.
        if (beforeAction.contains("'s ")) {
            int lastApostrophe = beforeAction.lastIndexOf("'s ");
            beforeAction = beforeAction.substring(lastApostrophe + 3);
        }
        
        String result = beforeAction.trim();
        LOGGER.debug("[extractPokemonNameFromMessage] Extracted name: '{}'", result);
        return result;
    }
    
    // ============ Weather Rock Detection ============
    private static boolean hasWeatherRock = false; // Player's Pokemon has weather rock
    
    /**
     * Check if a Pokemon on the player's team has a weather rock (Heat Rock, Damp Rock, Icy Rock, Smooth Rock).
     * Weather rocks extend weather effects to 8 turns.
     * Uses reflection.
     */
    private static void checkPlayerWeatherRock(Object battle) {
        try {
            Method getSide1 = battle.getClass().getMethod("getSide1");
            Method getSide2 = battle.getClass().getMethod("getSide2");

            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);

            // Determine which side is the player's
            Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequest.invoke(battle);

            Object playerSide = side1; // default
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
                            boolean found = false;
                            for (Object actor : (Iterable<?>) actors1) {
                                if (actor == requestActor) {
                                    found = true;
                                    break;
                                }
                            }
                            playerSide = found ? side1 : side2;
                        }
                    }
                } catch (Exception e) {
                    // If we can't determine player side, default to side1
                }
            }

            // Check all Pokemon on player's team for weather rocks
            Method getActors = playerSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(playerSide);

            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        Method getPokemon = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemon.invoke(actor);

                        if (pokemonList instanceof Iterable) {
                            for (Object pokemon : (Iterable<?>) pokemonList) {
                                if (checkPokemonHeldItemForRock(pokemon)) {
                                    hasWeatherRock = true;
                                    LOGGER.debug("[BattleMessageSubscriber] Weather rock detected on player's team! Weather will last 8 turns.");
                                    return; // Found a weather rock, no need to continue
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("[BattleMessageSubscriber] Error checking actor Pokemon: {}", e.getMessage());
                    }
                }
            }
            
            LOGGER.debug("[BattleMessageSubscriber] No weather rock found on player's team.");

        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking for weather rock: {}", e.getMessage());
        }
    }

    /**
     * Check if a Pokemon has a weather rock held item using reflection.
     */
    private static boolean checkPokemonHeldItemForRock(Object pokemon) {
        try {
            // Try different approaches to get held item
            // Approach 1: pokemon.getHeldItem()
            String[] methodNames = {"getHeldItem", "heldItem", "getItem", "item"};
            
            for (String methodName : methodNames) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    Object heldItem = method.invoke(pokemon);
                    if (heldItem != null) {
                        if (isWeatherRock(heldItem)) {
                            return true;
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                    // Try next method
                }
            }
            
            // Approach 2: pokemon.heldItem field
            String[] fieldNames = {"heldItem", "item", "heldItemStack"};
            for (String fieldName : fieldNames) {
                try {
                    java.lang.reflect.Field field = pokemon.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object heldItem = field.get(pokemon);
                    if (heldItem != null) {
                        if (isWeatherRock(heldItem)) {
                            return true;
                        }
                    }
                } catch (NoSuchFieldException ignored) {
                    // Try next field
                }
            }
            
            // Approach 3: Check effectedPokemon if transformed
            try {
                Method getEffected = pokemon.getClass().getMethod("getEffectedPokemon");
                Object effectedPokemon = getEffected.invoke(pokemon);
                if (effectedPokemon != null) {
                    // Check the effected form
                    String[] innerMethods = {"getHeldItem", "heldItem"};
                    for (String methodName : innerMethods) {
                        try {
                            Method method = effectedPokemon.getClass().getMethod(methodName);
                            Object heldItem = method.invoke(effectedPokemon);
                            if (heldItem != null && isWeatherRock(heldItem)) {
                                return true;
                            }
                        } catch (NoSuchMethodException ignored) {}
                    }
                }
            } catch (NoSuchMethodException ignored) {}
            
            return false;
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking held item: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Check if an item is a weather rock.
     */
    private static boolean isWeatherRock(Object item) {
        try {
            // Convert to string and check for rock names
            String itemString = item.toString().toLowerCase();
            if (itemString.contains("heat_rock") || itemString.contains("heatrock") ||
                   itemString.contains("damp_rock") || itemString.contains("damprock") ||
                   itemString.contains("icy_rock") || itemString.contains("icyrock") ||
                   itemString.contains("smooth_rock") || itemString.contains("smoothrock")) {
                LOGGER.debug("[BattleMessageSubscriber] Found weather rock: {}", itemString);
                return true;
            }

            // Try to get item ID in various ways
            String[] idMethods = {"getId", "getRegistryName", "getName", "name"};
            for (String methodName : idMethods) {
                try {
                    Method method = item.getClass().getMethod(methodName);
                    Object result = method.invoke(item);
                    if (result != null) {
                        String resultStr = result.toString().toLowerCase();
                        if (resultStr.contains("heat_rock") || resultStr.contains("damp_rock") ||
                            resultStr.contains("icy_rock") || resultStr.contains("smooth_rock")) {
                            LOGGER.debug("[BattleMessageSubscriber] Found weather rock via getId: {}", resultStr);
                            return true;
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                    // Try next method
                }
            }
            return false;
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking if item is weather rock: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Set the weather rock flag.
     */
    public static void setHasWeatherRock(boolean hasRock) {
        hasWeatherRock = hasRock;
    }
    
    // ============ Light Clay Detection ============
    private static boolean hasLightClay = false; // Player's Pokemon has Light Clay
    
    /**
     * Check if a Pokemon on the player's team has Light Clay (extends screens to 8 turns).
     */
    private static void checkPlayerLightClay(Object battle) {
        try {
            Method getSide1 = battle.getClass().getMethod("getSide1");
            Method getSide2 = battle.getClass().getMethod("getSide2");

            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);

            // Determine which side is the player's
            Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequest.invoke(battle);

            Object playerSide = side1; // default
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
                            boolean found = false;
                            for (Object actor : (Iterable<?>) actors1) {
                                if (actor == requestActor) {
                                    found = true;
                                    break;
                                }
                            }
                            playerSide = found ? side1 : side2;
                        }
                    }
                } catch (Exception e) {
                    // If we can't determine player side, default to side1
                }
            }

            // Check all Pokemon on player's team for Light Clay
            Method getActors = playerSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(playerSide);

            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        Method getPokemon = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemon.invoke(actor);

                        if (pokemonList instanceof Iterable) {
                            for (Object pokemon : (Iterable<?>) pokemonList) {
                                if (checkPokemonHeldItemForLightClay(pokemon)) {
                                    hasLightClay = true;
                                    LOGGER.debug("[BattleMessageSubscriber] Light Clay detected on player's team! Screens will last 8 turns.");
                                    return; // Found Light Clay, no need to continue
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("[BattleMessageSubscriber] Error checking actor Pokemon for Light Clay: {}", e.getMessage());
                    }
                }
            }
            
            LOGGER.debug("[BattleMessageSubscriber] No Light Clay found on player's team.");

        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking for Light Clay: {}", e.getMessage());
        }
    }

    /**
     * Check if a Pokemon has Light Clay as a held item using reflection.
     */
    private static boolean checkPokemonHeldItemForLightClay(Object pokemon) {
        try {
            // Try different approaches to get held item
            String[] methodNames = {"getHeldItem", "heldItem", "getItem", "item"};
            
            for (String methodName : methodNames) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    Object heldItem = method.invoke(pokemon);
                    if (heldItem != null) {
                        if (isLightClay(heldItem)) {
                            return true;
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                    // Try next method
                }
            }
            
            // Also try field access
            String[] fieldNames = {"heldItem", "item", "heldItemStack"};
            for (String fieldName : fieldNames) {
                try {
                    java.lang.reflect.Field field = pokemon.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object heldItem = field.get(pokemon);
                    if (heldItem != null) {
                        if (isLightClay(heldItem)) {
                            return true;
                        }
                    }
                } catch (NoSuchFieldException ignored) {
                    // Try next field
                }
            }
            
            // Try transformed form
            try {
                Method getEffected = pokemon.getClass().getMethod("getEffectedPokemon");
                Object effectedPokemon = getEffected.invoke(pokemon);
                if (effectedPokemon != null) {
                    String[] innerMethods = {"getHeldItem", "heldItem"};
                    for (String methodName : innerMethods) {
                        try {
                            Method method = effectedPokemon.getClass().getMethod(methodName);
                            Object heldItem = method.invoke(effectedPokemon);
                            if (heldItem != null && isLightClay(heldItem)) {
                                return true;
                            }
                        } catch (NoSuchMethodException ignored) {}
                    }
                }
            } catch (NoSuchMethodException ignored) {}
            
            return false;
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking held item for Light Clay: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Check if an item is Light Clay.
     */
    private static boolean isLightClay(Object item) {
        try {
            String itemString = item.toString().toLowerCase();
            if (itemString.contains("light_clay") || itemString.contains("lightclay")) {
                LOGGER.debug("[BattleMessageSubscriber] Found Light Clay: {}", itemString);
                return true;
            }
            
            // Also try getId method
            String[] idMethods = {"getId", "getRegistryName", "getName", "name"};
            for (String methodName : idMethods) {
                try {
                    Method method = item.getClass().getMethod(methodName);
                    Object result = method.invoke(item);
                    if (result != null) {
                        String resultStr = result.toString().toLowerCase();
                        if (resultStr.contains("light_clay") || resultStr.contains("lightclay")) {
                            LOGGER.debug("[BattleMessageSubscriber] Found Light Clay via getId: {}", resultStr);
                            return true;
                        }
                    }
                } catch (NoSuchMethodException ignored) {
                    // Try next method
                }
            }
            
            return false;
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error checking if item is Light Clay: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Set the Light Clay flag.
     */
    public static void setHasLightClay(boolean hasClay) {
        hasLightClay = hasClay;
    }
}
