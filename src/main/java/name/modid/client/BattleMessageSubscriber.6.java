package name.modid.client;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribe to battle messages to track weather, status, hazards, screens, etc.
 *
 * Tracks various battle conditions:
 * - Weather and terrain (Rain, Sun, Sandstorm, Hail, Snow, Electric/Grassy/Misty/Psychic Terrain)
 * - Weather/terrain duration with weather rock detection
 * - Hazards (Stealth Rock, Spikes, Toxic Spikes, Sticky Web) with layering
 * - Screens (Light Screen, Reflect, Aurora Veil) with Light Clay detection
 * - Stat changes and critical hit stages (from boosts and Focus Energy)
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // Weather/Terrain tracking
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;

    // Stat tracking: PokemonName -> StatName -> Stage (-6 to +6)
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();

    // Screens and hazards: Player/Opponent -> Type -> Count/Turns
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();

    // Stat stage buffering: combine related stat change messages
    private static final StringBuilder statChangeBuffer = new StringBuilder();
    private static long lastStatChangeMessageTime = 0;

    // Item detection and weather tracking
    private static boolean hasLightClay = false;
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0;

    // Turn tracking to detect weather starts
    private static int lastTurnNumber = 0;

    // Last seen Pokemon name, used when a message names no Pokemon
    private static String lastPokemonName = null;

    private static void parseWeather(String text) {
        String lower = text.toLowerCase();

        int weatherDuration = hasWeatherRock ? 8 : 5;
        int startTurn = (lastTurnNumber > 0) ? lastTurnNumber : 1;

        // Check for weather rock - if we detect weather continuation past expected duration
        boolean isWeatherContinuation =
            lower.contains("rain continues") ||
            lower.contains("sandstorm rages") ||
            lower.contains("sunlight is strong") ||
            lower.contains("hail continues") || lower.contains("hail is crashing") ||
            lower.contains("snow continues") || lower.contains("snow is falling") || lower.contains("it is snowing");

        if (isWeatherContinuation && !currentWeather.isEmpty() && weatherTurns <= 0 && !hasWeatherRock) {
            // Weather continued past its expected duration - weather rock detected
            hasWeatherRock = true;
            weatherTurns = 3; // Remaining turns of the extended duration
            LOGGER.debug("[BattleMessageSubscriber] Weather continued past expected duration - weather rock detected! Adding 3 more turns.");
        }

        // Sandstorm (from ability "sand stream" or move "sandstorm")
        if (lower.contains("sandstorm kicked up") || lower.contains("sand stream whipped up")
            || (lower.contains("sand stream") && !lower.contains("'s sand stream"))) {
            currentWeather = "Sandstorm";
            weatherTurns = weatherDuration;
            weatherStartTurn = startTurn;
        }
        // Rain (from ability "drizzle" or move "rain dance")
        else if (lower.contains("started to rain") || lower.contains("drizzle made it rain")
            || (lower.contains("drizzle") && !lower.contains("'s drizzle"))) {
            currentWeather = "Rain";
            weatherTurns = weatherDuration;
            weatherStartTurn = startTurn;
        }
        // Sun (from ability "drought" or move "sunny day")
        else if (lower.contains("sunlight turned harsh") || lower.contains("drought intensified")
            || (lower.contains("drought") && !lower.contains("'s drought"))) {
            currentWeather = "Sun";
            weatherTurns = weatherDuration;
            weatherStartTurn = startTurn;
        }
        // Hail
        else if (lower.contains("started to hail")) {
            currentWeather = "Hail";
            weatherTurns = weatherDuration;
            weatherStartTurn = startTurn;
        }
        // Snow (from move "snow" or ability "snow warning")
        else if (lower.contains("started to snow") || lower.contains("snow warning")
            || (lower.contains("it's snowing") && !lower.contains("abomasnow"))) {
            currentWeather = "Snow";
            weatherTurns = weatherDuration;
            weatherStartTurn = startTurn;
        }
        // Weather cleared/stopped
        else if (lower.contains("weather cleared") || lower.contains("rain stopped")
            || lower.contains("sunlight faded") || lower.contains("hail stopped")
            || lower.contains("sandstorm subsided") || lower.contains("snow stopped")) {
            currentWeather = "";
            weatherTurns = 0;
            weatherStartTurn = 0;
        }
    }

    private static void parseTerrain(String text) {
        String lower = text.toLowerCase();

        // Terrain messages from moves
        if (lower.contains("electric terrain")) {
            currentTerrain = "Electric Terrain";
            terrainTurns = 5;
        } else if (lower.contains("grassy terrain")) {
            currentTerrain = "Grassy Terrain";
            terrainTurns = 5;
        } else if (lower.contains("misty terrain")) {
            currentTerrain = "Misty Terrain";
            terrainTurns = 5;
        } else if (lower.contains("psychic terrain")) {
            currentTerrain = "Psychic Terrain";
            terrainTurns = 5;
        }
        // Terrain messages from abilities
        else if (lower.contains("electric current ran across") || (lower.contains("electric current") && lower.contains("battlefield"))) {
            currentTerrain = "Electric Terrain";
            terrainTurns = 5;
        } else if (lower.contains("grass grew to cover") || (lower.contains("grass grew") && lower.contains("battlefield"))) {
            currentTerrain = "Grassy Terrain";
            terrainTurns = 5;
        } else if (lower.contains("mist swirls") || (lower.contains("mist") && lower.contains("swirls") && lower.contains("battlefield"))) {
            currentTerrain = "Misty Terrain";
            terrainTurns = 5;
        } else if (lower.contains("battlefield got weird")) {
            currentTerrain = "Psychic Terrain";
            terrainTurns = 5;
        }
        // Terrain cleared
        else if (lower.contains("terrain returned to normal") || lower.contains("electricity disappeared from the battlefield")
            || lower.contains("grass disappeared from the battlefield") || lower.contains("mist disappeared from the battlefield")
            || lower.contains("weirdness disappeared from the battlefield")) {
            currentTerrain = "";
            terrainTurns = 0;
        }
    }

    private static void parseScreens(String text) {
        String lower = text.toLowerCase();

        // Determine which side's screen this is for
        String side = "player";
        if (lower.contains("your team") || lower.contains("your side")) {
            side = "player";
        } else if (lower.contains("opposing team") || lower.contains("the opposing") || lower.contains("foe")) {
            side = "opponent";
        } else {
            // Try to extract Pokemon name and determine side
            String pokemonName = extractPokemonName(text);
            side = determineSide(pokemonName, text);
        }

        // Determine screen duration based on Light Clay
        int screenDuration = hasLightClay ? 8 : 5;

        // Check screen types
        if (lower.contains("light screen")) {
            if (lower.contains("wore off") || lower.contains("faded")) {
                removeScreen(side, "Light Screen");
            } else if (lower.contains("used light screen") || lower.contains("raised a thin veil")
                || lower.contains("stronger against special") || lower.contains("set up")) {
                setScreen(side, "Light Screen", screenDuration);
                LOGGER.debug("[BattleMessageSubscriber] {} set Light Screen ({} turns, Light Clay={})", side, screenDuration, hasLightClay);
            }
        }
        if (lower.contains("reflect") && !lower.contains("reflect type")) {
            if (lower.contains("wore off") || lower.contains("faded")) {
                removeScreen(side, "Reflect");
            } else if (lower.contains("raised") || lower.contains("put up") || lower.contains("used reflect")
                || lower.contains("stronger against physical")) {
                // "Reflect" exactly, not "Reflect Type"
                if (!lower.contains("used reflect type")) {
                    setScreen(side, "Reflect", screenDuration);
                    LOGGER.debug("[BattleMessageSubscriber] {} set Reflect ({} turns, Light Clay={})", side, screenDuration, hasLightClay);
                }
            }
        }
        if (lower.contains("aurora veil")) {
            if (lower.contains("wore off") || lower.contains("faded")) {
                removeScreen(side, "Aurora Veil");
            } else if (lower.contains("used aurora veil") || lower.contains("set up")
                || lower.contains("stronger against physical and special")) {
                setScreen(side, "Aurora Veil", screenDuration);
                LOGGER.debug("[BattleMessageSubscriber] {} set Aurora Veil ({} turns, Light Clay={})", side, screenDuration, hasLightClay);
            }
        }
    }

    private static void setScreen(String side, String screen, int turns) {
        screens.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(screen, turns);
    }

    private static void removeScreen(String side, String screen) {
        Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {
            sideScreens.remove(screen);
        }
    }

    private static void parseHazards(String text) {
        String lower = text.toLowerCase();

        // Try to determine which side the hazard is being set on
        String targetSide = determineTargetSide(text);

        // Stealth Rock
        if (lower.contains("stealth rock")) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {
                String removalSide = determineSide(extractPokemonName(text), text);
                removeHazard(removalSide, "Stealth Rock");
                LOGGER.debug("[BattleMessageSubscriber] {} Stealth Rock removed", removalSide);
            } else if (lower.contains("used stealth rock")) {
                setHazard(targetSide, "Stealth Rock", 1);
                LOGGER.debug("[BattleMessageSubscriber] {} Stealth Rock set (used by {})", targetSide, targetSide.equals("player") ? "opponent" : "player");
            } else if (lower.contains("pointed stones float") || lower.contains("rocks float")) {
                // "Pointed stones float in the air around your team!" or "sharp rocks float in the air around the foe's side!"
                String scatteredSide;
                if (lower.contains("your team") || lower.contains("your side")) {
                    scatteredSide = "player";
                } else if (lower.contains("opposing team") || lower.contains("foe's side") || lower.contains("the opposing")) {
                    scatteredSide = "opponent";
                } else {
                    scatteredSide = targetSide;
                }
                setHazard(scatteredSide, "Stealth Rock", 1);
                LOGGER.debug("[BattleMessageSubscriber] {} Stealth Rock set (float message)", scatteredSide);
            }
        }

        // Toxic Spikes ("toxic spikes" or "poison spikes")
        boolean isToxicSpikes = lower.contains("toxic spikes") || lower.contains("poison spikes");
        if (isToxicSpikes) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away") || lower.contains("absorbed")) {
                String removalSide = determineSide(extractPokemonName(text), text);
                removeHazard(removalSide, "Toxic Spikes");
                LOGGER.debug("[BattleMessageSubscriber] {} Toxic Spikes removed", removalSide);
            } else if (lower.contains("used toxic spikes") || lower.contains("used poison spikes")) {
                String userSide = determineUserSideFromMessage(text);
                String hazardSide = userSide.equals("player") ? "opponent" : "player";
                addHazardLayer(hazardSide, "Toxic Spikes", 2);
                LOGGER.debug("[BattleMessageSubscriber] {} Toxic Spikes layer added (user was on {} side)", hazardSide, userSide);
            }
        }

        // Spikes (separate from Toxic Spikes - only when the message is not about Toxic Spikes)
        if (!isToxicSpikes && lower.contains("spikes")) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {
                removeHazard(targetSide, "Spikes");
                LOGGER.debug("[BattleMessageSubscriber] {} Spikes removed", targetSide);
            } else if (lower.contains("used spikes")) {
                String userSide = determineUserSideFromMessage(text);
                String hazardSide = userSide.equals("player") ? "opponent" : "player";
                addHazardLayer(hazardSide, "Spikes", 3);
                LOGGER.debug("[BattleMessageSubscriber] {} Spikes layer added (user was on {} side)", hazardSide, userSide);
            }
        }

        // Sticky Web
        if (lower.contains("sticky web")) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {
                removeHazard(targetSide, "Sticky Web");
                LOGGER.debug("[BattleMessageSubscriber] {} Sticky Web removed", targetSide);
            } else if (lower.contains("used sticky web")) {
                setHazard(targetSide, "Sticky Web", 1);
                LOGGER.debug("[BattleMessageSubscriber] {} Sticky Web set (used)", targetSide);
            } else if (lower.contains("sticky web has been laid") || lower.contains("web spread")) {
                // "A sticky web has been laid out beneath your team!" or "A sticky web has been laid out beneath the foe's side..."
                String scatteredSide;
                if (lower.contains("your team") || lower.contains("your side")) {
                    scatteredSide = "player";
                } else if (lower.contains("opposing team") || lower.contains("foe's side") || lower.contains("the opposing")) {
                    scatteredSide = "opponent";
                } else {
                    scatteredSide = targetSide;
                }
                setHazard(scatteredSide, "Sticky Web", 1);
                LOGGER.debug("[BattleMessageSubscriber] {} Sticky Web set (laid message)", scatteredSide);
            }
        }

        // Hazard removal moves (Defog, Rapid Spin)
        if (lower.contains("rapid spin") || lower.contains("defog")) {
            if (lower.contains("blew away") || lower.contains("spun away") || lower.contains("cleared")) {
                String clearSide = lower.contains("opposing") || lower.contains("foe") ? "opponent" : "player";
                clearAllHazards(clearSide);
                LOGGER.debug("[BattleMessageSubscriber] {} hazards cleared by Rapid Spin/Defog", clearSide);
            }
        }
    }

    private static void setHazard(String side, String hazard, int layers) {
        hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(hazard, layers);
    }

    private static void addHazardLayer(String side, String hazard, int maxLayers) {
        Map<String, Integer> sideHazards = hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>());
        int current = sideHazards.getOrDefault(hazard, 0);
        sideHazards.put(hazard, Math.min(current + 1, maxLayers));
    }

    private static void removeHazard(String side, String hazard) {
        Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.remove(hazard);
        }
    }

    private static void clearAllHazards(String side) {
        Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.clear();
        }
    }

    private static void parseStatChanges(String text) {
        // Accumulate stat change messages and process them as a batch
        long currentTime = System.currentTimeMillis();
        boolean isStatMessage = text.toLowerCase().contains("attack") || text.toLowerCase().contains("defense") ||
                text.toLowerCase().contains("speed") || text.toLowerCase().contains("accuracy") ||
                text.toLowerCase().contains("evasion");

        // If we've waited too long since last stat message, process the buffer
        if (currentTime - lastStatChangeMessageTime > 100 && statChangeBuffer.length() > 0) {
            processStatChangeBuffer();
            statChangeBuffer.setLength(0);
        }

        // Only buffer messages that contain stat keywords or continue a stat message
        if (isStatMessage || statChangeBuffer.length() > 0) {
            if (statChangeBuffer.length() > 0) {
                statChangeBuffer.append(" ");
            }
            statChangeBuffer.append(text);
            lastStatChangeMessageTime = currentTime;

            // Check if this looks like the end of a stat message (ends with "!" or ".")
            if (text.endsWith("!") || text.endsWith(".")) {
                processStatChangeBuffer();
                statChangeBuffer.setLength(0);
            }
        }
    }

    private static void processStatChangeBuffer() {
        String bufferedText = statChangeBuffer.toString();
        String lower = bufferedText.toLowerCase();

        LOGGER.debug("[BattleMessageSubscriber] Processing buffered stat change: '{}'", bufferedText);

        // Extract stat name - prioritize longer names first
        String[] stats = {"special attack", "special defense", "attack", "defense", "speed", "accuracy", "evasion", "evasiveness"};
        String[] statAbbrev = {"SP.ATK", "SP.DEF", "ATK", "DEF", "SPD", "ACC", "Eva", "Eva"};

        for (int i = 0; i < stats.length; i++) {
            if (lower.contains(stats[i])) {
                // Extract stat change amount
                int change = 0;

                if (lower.contains("rose drastically") || lower.contains("drastically rose")) {
                    change = 3;
                } else if (lower.contains("rose sharply") || lower.contains("sharply rose")) {
                    change = 2;
                } else if (lower.contains("rose")) {
                    change = 1;
                } else if (lower.contains("fell drastically") || lower.contains("drastically fell")) {
                    change = -3;
                } else if (lower.contains("harshly fell") || lower.contains("severely fell") ||
                           lower.contains("fell harshly") || lower.contains("fell severely")) {
                    change = -2;
                } else if (lower.contains("fell sharply") || lower.contains("sharply fell")) {
                    change = -2;
                } else if (lower.contains("fell")) {
                    change = -1;
                }

                LOGGER.debug("[BattleMessageSubscriber] Detected change: {} for stat: {}", change, statAbbrev[i]);

                if (change != 0) {
                    String pokemonName = extractPokemonName(bufferedText);

                    // If no Pokemon name found in this message, try using the last seen Pokemon name
                    if (pokemonName == null && lastPokemonName != null) {
                        pokemonName = lastPokemonName;
                        LOGGER.debug("[BattleMessageSubscriber] Using cached Pokemon name: {}", pokemonName);
                    }

                    if (pokemonName != null) {
                        Map<String, Integer> stages = statStages.computeIfAbsent(pokemonName, k -> new ConcurrentHashMap<>());
                        int current = stages.getOrDefault(statAbbrev[i], 0);
                        int newValue = Math.max(-6, Math.min(6, current + change));
                        stages.put(statAbbrev[i], newValue);
                        LOGGER.debug("[BattleMessageSubscriber] Stat change: {} {} {} -> {}", pokemonName, statAbbrev[i], current, newValue);
                    }
                }
                break;
            }
        }
    }

    // Focus Energy - increases crit stage by +2
    private static void parseFocusEnergy(String text) {
        String lower = text.toLowerCase();

        if (lower.contains("is getting pumped")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName == null && lastPokemonName != null) {
                pokemonName = lastPokemonName;
            }

            if (pokemonName != null) {
                Map<String, Integer> stages = statStages.computeIfAbsent(pokemonName, k -> new ConcurrentHashMap<>());
                stages.put("Crit", 2);  // Focus Energy sets crit stage to 2
                LOGGER.debug("[BattleMessageSubscriber] Focus Energy: {} Crit = +2", pokemonName);
            }
        }
    }

}
