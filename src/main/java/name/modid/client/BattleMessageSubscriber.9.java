package name.modid.client;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Parses battle log text for Terastallization, Soak, Burn Up, Double Shock, Meloetta form changes and type
// transformations or additions, and keeps the resulting per-Pokemon state.
public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Cache of terastallized Pokemon names to their Tera types (for STAB purposes)
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    // Cache of Pokemon that were soaked and are now pure Water type
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();

    // Cache of Pokemon that used Burn Up and lost their Fire type
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();

    // Cache of Pokemon that used Double Shock and lost their Electric type
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();

    // Temporary storage for the most recently used Burn Up Pokemon
    private static String pendingBurnUpPokemon = null;

    // Temporary storage for the most recently used Double Shock Pokemon
    private static String pendingDoubleShockPokemon = null;

    // Temporary storage for the most recently soaked Pokemon (multi-line parsing)
    private static String pendingSoakPokemon = null;
    private static String pendingSoakTarget = null;

    // Temporary storage for multi-line Terastallization parsing
    // e.g., "Garchomp has" followed by "terastallized to the Dragon-type!"
    private static String pendingTeraPokemon = null;

    // Temporary storage for multi-line type transformation parsing
    // e.g., "Gyarados transformed into the" followed by "Fire type!"
    private static String pendingTransformTypePokemon = null;
    private static String pendingTransformTypeName = null;  // Type name for split transform lines

    // All Pokemon types for reference
    private static final String[] ALL_TYPES = {
        "Normal", "Fire", "Water", "Electric", "Grass", "Ice",
        "Fighting", "Poison", "Ground", "Flying", "Psychic", "Bug",
        "Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy"
    };

    // Cache of Pokemon that have been type-changed via Libero, Protean, Magic Powder, Soak, etc.
    // Maps Pokemon name (lowercase) to the new type name (e.g. "Fire")
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();

    // Cache of Pokemon that have added a second type via Forest's Curse or Trick-or-Treat
    // Maps Pokemon name (lowercase) to the added type name (e.g. "Grass")
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();

    // Pending added type for multi-line parsing
    private static String pendingAddedType = null;

    // Cache of Meloetta form states
    // Key is the Pokemon name (lowercase), or the generic "meloetta" when no name was found
    // Value is the current form name ("aria" = Normal/Psychic, "pirouette" = Normal/Fighting, null = unknown)
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();

    // Pending Meloetta Pokemon for form change parsing
    private static String pendingMeloettaFormPokemon = null;

    /**
     * Parses Terastallization messages from battle log text.
     * Handles both single-line and multi-line formats:
     * Single-line:
     *   "Garchomp terastallized to the Dragon-type!"
     * Multi-line:
     *   Line 1: "Garchomp has"
     *   Line 2: "terastallized to the Dragon-type!"
     *
     * @param text The intercepted message text
     */
    private static void parseTerastallization(String text) {
        String lower = text.toLowerCase();

        LOGGER.debug("[BattleMessageSubscriber] parseTerastallization checking: '{}'", text);

        // Check if this is a continuation line (e.g., "terastallized to the Dragon-type!")
        if (pendingTeraPokemon != null) {
            String teraType = extractTeraType(text);
            if (teraType != null) {
                terastallized.put(pendingTeraPokemon.toLowerCase(), teraType);
                LOGGER.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from continuation)",
                    pendingTeraPokemon, teraType);
                pendingTeraPokemon = null;
                return;
            }
            // If we have a pending Pokemon but this line doesn't have the type, wait for next line
            // But only if this line contains "terastalliz"
            if (lower.contains("terastalliz")) {
                LOGGER.debug("[BattleMessageSubscriber] Still waiting for Tera type, pending: {}", pendingTeraPokemon);
                return;
            }
        }

        // Look for full terastallization message
        if (lower.contains("terastalliz")) {
            String pokemonName = extractPokemonName(text);
            String teraType = extractTeraType(text);

            LOGGER.debug("[BattleMessageSubscriber] Tera message - Pokemon: '{}', Type: '{}'", pokemonName, teraType);

            if (pokemonName != null && teraType != null) {
                terastallized.put(pokemonName.toLowerCase(), teraType);
                LOGGER.debug("[BattleMessageSubscriber] {} terastallized to {} type!",
                    pokemonName, teraType);
                pendingTeraPokemon = null;
            } else if (pokemonName != null) {
                // Multi-line format: the type follows on a later line
                pendingTeraPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Tera for: {}, waiting for type",
                    pokemonName);
            }
            return;
        }

        // Check for "Pokemon has" ending a line (multi-line format start)
        // Lines containing "used" are not treated as a start line
        if ((lower.contains("'s ") || lower.contains("'s ")) && lower.trim().endsWith(" has") && !lower.contains("used")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingTeraPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending Tera (from 'has' line) for: {}",
                    pokemonName);
            }
            return;
        }

        // Type-only line completing a pending Tera message
        if (pendingTeraPokemon != null && (lower.contains("-type") || lower.contains(" type"))) {
            String teraType = extractTeraType(text);
            if (teraType != null) {
                terastallized.put(pendingTeraPokemon.toLowerCase(), teraType);
                LOGGER.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from type-only line)",
                    pendingTeraPokemon, teraType);
                pendingTeraPokemon = null;
            }
        }

        // Clear pending state if we encounter a different message that suggests
        // the tera parse was interrupted (e.g., a move being used)
        if (pendingTeraPokemon != null && lower.contains("used")) {
            LOGGER.debug("[BattleMessageSubscriber] Clearing pending Tera for {} (interrupted by move usage)",
                pendingTeraPokemon);
            pendingTeraPokemon = null;
        }
    }

    /**
     * Extracts the Tera type from a message.
     * Looks for patterns like "Dragon-type", "Fire type", "the Dragon type".
     *
     * @param text The message text
     * @return The Tera type (capitalized) or null
     */
    private static String extractTeraType(String text) {
        String lower = text.toLowerCase();
        if (!lower.contains("terastalliz") && pendingTeraPokemon == null) {
            return null;
        }

        // Look for type patterns
        String[] types = {"stellar", "normal", "fire", "water", "electric", "grass", "ice",
                         "fighting", "poison", "ground", "flying", "psychic", "bug",
                         "rock", "ghost", "dragon", "dark", "steel", "fairy"};

        for (String type : types) {
            if (lower.contains(type + "-type") || lower.contains(type + " type") ||
                lower.contains("the " + type)) {
                return type.substring(0, 1).toUpperCase() + type.substring(1);
            }
        }

        return null;
    }

    /**
     * Parses soak messages from battle log text.
     * A soaked Pokemon becomes pure Water type.
     *
     * Formats:
     *   "Omastar transformed into the Water type!"
     *   "Omastar transformed into the water" followed by "type!" (3-line)
     *
     * @param text The intercepted message text
     */
    private static void parseSoak(String text) {
        String lower = text.toLowerCase();

        // Handle continuation/final line: "type!"
        if (lower.equals("type!") && pendingSoakPokemon != null) {
            soaked.put(pendingSoakPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)! (3-line)", pendingSoakPokemon);
            pendingSoakPokemon = null;
            return;
        }
        // Handle 3-line: "Omastar transformed into the water"
        if (lower.contains("transformed into the water") && !lower.contains("type")) {
            int idx = lower.indexOf("transformed into");
            if (idx > 0) {
                String beforeTransformed = text.substring(0, idx).trim();
                String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    pendingSoakPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Soak (3-line) for: {}", pokemonName);
                }
            } else if (pendingSoakTarget != null) {
                pendingSoakPokemon = pendingSoakTarget;
                LOGGER.debug("[BattleMessageSubscriber] Pending Soak (3-line from target) for: {}", pendingSoakPokemon);
            }
            return;
        }
        // Handle 2-line: "the Water type"
        if (lower.contains("the water type") && pendingSoakPokemon != null) {
            soaked.put(pendingSoakPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)!", pendingSoakPokemon);
            pendingSoakPokemon = null;
            return;
        }
        // First line: "Omastar transformed into" without the water type
        if (lower.contains("transformed into") && !lower.contains("the water type") && !lower.contains("the water")) {
            int idx = lower.indexOf("transformed into");
            if (idx > 0) {
                String beforeTransformed = text.substring(0, idx).trim();
                String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    pendingSoakPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending Soak for: {}", pokemonName);
                }
            }
            return;
        }

        // Original single-line pattern (fallback)
        if (lower.contains("transformed into the water type")) {
            int idx = lower.indexOf("transformed into the water type");
            if (idx > 0) {
                String beforeTransformed = text.substring(0, idx).trim();
                String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    soaked.put(pokemonName.toLowerCase(), true);
                    LOGGER.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)!", pokemonName);
                }
            }
        }

        // Track Pokemon name from "The opposing Omastar's" or similar (first line of 3-line format)
        if (text.contains("'s ") && !lower.contains("transformed") && !lower.contains("used") && !lower.contains("type") && !lower.contains("fainted")) {
            String pokemonName = extractPokemonNameFromPrefix(text);
            if (pokemonName != null && !pokemonName.isEmpty()) {
                pendingSoakTarget = pokemonName;
            }
        }
    }

    /**
     * Extracts a Pokemon name from a message prefix (before "transformed").
     * Handles formats like "The opposing Omastar" or "Omastar" or "Wild Weedle".
     *
     * @param prefix The text before "transformed into"
     * @return The Pokemon name
     */
    private static String extractPokemonNameFromPrefix(String prefix) {
        // Remove common prefixes
        String pokemonName = prefix;

        // Handle "The opposing X" or "Wild X"
        if (pokemonName.startsWith("The opposing ")) {
            pokemonName = pokemonName.substring("The opposing ".length());
        } else if (pokemonName.startsWith("Wild ")) {
            pokemonName = pokemonName.substring("Wild ".length());
        }

        // Keep only the text after the last "'s " if present
        if (pokemonName.contains("'s ")) {
            int apostropheIdx = pokemonName.lastIndexOf("'s ");
            pokemonName = pokemonName.substring(apostropheIdx + 3);
        }

        return pokemonName.trim();
    }

    /**
     * Checks if a Pokemon has been soaked and is now pure Water type.
     *
     * @param pokemonName The Pokemon's name
     * @return true if the Pokemon is soaked and is pure Water type
     */
    public static boolean isSoaked(String pokemonName) {
        if (pokemonName == null) return false;
        return soaked.containsKey(pokemonName.toLowerCase());
    }

    /**
     * Parses Burn Up usage messages from battle log text.
     * Burn Up causes the Pokemon to lose its Fire typing.
     *
     * Formats:
     *   "Pyroar used Burn Up!" followed by "??? type!"
     *   "Pyroar burned itself out!"
     *
     * @param text The intercepted message text
     */
    private static void parseBurnUp(String text) {
        String lower = text.toLowerCase();

        // Detect Burn Up usage
        if (lower.contains("used burn up")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingBurnUpPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Burn Up used by: {}", pokemonName);
            }
            return;
        }

        // Detect "??? type!" continuation line
        if (lower.contains("???") && lower.contains("type!") && pendingBurnUpPokemon != null) {
            burnedUp.put(pendingBurnUpPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type!",
                pendingBurnUpPokemon);
            pendingBurnUpPokemon = null;
            return;
        }

        // Alternative format: "X burned itself out!"
        if (lower.contains("burned itself out")) {
            // The Pokemon name is the text before "burned itself out"
            int idx = lower.indexOf("burned itself out");
            if (idx > 0) {
                String pokemonName = text.substring(0, idx).trim();
                // Remove a trailing "'s"
                if (pokemonName.endsWith("'s")) {
                    pokemonName = pokemonName.substring(0, pokemonName.length() - 2);
                }
                burnedUp.put(pokemonName.toLowerCase(), true);
                LOGGER.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type!", pokemonName);
            }
        }
    }

    /**
     * Parses Double Shock usage messages from battle log text.
     * Double Shock causes the Pokemon to lose its Electric typing.
     *
     * Formats:
     *   "Jolteon used Double Shock!" followed by "??? type!"
     *
     * @param text The intercepted message text
     */
    private static void parseDoubleShock(String text) {
        String lower = text.toLowerCase();

        // Detect Double Shock usage
        if (lower.contains("used double shock")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingDoubleShockPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Double Shock used by: {}", pokemonName);
            }
            return;
        }

        // Detect "??? type!" continuation line
        if (lower.contains("???") && lower.contains("type!") && pendingDoubleShockPokemon != null) {
            doubleShocked.put(pendingDoubleShockPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} used Double Shock and lost Electric type!",
                pendingDoubleShockPokemon);
            pendingDoubleShockPokemon = null;
            return;
        }
    }

    /**
     * Checks if a Pokemon has used Double Shock and lost its Electric type.
     *
     * @param pokemonName The Pokemon's name
     * @return true if the Pokemon has used Double Shock
     */
    public static boolean hasDoubleShocked(String pokemonName) {
        if (pokemonName == null) return false;
        return doubleShocked.containsKey(pokemonName.toLowerCase());
    }

    /**
     * Parses Meloetta form change messages from battle log text.
     * Meloetta's Relic Song causes it to transform between Aria form (Normal/Psychic)
     * and Pirouette form (Normal/Fighting).
     *
     * Formats:
     *   "Meloetta used Relic Song!"
     *   "Meloetta transformed into its" followed by "Pirouette Forme!"
     *   "Meloetta transformed into its Pirouette form!"
     *   A temporary form end message reverts to Aria form
     *
     * @param text The intercepted message text
     */
    private static void parseMeloettaFormChange(String text) {
        String lower = text.toLowerCase();

        // Detect Relic Song usage (may precede a form change)
        if (lower.contains("used relic song")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null && pokemonName.toLowerCase().contains("meloetta")) {
                pendingMeloettaFormPokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Relic Song used by Meloetta: {}", pokemonName);
            }
            return;
        }

        // Revert to Aria form when the temporary form ends - checked before the form names
        if (lower.contains("formechange.defaul") || lower.contains("t.temporary.end") ||
            lower.contains("formechange.default.temporary.end")) {
            // Remove any Pirouette form entries for Meloetta - it's back to default
            // Also clear any pending state to avoid misinterpreting subsequent messages
            meloettaForm.entrySet().removeIf(entry -> entry.getValue().equals("pirouette"));
            LOGGER.debug("[BattleMessageSubscriber] Meloetta reverted to Aria form (Normal/Psychic) - temporary form ended");
            pendingMeloettaFormPokemon = null;
            return;
        }

        // Form change split across lines - look for "transformed into its" without the form name
        if (lower.contains("transformed into its") && !lower.contains("form")) {
            // If we're not already waiting for a Pokemon name, extract it from this line
            if (pendingMeloettaFormPokemon == null) {
                String pokemonName = extractPokemonName(text);
                if (pokemonName != null && pokemonName.toLowerCase().contains("meloetta")) {
                    pendingMeloettaFormPokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Meloetta transforming (from combined text): {}", pokemonName);
                }
            }
            return;
        }

        // Pirouette form detection: "Pirouette form!" or "Pirouette Forme!"
        if (lower.contains("pirouette form")) {
            String pokemonName = pendingMeloettaFormPokemon;
            if (pokemonName == null) {
                pokemonName = extractPokemonName(text);
            }
            if (pokemonName != null) {
                meloettaForm.put(pokemonName.toLowerCase(), "pirouette");
                LOGGER.debug("[BattleMessageSubscriber] Meloetta transformed to Pirouette form (Normal/Fighting): {}", pokemonName);
            } else {
                // Even without a specific Pokemon name, we're in Pirouette form mode
                meloettaForm.put("meloetta", "pirouette");
                LOGGER.debug("[BattleMessageSubscriber] Meloetta transformed to Pirouette form (Normal/Fighting)");
            }
            pendingMeloettaFormPokemon = null;
            return;
        }

        // Aria form detection - look for "aria form"
        if (lower.contains("aria form")) {
            String pokemonName = pendingMeloettaFormPokemon;
            if (pokemonName == null) {
                pokemonName = extractPokemonName(text);
            }
            if (pokemonName != null) {
                meloettaForm.put(pokemonName.toLowerCase(), "aria");
                LOGGER.debug("[BattleMessageSubscriber] Meloetta transformed to Aria form (Normal/Psychic): {}", pokemonName);
            } else {
                meloettaForm.put("meloetta", "aria");
                LOGGER.debug("[BattleMessageSubscriber] Meloetta transformed to Aria form (Normal/Psychic)");
            }
            pendingMeloettaFormPokemon = null;
        }
    }

    /**
     * Gets the current Meloetta form state.
     *
     * @param pokemonName The Pokemon's name
     * @return "pirouette" (Normal/Fighting), "aria" (Normal/Psychic), or null (unknown/default or null name)
     */
    public static String getMeloettaForm(String pokemonName) {
        if (pokemonName == null) return null;
        // First try exact match, then generic "meloetta" key
        String form = meloettaForm.get(pokemonName.toLowerCase());
        if (form != null) {
            return form;
        }
        // Fall back to generic Meloetta form state
        return meloettaForm.get("meloetta");
    }

    /**
     * Parses type transformation messages from battle log text.
     * This handles Magic Powder, Libero, Protean, and type transformation effects.
     *
     * Formats:
     *   "The opposing Gyarados transformed into the Fire type!"
     *   "Gyarados transformed into the Fire type!"
     *   Split format:
     *   Line 1: "Omastar transformed into the"
     *   Line 2: "Grass type!"
     *   or
     *   Line 1: "Omastar transformed into the"
     *   Line 2: "Grass"
     *   Line 3: "type!"
     *
     * @param text The intercepted message text
     */
    private static void parseTypeTransformation(String text) {
        String lower = text.toLowerCase();

        // Handle continuation of a pending type transformation
        // Line 1: "Bronzong transformed into the"
        // Line 2: "Normal" (type name without "type!")
        // Line 3: "type!"
        if (pendingTransformTypePokemon != null) {
            // A type name was saved from the previous line and this line contains "type!"
            if (pendingTransformTypeName != null && lower.contains("type!")) {
                setTransformedType(pendingTransformTypePokemon, pendingTransformTypeName);
                LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! [from split line with pending type]",
                    pendingTransformTypePokemon, pendingTransformTypeName);
                pendingTransformTypePokemon = null;
                pendingTransformTypeName = null;
                return;
            }

            // Check for the continuation line with the type (e.g., "Flying type!")
            for (String type : ALL_TYPES) {
                if (lower.contains(type.toLowerCase() + " type") || lower.contains(type.toLowerCase() + "type")) {
                    setTransformedType(pendingTransformTypePokemon, type);
                    LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! [from continuation]",
                        pendingTransformTypePokemon, type);
                    pendingTransformTypePokemon = null;
                    pendingTransformTypeName = null;
                    return;
                }
            }

            // Check if this line ends with a type name (followed by "type!" on the next line)
            for (String type : ALL_TYPES) {
                if (lower.endsWith(type.toLowerCase()) || lower.endsWith(type.toLowerCase() + " ")) {
                    // Save the type name and wait for "type!" on the next line
                    pendingTransformTypeName = type;
                    LOGGER.debug("[BattleMessageSubscriber] Partial type transform - found type {} at end of line, saving for continuation", type);
                    return;
                }
            }

            if (lower.equals("type!") || lower.contains("type!")) {
                // This is the "type!" continuation line but we didn't find the type name
                LOGGER.debug("[BattleMessageSubscriber] Got 'type!' continuation but couldn't find type name");
            }
        }

        // Handle split format where the line ends with "transformed into" (without "the" or type)
        // Format: "Bronzong's transformed into" (followed by type name on next line)
        if (lower.endsWith("transformed into") && !lower.contains("type")) {
            int idx = lower.indexOf("transformed into");
            if (idx > 0) {
                String pokemonPart = text.substring(0, idx).trim();
                // Remove "'s " if present
                if (pokemonPart.contains("'s ")) {
                    pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
                }
                String pokemonName = pokemonPart.trim();
                if (!pokemonName.isEmpty()) {
                    pendingTransformTypePokemon = pokemonName;
                    LOGGER.debug("[BattleMessageSubscriber] Pending type transform (Magic Powder pattern) for: {}", pokemonName);
                    return;
                }
            }
        }

        // Handle the next line of the split format for Magic Powder
        // Format: "the Fire type!"
        if (pendingTransformTypePokemon != null && lower.startsWith("the ") && lower.contains("type!")) {
            for (String type : ALL_TYPES) {
                if (lower.contains("the " + type.toLowerCase() + " type")) {
                    setTransformedType(pendingTransformTypePokemon, type);
                    LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! [Magic Powder pattern]",
                        pendingTransformTypePokemon, type);
                    pendingTransformTypePokemon = null;
                    return;
                }
            }
        }

        // Handle continuation of type transformation (e.g., "Grass type!" on its own line)
        // This completes the pattern "Pokemon transformed into the" / "Grass type!"
        if (pendingTransformTypePokemon != null && lower.contains("type!") && !lower.contains("transformed")) {
            for (String type : ALL_TYPES) {
                // Match "Grass type!" at the start or as the whole line
                if (lower.startsWith(type.toLowerCase() + " type") ||
                    lower.equals(type.toLowerCase() + " type!") ||
                    lower.contains(type.toLowerCase() + " type!")) {
                    setTransformedType(pendingTransformTypePokemon, type);
                    LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! [3-line pattern]",
                        pendingTransformTypePokemon, type);
                    pendingTransformTypePokemon = null;
                    pendingTransformTypeName = null;
                    return;
                }
            }
        }

        // Handle "transformed into the" lines
        // Line 1: "The opposing Gyarados transformed into the"
        // Line 2: "Fire" (just the type name)
        // Line 3: "type!"
        // Or combined:
        // Line 1: "The opposing Gyarados transformed into the Fire type!"
        if (lower.contains("transformed into the")) {
            int idx = lower.indexOf("transformed into the");
            String pokemonName = null;

            // Try to extract Pokemon from the current line
            if (idx > 0) {
                String pokemonPart = text.substring(0, idx).trim();

                // Keep only the text after the last "'s "
                if (pokemonPart.contains("'s ")) {
                    pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
                }
                pokemonName = pokemonPart.trim();
            }

            // If we couldn't find a name but have a pending Pokemon, use that
            if ((pokemonName == null || pokemonName.isEmpty()) && pendingTransformTypePokemon != null) {
                pokemonName = pendingTransformTypePokemon;
                LOGGER.debug("[BattleMessageSubscriber] Using pending Pokemon name for transform: {}", pokemonName);
            }

            // Check if the line contains a type
            String afterTransform = text.substring(idx + "transformed into the".length()).trim();
            String afterTransformLower = afterTransform.toLowerCase();

            for (String type : ALL_TYPES) {
                if (afterTransformLower.contains(type.toLowerCase() + " type") || afterTransformLower.contains(type.toLowerCase() + "type")) {
                    // Found complete type in this line
                    if (pokemonName != null && !pokemonName.isEmpty()) {
                        setTransformedType(pokemonName, type);
                        LOGGER.debug("[BattleMessageSubscriber] {} transformed into {} type! (Protean/Libero)", pokemonName, type);
                        pendingTransformTypePokemon = null;
                        pendingTransformTypeName = null;
                        return;
                    }
                }
            }

            // Check if the type name is split: ends with type name (e.g., "Fire" without "type!")
            // We need to save this and wait for the "type!" on the next line
            for (String type : ALL_TYPES) {
                if (afterTransformLower.endsWith(type.toLowerCase()) || afterTransformLower.equals(type.toLowerCase())) {
                    // Found the type name but need to wait for "type!" on next line
                    if (pokemonName != null && !pokemonName.isEmpty()) {
                        pendingTransformTypePokemon = pokemonName;
                        pendingTransformTypeName = type;
                        LOGGER.debug("[BattleMessageSubscriber] Split type transform - Pokemon: {}, Type: {} (waiting for 'type!' line)", pokemonName, type);
                        return;
                    }
                }
            }

            // If no type found but we have a Pokemon name, track it for potential continuation
            if (pokemonName != null && !pokemonName.isEmpty()) {
                pendingTransformTypePokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending type transform for: {}", pokemonName);
            }
        }

        // Track which Pokemon is about to transform from a line like "The opposing Gyarados's"
        // Detect Pokemon names in lines that are just the name (no "used", "transformed" or "type")
        if (lower.contains("'s ") && !lower.contains(" used ") && !lower.contains("transformed") && !lower.contains("type")) {
            String pokemonPart = text.trim();
            if (pokemonPart.contains("'s ")) {
                pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
            }
            // If it looks like just a Pokemon name (no spaces), save it
            if (!pokemonPart.isEmpty() && !pokemonPart.contains(" ")) {
                pendingTransformTypePokemon = pokemonPart.trim();
                LOGGER.debug("[BattleMessageSubscriber] Potential type transform Pokemon from name line: {}", pendingTransformTypePokemon);
            }
        }
    }

    /**
     * Sets a transformed type for a Pokemon and clears any conflicting type states.
     *
     * @param pokemonName The Pokemon's name
     * @param type The new type (e.g. "Fire")
     */
    private static void setTransformedType(String pokemonName, String type) {
        if (pokemonName == null || type == null) return;
        String key = pokemonName.toLowerCase();
        // Clear soaked state (the new type replaces pure Water)
        soaked.remove(key);
        // Clear Burn Up state
        burnedUp.remove(key);
        // Store the transformed type
        transformedTypes.put(key, type);
        LOGGER.debug("[BattleMessageSubscriber] Set {} transformed type to {}", pokemonName, type);
    }

    /**
     * Gets the transformed type of a Pokemon (from Magic Powder, Libero, Protean, etc.)
     *
     * @param pokemonName The Pokemon's name
     * @return The new type (e.g. "Fire") or null if not transformed
     */
    public static String getTransformedType(String pokemonName) {
        if (pokemonName == null) return null;
        String result = transformedTypes.get(pokemonName.toLowerCase());
        if (result == null && !transformedTypes.isEmpty()) {
            LOGGER.debug("[BattleMessageSubscriber] getTransformedType lookup for '{}' failed. Available keys: {}",
                pokemonName.toLowerCase(), transformedTypes.keySet());
        }
        return result;
    }

    /**
     * Parses "[Type] type was added to [Pokemon]!" messages from battle log text.
     * This handles Forest's Curse and Trick-or-Treat which add a second type.
     *
     * Patterns:
     *   Single-line: "Grass type was added to Leafeon!"
     *   Multi-line:
     *     Line 1: "Grass type was added to"
     *     Line 2: "Leafeon!"
     *
     * @param text The intercepted message text
     */
    private static void parseAddedType(String text) {
        String lower = text.toLowerCase();

        // Check if this is a continuation line (e.g., "Leafeon!")
        if (pendingAddedType != null) {
            // The whole line is the Pokemon name, without the trailing "!"
            String pokemonName = text.trim();
            if (pokemonName.endsWith("!")) {
                pokemonName = pokemonName.substring(0, pokemonName.length() - 1).trim();
            }
            if (pokemonName.contains("'s ")) {
                pokemonName = pokemonName.substring(pokemonName.lastIndexOf("'s ") + 3).trim();
            }
            if (!pokemonName.isEmpty()) {
                addedTypes.put(pokemonName.toLowerCase(), pendingAddedType);
                LOGGER.debug("[BattleMessageSubscriber] {} had {} type added! [from continuation]",
                    pokemonName, pendingAddedType);
                pendingAddedType = null;
                return;
            }
        }

        // Look for single-line format: "Grass type was added to Leafeon!"
        // or the first line of the multi-line format
        if (lower.contains("type was added to")) {
            int idx = lower.indexOf("type was added to");
            if (idx > 0) {
                String beforeType = text.substring(0, idx).trim();
                // Only treat as type message if prefix matches a known type
                for (String type : ALL_TYPES) {
                    if (beforeType.equalsIgnoreCase(type)) {
                        // Single-line format: "Grass type was added to Leafeon!"
                        String afterTo = text.substring(idx + "type was added to".length()).trim();
                        if (!afterTo.isEmpty() && afterTo.endsWith("!")) {
                            String pokemonName = afterTo.substring(0, afterTo.length() - 1).trim();
                            if (pokemonName.contains("'s ")) {
                                pokemonName = pokemonName.substring(pokemonName.lastIndexOf("'s ") + 3).trim();
                            }
                            addedTypes.put(pokemonName.toLowerCase(), type);
                            LOGGER.debug("[BattleMessageSubscriber] {} had {} type added!", pokemonName, type);
                        } else {
                            // Multi-line format: "Grass type was added to" (no Pokemon name yet)
                            // Wait for next line with the Pokemon name
                            pendingAddedType = type;
                            LOGGER.debug("[BattleMessageSubscriber] Pending added type: {}", type);
                        }
                        return;
                    }
                }
            }
        }
    }

}
