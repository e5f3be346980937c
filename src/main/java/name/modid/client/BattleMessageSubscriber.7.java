package name.modid.client;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();
    private static int trickRoomTurns = 0;
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();
    private static String pendingBurnUpPokemon = null;
    private static String pendingDoubleShockPokemon = null;
    private static String pendingSoakPokemon = null;
    private static String pendingTeraPokemon = null;
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    private static String pendingMagnetRisePokemon = null;
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    private static String pendingTelekinesisMessage = null;
    private static String pendingHealBlockPokemon = null;
    private static String pendingEmbargoPokemon = null;
    private static String pendingSafeguardSide = null;
    private static String pendingLuckyChantSide = null;
    private static String pendingMistSide = null;
    private static String pendingSendOutTrainer = null;
    private static String pendingTransformTypePokemon = null;
    private static String pendingTransformTypeName = null;
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> reflectTypes = new ConcurrentHashMap<>();
    private static String pendingAddedType = null;
    private static String pendingReflectTypePokemon = null;
    private static String pendingReflectTypeTarget = null;
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();
    private static boolean hasLightClay = false;
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static String pendingMeloettaFormPokemon = null;
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;
    private static boolean subscribed = false;
    private static Object lastBattle = null;
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0;
    private static String lastPokemonName = null;
    private static String pendingStatMessage = null;
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0L;
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();
    private static int waterSportTurns;
    private static int mudSportTurns;
    private static String pendingIngrainPokemon;
    private static String pendingAquaRingPokemon;
    
    /**
     * Parse ability messages and show popups.
     */
    private static void parseAbility(String text) {
        // Don't parse stat change messages
        String lower = text.toLowerCase();
        if (lower.contains(" rose") || lower.contains(" fell") || lower.contains(" was lowered") || lower.contains(" was raised")) {
            // Check for Intimidate specifically BEFORE skipping (Intimidate should show popup)
            if (lower.contains("intimidate")) {
                String pokemonName = extractPokemonName(text);
                if (pokemonName != null) {
                    AbilityPopupRenderer.showAbilityPopup(pokemonName, "Intimidate");
                }
            }
            return;
        }
        
        // Extract Pokemon name from ability message
        String pokemonName = extractPokemonName(text);
        if (pokemonName == null) return;
        
        // Map ability keywords to ability names
        String[][] abilities = {
            // Weather abilities
            {"sand stream", "Sand Stream"},
            {"drizzle", "Drizzle"},
            {"drought", "Drought"},
            {"snow warning", "Snow Warning"},
            // Terrain abilities
            {"electric surge", "Electric Surge"},
            {"grassy surge", "Grassy Surge"},
            {"misty surge", "Misty Surge"},
            {"psychic surge", "Psychic Surge"},
            // Common abilities
            {"intimidate", "Intimidate"},
            {"pressure", "Pressure"},
            {"mold breaker", "Mold Breaker"},
            {"teravolt", "Teravolt"},
            {"turboblaze", "Turboblaze"},
            {"trace", "Trace"},
            {"download", "Download"},
            {"flash fire", "Flash Fire"},
            {"levitate", "Levitate"},
            {"sturdy", "Sturdy"},
            {"wonder guard", "Wonder Guard"},
            // Type immunity abilities
            {"lightning rod", "Lightning Rod"},
            {"storm drain", "Storm Drain"},
            {"volt absorb", "Volt Absorb"},
            {"water absorb", "Water Absorb"},
            {"motor drive", "Motor Drive"},
            {"justified", "Justified"},
            {"rattled", "Rattled"},
            {"speed boost", "Speed Boost"},
            // Less common abilities
            {"moody", "Moody"},
            {"unnerve", "Unnerve"},
            {"frisk", "Frisk"},
            {"forewarn", "Forewarn"},
            {"anticipation", "Anticipation"},
            {"synchronize", "Synchronize"},
            {"moxie", "Moxie"},
            {"beast boost", "Beast Boost"},
            {"soul-heart", "Soul-Heart"},
            {"protean", "Protean"},
            {"libero", "Libero"},
            {"imposter", "Imposter"},
            {"dry skin", "Dry Skin"},
            {"thick fat", "Thick Fat"},
            {"defiant", "Defiant"},
            {"competitive", "Competitive"},
            {"contrary", "Contrary"},
            {"poison heal", "Poison Heal"},
            {"guts", "Guts"},
            {"marvel scale", "Marvel Scale"},
            {"toxic boost", "Toxic Boost"},
            {"flare boost", "Flare Boost"},
            {"quick feet", "Quick Feet"},
            {"magic bounce", "Magic Bounce"},
            {"mirror armor", "Mirror Armor"},
            {"prankster", "Prankster"},
            {"technician", "Technician"},
            {"adaptability", "Adaptability"},
            {"sheer force", "Sheer Force"},
            {"iron fist", "Iron Fist"},
            {"mega launcher", "Mega Launcher"},
            {"strong jaw", "Strong Jaw"},
            {"tough claws", "Tough Claws"},
            {"pixilate", "Pixilate"},
            {"refrigerate", "Refrigerate"},
            {"aerilate", "Aerilate"},
            {"galvanize", "Galvanize"},
            {"scrappy", "Scrappy"},
            {"regenerator", "Regenerator"},
            {"natural cure", "Natural Cure"},
            {"poison point", "Poison Point"},
            {"static", "Static"},
            {"flame body", "Flame Body"},
            {"effect spore", "Effect Spore"},
            {"rough skin", "Rough Skin"},
            {"iron barbs", "Iron Barbs"},
            {"aftermath", "Aftermath"},
            {"cute charm", "Cute Charm"},
            {"cursed body", "Cursed Body"},
            {"shadow tag", "Shadow Tag"},
            {"arena trap", "Arena Trap"},
            {"magnet pull", "Magnet Pull"},
            {"weak armor", "Weak Armor"},
            {"stamina", "Stamina"},
            {"berserk", "Berserk"},
            {"emergency exit", "Emergency Exit"},
            {"wimp out", "Wimp Out"},
            {"water compaction", "Water Compaction"},
            {"sand spit", "Sand Spit"},
            {"anger point", "Anger Point"},
            // Rare abilities
            {"white smoke", "White Smoke"},
            {"clear body", "Clear Body"},
            {"full metal body", "Full Metal Body"},
            {"hyper cutter", "Hyper Cutter"},
            {"keen eye", "Keen Eye"},
            {"big pecks", "Big Pecks"},
            {"own tempo", "Own Tempo"},
            {"inner focus", "Inner Focus"},
            {"oblivious", "Oblivious"},
            {"limber", "Limber"},
            {"insomnia", "Insomnia"},
            {"vital spirit", "Vital Spirit"},
            {"immunity", "Immunity"},
            {"water veil", "Water Veil"},
            {"magma armor", "Magma Armor"},
            {"sand veil", "Sand Veil"},
            {"snow cloak", "Snow Cloak"},
            {"tangled feet", "Tangled Feet"},
            {"air lock", "Air Lock"},
            {"cloud nine", "Cloud Nine"},
            {"overcoat", "Overcoat"},
            {"sap sipper", "Sap Sipper"},
            {"steam engine", "Steam Engine"},
            {"intrepid sword", "Intrepid Sword"},
            {"dauntless shield", "Dauntless Shield"},
            {"chilling neigh", "Chilling Neigh"},
            {"grim neigh", "Grim Neigh"},
            {"as one", "As One"},
            {"curious medicine", "Curious Medicine"},
            {"gulp missile", "Gulp Missile"},
            {"ice face", "Ice Face"},
            {"mimicry", "Mimicry"},
            {"power spot", "Power Spot"},
            {"screen cleaner", "Screen Cleaner"},
            {"steely spirit", "Steely Spirit"},
            {"perish body", "Perish Body"},
            {"wandering spirit", "Wandering Spirit"},
            {"gorilla tactics", "Gorilla Tactics"},
            {"neutralizing gas", "Neutralizing Gas"},
            {"pastel veil", "Pastel Veil"},
            {"hunger switch", "Hunger Switch"},
            {"quick draw", "Quick Draw"},
            {"unseen fist", "Unseen Fist"},
            {"transistor", "Transistor"},
            {"dragon's maw", "Dragon's Maw"},
            {"thermal exchange", "Thermal Exchange"},
            {"anger shell", "Anger Shell"},
            {"purifying salt", "Purifying Salt"},
            {"well-baked body", "Well-Baked Body"},
            {"wind rider", "Wind Rider"},
            {"guard dog", "Guard Dog"},
            {"rocky payload", "Rocky Payload"},
            {"wind power", "Wind Power"},
            {"zero to hero", "Zero to Hero"},
            {"commander", "Commander"},
            {"electromorphosis", "Electromorphosis"},
            {"opportunist", "Opportunist"},
            {"cud chew", "Cud Chew"},
            {"sharpness", "Sharpness"},
            {"supreme overlord", "Supreme Overlord"},
            {"costar", "Costar"},
            {"toxic debris", "Toxic Debris"},
            {"armor tail", "Armor Tail"},
            {"earth eater", "Earth Eater"},
            {"mycelium might", "Mycelium Might"},
            {"hospitality", "Hospitality"},
            {"minds eye", "Mind's Eye"},
            {"embody aspect", "Embody Aspect"},
            {"toxic chain", "Toxic Chain"},
            {"supersweet syrup", "Supersweet Syrup"},
            {"hadron engine", "Hadron Engine"},
            {"orichalcum pulse", "Orichalcum Pulse"},
            {"protosynthesis", "Protosynthesis"},
            {"quark drive", "Quark Drive"},
            {"good as gold", "Good as Gold"},
            {"vessel of ruin", "Vessel of Ruin"},
            {"sword of ruin", "Sword of Ruin"},
            {"tablets of ruin", "Tablets of Ruin"},
            {"beads of ruin", "Beads of Ruin"},
            {"lingering aroma", "Lingering Aroma"},
            {"seed sower", "Seed Sower"},
            {"thermal exchange", "Thermal Exchange"},
            {"berserk", "Berserk"},
            {"analytic", "Analytic"},
            {"harvest", "Harvest"},
            {"illusion", "Illusion"},
            {"pickpocket", "Pickpocket"},
            {"receiver", "Receiver"},
            {"power of alchemy", "Power of Alchemy"},
            {"symbiosis", "Symbiosis"},
            {"stakeout", "Stakeout"},
            {"battery", "Battery"},
            {"fluffy", "Fluffy"},
            {"dazzling", "Dazzling"},
            {"queenly majesty", "Queenly Majesty"},
            {"innards out", "Innards Out"},
            {"stall", "Stall"},
            {"slow start", "Slow Start"},
            {"truant", "Truant"},
            {"schooling", "Schooling"},
            {"shields down", "Shields Down"},
            {"disguise", "Disguise"},
            {"battle bond", "Battle Bond"},
            {"power construct", "Power Construct"},
            {"corrosion", "Corrosion"},
            {"comatose", "Comatose"},
            {"dancer", "Dancer"},
            {"ball fetch", "Ball Fetch"},
            {"cotton down", "Cotton Down"},
            {"propeller tail", "Propeller Tail"},
            {"ice scales", "Ice Scales"},
            {"ripen", "Ripen"},
            {"stalwart", "Stalwart"}
        };

        for (String[] ability : abilities) {
            if (lower.contains(ability[0])) {
                AbilityPopupRenderer.showAbilityPopup(pokemonName, ability[1]);
                LOGGER.debug("[BattleMessageSubscriber] Ability popup: {} - {}", pokemonName, ability[1]);
                break; // Only show first matching ability
            }
        }
    }
    
    /**
     * Parse switch-out messages to clear stat stages and volatile status effects.
     */
    private static void parseSwitchOut(String text) {
        String lower = text.toLowerCase();
        
        // Look for switch-out keywords
        boolean isSwitchOut = lower.contains("withdrew") || 
                              lower.contains("come back") ||
                              lower.contains("that's enough") ||
                              lower.contains("switch out") ||
                              lower.contains("switched out");
        
        if (isSwitchOut) {
            // Extract which Pokemon is switching out
            String pokemonName = extractSwitchOutPokemonName(text);
            
            if (pokemonName != null) {
                // Clear stat stages for this Pokemon
                clearStatStagesForPokemon(pokemonName);
                
                // Clear all volatile status effects
                clearVolatileStatus(pokemonName);
                
                LOGGER.debug("[BattleMessageSubscriber] Cleared stat stages and volatile status for switched-out Pokemon: {}", pokemonName);
            }
        }
    }
    
    /**
     * Extract Pokemon name from switch-out message.
     * Handles formats like:
     * - "Trainer withdrew Primarina!"
     * - "Player's Sylveon, come back!"
     * - "The opposing Sylveon, that's enough!"
     */
    private static String extractSwitchOutPokemonName(String text) {
        String lower = text.toLowerCase();
        
        // Format: "[trainer] withdrew [pokemon]!"
        if (lower.contains("withdrew")) {
            int idx = lower.indexOf("withdrew");
            if (idx >= 0) {
                // The switching-out Pokemon is named after "withdrew"
                String afterWithdrew = text.substring(idx + "withdrew ".length()).trim();
                int endIdx = afterWithdrew.indexOf('!');
                if (endIdx > 0) {
                    return afterWithdrew.substring(0, endIdx).trim();
                }
                // Otherwise take everything up to the first comma
                endIdx = afterWithdrew.indexOf(',');
                if (endIdx > 0) {
                    return afterWithdrew.substring(0, endIdx).trim();
                }
                // Extract first word
                String[] words = afterWithdrew.split("\\s+");
                if (words.length > 0) {
                    return words[0].replaceAll("[!.,]", "").trim();
                }
            }
        }
        
        // Format: "[pokemon], come back!" or "[pokemon], that's enough!"
        if (lower.contains(", come back") || lower.contains(", that's enough")) {
            int commaIdx = text.indexOf(',');
            if (commaIdx > 0) {
                String beforeComma = text.substring(0, commaIdx).trim();
                // Handle "Player's Sylveon"
                int apostropheS = beforeComma.lastIndexOf("'s ");
                if (apostropheS > 0) {
                    return beforeComma.substring(apostropheS + 3).trim();
                }
                return beforeComma;
            }
        }
        
        return null;
    }
    
    /**
     * Clear stat stages for a specific Pokemon.
     */
    private static void clearStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null) return;
        
        String lowerName = pokemonName.toLowerCase();
        
        // Try exact match first
        statStages.remove(pokemonName);
        
        // Also try lowercase
        statStages.remove(lowerName);
        
        // Also try matching by partial name (for cases like "Sylveon" vs "Sylveon's")
        statStages.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            String keyLower = key.toLowerCase();
            return key.equalsIgnoreCase(pokemonName) ||
                   keyLower.contains(lowerName) ||
                   lowerName.contains(keyLower);
        });
        
        LOGGER.debug("[BattleMessageSubscriber] Stat stages after clearing {}: {}", 
            pokemonName, statStages);
    }
    
    /**
     * Extract Pokemon name from message like "Swampert's Adamant restored"
     * or "Player's Liepard's Unburden". Returns null when the text has no "'s ".
     */
    private static String extractPokemonName(String text) {
        // Handle messages starting with "The opposing " - strip it
        String workingText = text;
        if (workingText.startsWith("The opposing ")) {
            workingText = workingText.substring("The opposing ".length());
        }
        
        // Pattern 1: "Pokemon's Ability" or "Pokemon's item" - Pokemon name is before first apostrophe
        // Check for apostrophe followed by s and space
        int firstApostrophe = workingText.indexOf("'s ");
        if (firstApostrophe <= 0) return null;
        
        // First, check if this is "Owner's Pokemon's Ability" pattern
        int secondApostrophe = workingText.indexOf("'s ", firstApostrophe + 3);
        if (secondApostrophe > 0) {
            // Pokemon name is between apostrophes
            String pokemonName = workingText.substring(firstApostrophe + 3, secondApostrophe).trim();
            LOGGER.debug("[BattleMessageSubscriber] Extracted Pokemon (between apostrophes): {}", pokemonName);
            return pokemonName;
        }
        
        // Pattern 2: "OwnerName's Pokemon activated/restored" - Pokemon name may follow the apostrophe
        String beforeApostrophe = workingText.substring(0, firstApostrophe).trim();
        String afterApostrophe = workingText.substring(firstApostrophe + 3).trim();
        
        // Use the first word after the apostrophe if it is capitalized and not a common message word
        String[] words = afterApostrophe.split(" ");
        if (words.length > 0) {
            String word = words[0].trim();
            
            // Skip common message words and check if it looks like a Pokemon name (capitalized)
            if (!word.isEmpty() && Character.isUpperCase(word.charAt(0))) {
                String lowerWord = word.toLowerCase();
                if (!lowerWord.equals("attack") && !lowerWord.equals("defense") && 
                    !lowerWord.equals("speed") && !lowerWord.equals("special") &&
                    !lowerWord.equals("accuracy") && !lowerWord.equals("evasion") &&
                    !lowerWord.equals("evasiveness") && !lowerWord.equals("hp") &&
                    !lowerWord.equals("sand") && !lowerWord.equals("drizzle") &&
                    !lowerWord.equals("drought") && !lowerWord.equals("snow") &&
                    !lowerWord.equals("heal") && !lowerWord.equals("leech") &&
                    !lowerWord.equals("substitute") && !lowerWord.equals("stat")) {
                    LOGGER.debug("[BattleMessageSubscriber] Extracted Pokemon (after owner): {}", word);
                    return word;
                }
            }
        }
        
        // Fallback to the part before the apostrophe
        String pokemonName = beforeApostrophe;
        LOGGER.debug("[BattleMessageSubscriber] Extracted Pokemon (first part): {}", pokemonName);
        return pokemonName;
    }
    
    /**
     * Reset state.
     */
    private static void reset() {
        currentWeather = "";
        currentTerrain = "";
        weatherTurns = 0;
        terrainTurns = 0;
        trickRoomTurns = 0;
        weatherStartTurn = 0;
        terrainStartTurn = 0;
        hasWeatherRock = false;
        waterSportTurns = 0;
        mudSportTurns = 0;
        gravityTurns = 0;
        statStages.clear();
        screens.clear();
        hazards.clear();
        leechSeeded.clear();
        ingrained.clear();
        aquaRing.clear();
        hasSubstitute.clear();
        confused.clear();
        identified.clear();
        tailwind.clear();
        terastallized.clear();
        soaked.clear();
        burnedUp.clear();
        roosted.clear();
        megaEvolved.clear();
        magnetRise.clear();
        telekinesis.clear();
        smackDownGrounded.clear();
        pokemonMovePP.clear();
        localPlayerPokemon.clear();
        opponentPokemon.clear();
        transformedTypes.clear();
        heldItems.clear();
        doubleShocked.clear();
        wonderRoomTurns = 0;
        magicRoomTurns = 0;
        hasLightClay = false;
        embargo.clear();
        healBlock.clear();
        subscribed = false;
        lastBattle = null;
        lastTurnNumber = 0;
        currentTurnNumber = 0;
        lastPokemonName = null;
        pendingStatMessage = null;
        pendingSoakPokemon = null;
        pendingTeraPokemon = null;
        pendingBurnUpPokemon = null;
        pendingDoubleShockPokemon = null;
        pendingMagnetRisePokemon = null;
        pendingTelekinesisMessage = null;
        pendingHealBlockPokemon = null;
        pendingEmbargoPokemon = null;
        pendingSafeguardSide = null;
        pendingLuckyChantSide = null;
        pendingMistSide = null;
        pendingSendOutTrainer = null;
        pendingTransformTypePokemon = null;
        pendingTransformTypeName = null;
        pendingIngrainPokemon = null;
        pendingAquaRingPokemon = null;
        pendingAddedType = null;
        pendingReflectTypePokemon = null;
        pendingReflectTypeTarget = null;
        pendingMeloettaFormPokemon = null;
        addedTypes.clear();
        reflectTypes.clear();
        meloettaForm.clear();
        messageBuffer.setLength(0);
        lastBufferMessageTime = 0L;
        TurnCounterRenderer.reset();
        BattleMessageColorizer.clearOpponentPokemon();
    }
    
    /**
     * Parse leech seed messages.
     */
    private static void parseLeechSeed(String text) {
        String lower = text.toLowerCase();
        
        if (lower.contains("was seeded")) {
            String pokemonName = extractPokemonNameFromMessage(text, "was seeded");
            if (pokemonName != null) {
                leechSeeded.put(pokemonName, true);
                LOGGER.debug("[BattleMessageSubscriber] {} was seeded!", pokemonName);
            }
        } else if (lower.contains("leech seed wore off") || lower.contains("leech seed failed")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                leechSeeded.remove(pokemonName);
                LOGGER.debug("[BattleMessageSubscriber] {} leech seed removed", pokemonName);
            }
        }
    }
}
