package name.modid.client;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2561;
import net.minecraft.class_2588;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    
    // Weather tracking
    private static String currentWeather = "";
    private static int weatherTurns = 0;
    
    // Field conditions
    private static String currentTerrain = "";
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;
    private static int trickRoomTurns = 0;
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();
    // Track current Tera type per Pokemon (lowercased name -> type display name)
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();
    // Additional room/global field tracking
    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static boolean hasLightClay = false; // whether Light Clay extends screen duration
    // Mega Evolution tracking - map Pokemon species id to its mega form types
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;
    private static int lastTurnNumber = 0;
    
    // Debug: extra translation-key diagnostics
    private static boolean translationKeyDebugLogging = false;
    
    // Global de-dupe for ability popups sourced from struct/translation keys
    private static final ConcurrentHashMap<String, Long> recentAbilityPopups = new ConcurrentHashMap<>();
    private static volatile long lastAbilityPopupFromKeyMs = 0L;
    private static int waterSportTurns = 0;
    private static int mudSportTurns = 0;

    private static void tryApplySwitchOutFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 1) return;
            // Prefer the second argument, then fall back to the first
            String pokemonName = null;
            if (args.length >= 2) {
                pokemonName = safeExtractPokemonNameFromArgs(args, 1);
            }
            if (pokemonName == null || pokemonName.isBlank()) {
                pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            }
            if (pokemonName == null || pokemonName.isBlank()) return;

            // Strip an owner prefix like "<Owner>'s " if present
            pokemonName = stripOwnerPrefix(pokemonName);

            // Switching out clears stat stages and volatile status.
            clearStatStagesForPokemon(pokemonName);
            clearVolatileStatus(pokemonName);
            LOGGER.debug("[BattleMessageSubscriber] Switch-out (TK): Cleared stat stages and volatile status for {}", pokemonName);
        } catch (Throwable ignored) {}
    }

    private static boolean shouldShowAbilityPopup(String pokemonName, String abilityName) {
        try {
            String key = (pokemonName + "|" + abilityName).toLowerCase(java.util.Locale.ROOT);
            long now = System.currentTimeMillis();
            Long last = recentAbilityPopups.get(key);
            return last == null || (now - last) > 1500L; // 1.5s window
        } catch (Throwable ignored) { return true; }
    }

    private static void markAbilityPopupShown(String pokemonName, String abilityName) {
        try {
            String key = (pokemonName + "|" + abilityName).toLowerCase(java.util.Locale.ROOT);
            recentAbilityPopups.put(key, System.currentTimeMillis());
        } catch (Throwable ignored) {}
    }

    private static void markAbilityPopupShownFromKey() {
        try { lastAbilityPopupFromKeyMs = System.currentTimeMillis(); } catch (Throwable ignored) {}
    }

    private static boolean shouldRunLegacyAbilityParsing() {
        try {
            long now = System.currentTimeMillis();
            return (now - lastAbilityPopupFromKeyMs) > 2000L; // 2s suppression after key popup
        } catch (Throwable ignored) { return true; }
    }

    private static String safeExtractAbilityNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object obj = args[idx];
            if (obj instanceof class_2561 component) {
                if (component.method_10851() instanceof class_2588 translatable) {
                    String key = translatable.method_11022();
                    if (key != null) {
                        String[] segs = key.split("\\.");
                        // Use the last key segment as the ability id
                        if (segs.length >= 3) {
                            String id = segs[segs.length - 1];
                            if (id != null && !id.isBlank()) return formatIdentifierToTitle(id);
                        }
                    }
                    // Fallback to translation text arg (often plain text)
                    Object[] translationArgs = translatable.method_11023();
                    if (translationArgs != null && translationArgs.length > 0) {
                        String text = safeExtractPlainText(translationArgs[0]);
                        if (text != null && !text.isBlank()) return text;
                    }
                }
                // Final: direct string
                try {
                    String s = component.getString();
                    if (s != null && !s.isBlank()) return s;
                } catch (Throwable ignored) {}
            }
            String s = String.valueOf(obj);
            return (s == null || s.isBlank()) ? null : s;
        } catch (Throwable ignored) { return null; }
    }

    private static String safeExtractPlainText(Object obj) {
        try {
            if (obj == null) return null;
            if (obj instanceof net.minecraft.class_2561 c) {
                try { String s = c.getString(); return (s == null || s.isBlank()) ? null : s; } catch (Throwable ignored) { return null; }
            }
            String s = String.valueOf(obj);
            return (s == null || s.isBlank()) ? null : s;
        } catch (Throwable ignored) { return null; }
    }

    private static String formatIdentifierToTitle(String id) {
        try {
            String s = id;
            if (s == null) return null;
            s = s.replace('_', ' ').replace('-', ' ').trim();
            if (s.isEmpty()) return null;
            String[] parts = s.split("\\s+");
            StringBuilder out = new StringBuilder();
            for (String p : parts) {
                if (p.isBlank()) continue;
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) out.append(p.substring(1));
            }
            return out.toString();
        } catch (Throwable ignored) { return id; }
    }

    private static void tryApplyTerastallizationFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length == 0) return;
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) return;

            // Attempt to extract the Tera type as the second argument (usually a component with type key)
            String teraType = null;
            if (args.length >= 2) {
                teraType = safeExtractTypeNameFromArgs(args, 1);
            }
            // Fallback: parse type from translation key parts
            if ((teraType == null || teraType.isBlank()) && parts != null) {
                for (String p : parts) {
                    if (p == null) continue;
                    String t = typeNameFromId(p);
                    if (t != null) { teraType = t; break; }
                }
            }
            if (teraType == null || teraType.isBlank()) return;

            // Record state
            terastallized.put(pokemonName.toLowerCase(Locale.ROOT), teraType);

            if (translationKeyDebugLogging) {
                try { LOGGER.debug("[BattleMessageSubscriber] Tera applied: {} -> {}", pokemonName, teraType); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    private static void tryApplyMegaEvolutionFromArgs(String[] parts, Object[] args) {
        try {
            LOGGER.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgs called - key: {}, args: {}", 
                String.join(".", parts), args == null ? 0 : args.length);
            
            if (args == null || args.length == 0) {
                LOGGER.warn("[BattleMessageSubscriber] Mega: No args provided!");
                return;
            }
            
            // Debug: log all arguments
            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                String argType = arg == null ? "null" : arg.getClass().getSimpleName();
                String argValue = "null";
                if (arg != null) {
                    if (arg instanceof net.minecraft.class_2561) {
                        net.minecraft.class_2561 comp = (net.minecraft.class_2561) arg;
                        argValue = "Component{" + comp.getString() + "}";
                        if (comp.method_10851() instanceof net.minecraft.class_2588) {
                            net.minecraft.class_2588 trans = (net.minecraft.class_2588) comp.method_10851();
                            argValue += " [key=" + trans.method_11022() + "]";
                        }
                    } else {
                        argValue = String.valueOf(arg);
                    }
                }
                LOGGER.debug("[BattleMessageSubscriber] Mega: args[{}] = {} (type: {})", i, argValue, argType);
            }
            
            // Identify which index is actually the species component. In struct messages, args[0] may be an actor label.
            int speciesIdx = 0;
            if (args.length >= 2 && safeLooksLikeActorLabel(args[0])) {
                speciesIdx = 1;
            }
            LOGGER.debug("[BattleMessageSubscriber] Mega: Using species index {} (args[0] is actor label: {})", speciesIdx, safeLooksLikeActorLabel(args[0]));

            // Extract lowercased species id from the chosen argument
            String idKeyLower = safeExtractPokemonSpeciesIdLowerFromArgs(args, speciesIdx);
            if (idKeyLower == null || idKeyLower.isBlank()) {
                LOGGER.debug("[BattleMessageSubscriber] Mega: Failed to extract Pokemon species ID from args!");
                return;
            }

            String megaForm = null;
            
            // Store mega types under the species id
            List<String> megaTypes = getMegaFormTypes(idKeyLower, megaForm);
            if (megaTypes == null || megaTypes.isEmpty()) {
                // Fall back to an empty type list
                megaTypes = Collections.emptyList();
            }
            
            megaEvolved.put(idKeyLower, megaTypes);
            CritChanceCache.markForClearing();
            LOGGER.debug("[BattleMessageSubscriber] Marked ability cache for clearing due to Mega Evolution: {}", idKeyLower);
            LOGGER.debug("[BattleMessageSubscriber] Mega stored key: '{}' (form={}) with types: {}", 
                idKeyLower, megaForm == null ? "default" : megaForm, megaTypes);

            // Register Mega Evolution for colorization in chat
            // Always register when we see the mega message, regardless of capture state
            if (parts.length >= 3 && "mega".equals(parts[2])) {
                try {
                    // parts array is split by "." so we rebuild it
                    String fullKey = String.join(".", parts);
                    net.minecraft.class_2561 megaMessage = net.minecraft.class_2561.method_43469(fullKey, args);
                    String localizedText = megaMessage.getString();
                    LOGGER.debug("[BattleMessageSubscriber] Mega Evolution full message: '{}'", localizedText);
                    
                    // Look for mega-related patterns
                    String lowerText = localizedText.toLowerCase();
                    
                    // Register the message with the Pokemon's name removed
                    if (args.length > 0 && args[0] instanceof net.minecraft.class_2561) {
                        net.minecraft.class_2561 pokemonComp = (net.minecraft.class_2561) args[0];
                        String pokemonText = pokemonComp.getString();
                        String messageWithoutPokemon = localizedText.replace(pokemonText, "").trim();
                        
                        if (!messageWithoutPokemon.isEmpty()) {
                            BattleMessageColorizer.registerEffectMetadata(messageWithoutPokemon, "mega_evolved");
                            LOGGER.debug("[BattleMessageSubscriber] Registered Mega Evolution phrase for colorization: '{}'", messageWithoutPokemon);
                        }
                    }
                    
                    // Always try to register the standard "Mega Evolved!" phrases
                    BattleMessageColorizer.registerEffectMetadata("Mega Evolved!", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("Mega Evolved", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("mega evolved!", "mega_evolved");
                    BattleMessageColorizer.registerEffectMetadata("mega evolved", "mega_evolved");
                    LOGGER.debug("[BattleMessageSubscriber] Registered 'Mega Evolved!' variations for colorization");
                    
                    // Also register any word containing "mega" together with the word after it
                    if (lowerText.contains("mega")) {
                        String[] words = localizedText.split("\\s+");
                        for (int i = 0; i < words.length - 1; i++) {
                            if (words[i].toLowerCase().contains("mega")) {
                                String phrase = words[i] + " " + words[i + 1];
                                // Register without trailing punctuation
                                String cleanPhrase = phrase.replaceAll("[!?.,;]$", "");
                                BattleMessageColorizer.registerEffectMetadata(cleanPhrase, "mega_evolved");
                                BattleMessageColorizer.registerEffectMetadata(cleanPhrase + "!", "mega_evolved");
                                LOGGER.debug("[BattleMessageSubscriber] Registered Mega Evolution phrases: '{}' and '{}!'", cleanPhrase, cleanPhrase);
                            }
                        }
                    }
                } catch (Throwable e) {
                    LOGGER.debug("[BattleMessageSubscriber] Failed to register Mega Evolution colorization metadata", e);
                }
            }
            
        } catch (Throwable t) {
            LOGGER.error("[BattleMessageSubscriber] Mega extraction error", t);
        }
    }

    private static boolean safeLooksLikeActorLabel(Object arg0) {
        try {
            if (arg0 == null) return false;
            String s;
            if (arg0 instanceof net.minecraft.class_2561) s = ((net.minecraft.class_2561) arg0).getString(); else s = String.valueOf(arg0);
            if (s == null) return false;
            s = s.toLowerCase(java.util.Locale.ROOT);
            // Look for common actor phrases rather than trying to match full names dynamically
            if (s.contains("owned pokemon")) return true;
            if (s.contains("opposing pokemon")) return true;
            if (s.contains("wild pokemon")) return true;
            if (s.contains("ally pokemon")) return true;
            if (s.contains("enemy pokemon")) return true;
            return false;
        } catch (Throwable ignored) { return false; }
    }

    // Extract a lowercased species id (e.g., "floatzel") from a Pokémon species Component
    private static String safeExtractPokemonSpeciesIdLowerFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) {
                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Invalid args or index (args={}, idx={})", 
                    args == null ? "null" : args.length, idx);
                return null;
            }
            Object obj = args[idx];
            LOGGER.debug("[BattleMessageSubscriber] Mega Extract: args[{}] = {} (type: {})", 
                idx, obj, obj == null ? "null" : obj.getClass().getSimpleName());
            
            if (!(obj instanceof net.minecraft.class_2561)) {
                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Argument is not a Component");
            } else {
                net.minecraft.class_2561 component = (net.minecraft.class_2561) obj;
                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Component string: '{}', contents type: {}", 
                    component.getString(), component.method_10851().getClass().getSimpleName());
                
                if (!(component.method_10851() instanceof net.minecraft.class_2588)) {
                    LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Component contents is not TranslatableContents");
                } else {
                    net.minecraft.class_2588 translatable = (net.minecraft.class_2588) component.method_10851();
                    String key = translatable.method_11022();
                    LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Translation key: '{}'", key);
                    
                    if (key == null || !key.startsWith("cobblemon.species.")) {
                        LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Translation key doesn't start with 'cobblemon.species.': '{}'", key);
                    } else {
                        String[] segs = key.split("\\.");
                        String id = segs[segs.length - 1];
                        if (id != null && !id.isBlank()) {
                            String result = id.toLowerCase(java.util.Locale.ROOT);
                            LOGGER.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS - Extracted species ID: '{}'", result);
                            return result;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("[BattleMessageSubscriber] Mega Extract: Exception", t);
        }
        LOGGER.debug("[BattleMessageSubscriber] Mega Extract: FAILED to extract species ID");
        return null;
    }

    // Extract a display-friendly species name (e.g., "Floatzel") from a Pokémon species Component
    private static String safeExtractPokemonSpeciesNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object obj = args[idx];
            if (!(obj instanceof net.minecraft.class_2561)) return null;
            net.minecraft.class_2561 component = (net.minecraft.class_2561) obj;
            if (!(component.method_10851() instanceof net.minecraft.class_2588)) return null;
            net.minecraft.class_2588 translatable = (net.minecraft.class_2588) component.method_10851();
            String key = translatable.method_11022();
            if (key == null) return null;
            String[] segs = key.split("\\.");
            if (segs.length < 3) return null;
            String id = segs[segs.length - 1];
            if (id == null || id.isBlank()) return null;
            return formatIdentifierToTitle(id);
        } catch (Throwable ignored) { return null; }
    }

    // Extract a readable type name (TitleCase) from a type Component like cobblemon.type.fire
    private static String safeExtractTypeNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object obj = args[idx];
            if (obj instanceof net.minecraft.class_2561) {
                net.minecraft.class_2561 c = (net.minecraft.class_2561) obj;
                if (c.method_10851() instanceof net.minecraft.class_2588) {
                    net.minecraft.class_2588 t = (net.minecraft.class_2588) c.method_10851();
                    String[] segs = t.method_11022().split("\\.");
                    // cobblemon.type.fire -> third segment
                    if (segs.length >= 3) {
                        return typeNameFromId(segs[2]);
                    }
                }
            }
            // Fallback: try raw string
            return typeNameFromId(String.valueOf(obj));
        } catch (Throwable ignored) { return null; }
    }

    private static String typeNameFromId(String id) {
        try {
            if (id == null) return null;
            String v = id.toLowerCase(java.util.Locale.ROOT);
            if (v.contains(".")) {
                String[] s = v.split("\\.");
                v = s[s.length - 1];
            }
            return switch (v) {
                case "stellar" -> "Stellar";
                case "normal" -> "Normal";
                case "fire" -> "Fire";
                case "water" -> "Water";
                case "electric" -> "Electric";
                case "grass" -> "Grass";
                case "ice" -> "Ice";
                case "fighting" -> "Fighting";
                case "poison" -> "Poison";
                case "ground" -> "Ground";
                case "flying" -> "Flying";
                case "psychic" -> "Psychic";
                case "bug" -> "Bug";
                case "rock" -> "Rock";
                case "ghost" -> "Ghost";
                case "dragon" -> "Dragon";
                case "dark" -> "Dark";
                case "steel" -> "Steel";
                case "fairy" -> "Fairy";
                default -> null;
            };
        } catch (Throwable ignored) { return null; }
    }

    // Defaults to the player's side unless the first arg's key says otherwise
    private static boolean isSelfSide(Object[] args) {
        try {
            if (args == null || args.length == 0) return true;
            Object a0 = args[0];
            if (!(a0 instanceof class_2561 c) || !(c.method_10851() instanceof class_2588 tc)) return true;
            return tc.method_11022().contains("ally") || tc.method_11022().contains("self");
        } catch (Throwable ignored) { return true; }
    }

    // Side from the fourth key segment, falling back to the arguments
    private static String determineSideFromPartsOrArgs(String[] parts, Object[] args) {
        try {
            if (parts != null && parts.length >= 4) {
                String p = parts[3].toLowerCase(Locale.ROOT);
                if (p.contains("opponent") || p.contains("foe") || p.contains("enemy")) return "opponent";
                if (p.contains("self") || p.contains("ally") || p.contains("player")) return "player";
            }
        } catch (Throwable ignored) {}
        return isSelfSide(args) ? "player" : "opponent";
    }

    private static boolean applySideEffectFromId(String side, String effectId) {
        try {
            if (side == null) side = "player";
            if (effectId == null) return false;
            String id = effectId.toLowerCase(Locale.ROOT);
            // Light Clay extends screens from 5 to 8 turns
            int screenDuration = hasLightClay ? 8 : 5;
            if (id.contains("lightscreen") || id.contains("light_screen")) {
                setScreen(side, "Light Screen", screenDuration);
                return true;
            }
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                setScreen(side, "Reflect", screenDuration);
                return true;
            }
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                setScreen(side, "Aurora Veil", screenDuration);
                return true;
            }
            if (!id.contains("tailwind")) return false;
            tailwind.put(side, 4);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    private static boolean removeSideEffectFromId(String side, String effectId) {
        try {
            if (side == null) side = "player";
            if (effectId == null) return false;
            String id = effectId.toLowerCase(Locale.ROOT);
            if (id.contains("lightscreen") || id.contains("light_screen")) {
                removeScreen(side, "Light Screen");
                return true;
            }
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                removeScreen(side, "Reflect");
                return true;
            }
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                removeScreen(side, "Aurora Veil");
                return true;
            }
            if (!id.contains("tailwind")) return false;
            tailwind.remove(side);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    private static void setWeatherFromId(String weatherId) {
        // Weather Rock extends weather from 5 to 8 turns
        int weatherDuration = hasWeatherRock ? 8 : 5;
        currentWeather = switch (weatherId) {
            case "rain" -> "Rain";
            case "sandstorm" -> "Sandstorm";
            case "sun" -> "Sun";
            case "hail" -> "Hail";
            case "snow" -> "Snow";
            default -> currentWeather;
        };
        if (!currentWeather.isEmpty()) {
            weatherTurns = weatherDuration;
            weatherStartTurn = lastTurnNumber > 0 ? lastTurnNumber : 1;
        }
    }

    private static void setTerrainFromId(String terrainId) {
        if (terrainId == null) return;
        String id = terrainId.toLowerCase(Locale.ROOT);
        if (id.contains("electric")) {
            currentTerrain = "Electric Terrain";
        } else if (id.contains("grassy")) {
            currentTerrain = "Grassy Terrain";
        } else if (id.contains("misty")) {
            currentTerrain = "Misty Terrain";
        } else if (id.contains("psychic")) {
            currentTerrain = "Psychic Terrain";
        }
        terrainTurns = currentTerrain.isEmpty() ? 0 : 5;
        terrainStartTurn = lastTurnNumber > 0 ? lastTurnNumber : 1;
    }

    private static void setRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(Locale.ROOT);
        if (id.contains("trickroom")) {
            trickRoomTurns = 5;
        } else if (id.contains("gravity")) {
            gravityTurns = 5;
        } else if (id.contains("wonderroom")) {
            wonderRoomTurns = 5;
        } else if (id.contains("magicroom")) {
            magicRoomTurns = 5;
        } else if (id.contains("watersport")) {
            waterSportTurns = 5;
        } else if (id.contains("mudsport")) {
            mudSportTurns = 5;
        }
    }

    private static void clearRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(Locale.ROOT);
        if (id.contains("trickroom")) {
            trickRoomTurns = 0;
        } else if (id.contains("gravity")) {
            gravityTurns = 0;
        } else if (id.contains("wonderroom")) {
            wonderRoomTurns = 0;
        } else if (id.contains("magicroom")) {
            magicRoomTurns = 0;
        } else if (id.contains("watersport")) {
            waterSportTurns = 0;
        } else if (id.contains("mudsport")) {
            mudSportTurns = 0;
        }
    }

    private static void applyHazardFromId(String side, String idLower) {
        String hazardName = hazardDisplayName(idLower);
        if (hazardName.isEmpty()) return;
        // Layered hazards semantics
        if (hazardName.equals("Spikes")) {
            addHazardLayer(side, hazardName, 3);
        } else if (hazardName.equals("Toxic Spikes")) {
            addHazardLayer(side, hazardName, 2);
        } else {
            setHazard(side, hazardName, 1);
        }
    }

}
