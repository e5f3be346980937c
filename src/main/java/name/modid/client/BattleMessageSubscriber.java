package name.modid.client;

import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_2588;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks battle state from Cobblemon battle messages and packets.
 */
public class BattleMessageSubscriber {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    private static final String PROP_DEBUG_KEYS = "battleextras.debugKeys";
    private static final String PROP_LEGACY_PARSING = "battleextras.legacyParsing";
    private static final String PROP_KEY_PARSING = "battleextras.keyParsing";
    private static final String ENV_DEBUG_KEYS = "BATTLEEXTRAS_DEBUG_KEYS";
    
    private static final String PROP_DEBUG_KEYS_FILTER = "battleextras.debugKeysFilter";
    private static final String ENV_DEBUG_KEYS_FILTER = "BATTLEEXTRAS_DEBUG_KEYS_FILTER";
    private static final String ENV_LEGACY_PARSING = "BATTLEEXTRAS_LEGACY_PARSING";
    private static final String ENV_KEY_PARSING = "BATTLEEXTRAS_KEY_PARSING";
    
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;  // Track when terrain started
    
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();
    
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();
    
    private static int trickRoomTurns = 0;  // Trick Room duration (field effect)

    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();

    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();

    private static String pendingBurnUpPokemon = null;
    private static String pendingDoubleShockPokemon = null;
    private static String pendingSoakPokemon = null;
    private static String pendingSoakTarget = null;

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

    private static final String[] ALL_TYPES = {
        "Normal", "Fire", "Water", "Electric", "Grass", "Ice", "Fighting", "Poison",
        "Ground", "Flying", "Psychic", "Bug", "Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy"
    };

    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();

    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();

    private static final Map<String, List<String>> reflectTypes = new ConcurrentHashMap<>();

    private static String pendingAddedType = null;

    private static String pendingReflectTypePokemon = null;
    private static String pendingReflectTypeTarget = null;

    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    
    private static final StringBuilder statChangeBuffer = new StringBuilder();
    private static long lastStatChangeMessageTime = 0;
    private static final long STAT_CHANGE_BUFFER_TIMEOUT_MS = 100;
    
    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;

    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();

    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    private static boolean hasLightClay = false;

    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static String pendingMeloettaFormPokemon = null;  // Track which Meloetta we're switching forms for

    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();

    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0; // Track turn when weather started for duration calculation
    
    private static boolean subscribed = false;
    private static Object lastBattle = null;
    private static int tickCounter = 0;
    
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0; // Track actual turn number from "Turn X" messages
    private static int playerPokemonCount = 0;
    private static int opponentPokemonCount = 0;
    private static String lastPokemonName = null;
    private static String pendingStatMessage = null;
    private static long lastMessageTime = 0;
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0;
    private static final long MESSAGE_BUFFER_TIMEOUT = 100;
    
    private static String localPlayerName = null;
    private static final Set<String> localPlayerPokemon = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = java.util.concurrent.ConcurrentHashMap.newKeySet();
    
    /**
     * Known held items, keyed by Pokemon name (tracks both player and opponent items).
     */
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();

    // Default: enabled; can be overridden via JVM property or environment variable.
    private static boolean translationKeyParsingEnabled = true;
    // Default: disabled so legacy English-string parsing is off unless explicitly enabled.
    private static boolean legacyStringParsingEnabled = false;
    private static boolean translationKeyDebugLogging = false;
    private static String translationKeyDebugFilter = null;
    private static long lastPacketHookDebugMs = 0L;
    private static long lastPacketFilteredKeyDebugMs = 0L;
    private static String lastFilteredKey = null;
    private static long lastPacketKeyInfoMs = 0L;
    private static String lastInfoKey = null;

    // Read toggles from JVM properties / environment variables
    static {
        translationKeyDebugLogging = readBooleanToggle(PROP_DEBUG_KEYS, ENV_DEBUG_KEYS, translationKeyDebugLogging);
        legacyStringParsingEnabled = readBooleanToggle(PROP_LEGACY_PARSING, ENV_LEGACY_PARSING, legacyStringParsingEnabled);
        translationKeyParsingEnabled = readBooleanToggle(PROP_KEY_PARSING, ENV_KEY_PARSING, translationKeyParsingEnabled);
        translationKeyDebugFilter = readStringToggle(PROP_DEBUG_KEYS_FILTER, ENV_DEBUG_KEYS_FILTER, null);

        if (translationKeyDebugLogging) {
            LOGGER.debug("[BattleMessageSubscriber] Translation-key debug logging enabled ({} / {}).", PROP_DEBUG_KEYS, ENV_DEBUG_KEYS);
        }
        if (!legacyStringParsingEnabled) {
            LOGGER.debug("[BattleMessageSubscriber] Legacy English parsing disabled ({} / {}).", PROP_LEGACY_PARSING, ENV_LEGACY_PARSING);
        }
        if (!translationKeyParsingEnabled) {
            LOGGER.warn("[BattleMessageSubscriber] Translation-key parsing disabled ({} / {}).", PROP_KEY_PARSING, ENV_KEY_PARSING);
        }
    }

    /** Recently shown ability popups, used to suppress duplicate popups. */
    private static final java.util.concurrent.ConcurrentHashMap<String, Long> recentAbilityPopups = new java.util.concurrent.ConcurrentHashMap<>();
    private static final long ABILITY_POPUP_DEDUPE_WINDOW_MS = 1500;
    /** When we last showed an ability popup from a translation key. */
    private static volatile long lastAbilityPopupFromKeyMs = 0;
    private static final long SUPPRESS_LEGACY_ABILITY_WINDOW_MS = 2000;

    private static int waterSportTurns = 0;
    private static int mudSportTurns = 0;

    private static String pendingIngrainPokemon = null;
    private static String pendingAquaRingPokemon = null;
    private static String pendingMegaForm = null;
    private static String pendingMegaPokemon = null;
    private static String pendingMegaPokemonName = null;

    private static String readStringToggle(String systemPropertyName, String envVarName, String defaultValue) {
        try {
            String prop = System.getProperty(systemPropertyName);
            if (prop != null && !prop.isBlank()) return prop.trim();
        } catch (Throwable ignored) {}
        try {
            String env = System.getenv(envVarName);
            if (env == null || env.isBlank()) return defaultValue;
            return env.trim();
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    private static boolean shouldDebugLogKey(String key) {
        try {
            if (!translationKeyDebugLogging) return false;
            if (key == null) return false;
            if (translationKeyDebugFilter == null || translationKeyDebugFilter.isBlank()) return true;
            String filter = translationKeyDebugFilter.toLowerCase(Locale.ROOT);
            if (filter.equals("battle")) {
                return key.toLowerCase(Locale.ROOT).contains("cobblemon.battle");
            }
            return key.toLowerCase(Locale.ROOT).contains(filter);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean readBooleanToggle(String systemPropertyName, String envVarName, boolean defaultValue) {
        try {
            String prop = System.getProperty(systemPropertyName);
            if (prop != null && !prop.isBlank()) {
                return Boolean.parseBoolean(prop.trim());
            }
        } catch (Throwable ignored) {}

        try {
            String env = System.getenv(envVarName);
            if (env == null || env.isBlank()) return defaultValue;
            return Boolean.parseBoolean(env.trim());
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    /**
     * Entry point for translatable battle messages received from the battle message handler hook.
     */
    public static void onBattleTranslatableMessage(net.minecraft.class_2588 message) {
        try {
            if (!translationKeyParsingEnabled) return;
            if (message == null) return;

            if (translationKeyDebugLogging) {
                long now = System.currentTimeMillis();
                if (now - lastPacketHookDebugMs > 2000) {
                    lastPacketHookDebugMs = now;
                    try {
                        LOGGER.debug("[BattleMessageSubscriber] BattleMessageHandler hook is firing (TranslatableContents packets observed). If you still don't see TK(packet) lines, your debug filter is excluding them.");
                    } catch (Throwable ignored) {}
                }
            }

            // Log keys that pass the debug filter
            if (shouldDebugLogKey(message.method_11022())) {
                try {
                    long now = System.currentTimeMillis();
                    if (now - lastPacketKeyInfoMs > 250) {
                        if (lastInfoKey == null || !lastInfoKey.equals(message.method_11022())) {
                            lastPacketKeyInfoMs = now;
                            lastInfoKey = message.method_11022();
                            LOGGER.debug("[BattleMessageSubscriber] TKi(packet): {} args={}",
                                    message.method_11022(),
                                    message.method_11023() != null ? message.method_11023().length : 0);
                        }
                    }
                } catch (Throwable ignored) {}
                // Log every key that passes the filter, without throttling.
                try {
                    LOGGER.debug("[BattleMessageSubscriber] TK(packet): {} args={}",
                            message.method_11022(),
                            message.method_11023() != null ? message.method_11023().length : 0);
                } catch (Throwable ignored) {}
            } else if (translationKeyDebugLogging) {
                try {
                    long now = System.currentTimeMillis();
                    if (now - lastPacketFilteredKeyDebugMs > 2000) {
                        if (lastFilteredKey == null || !lastFilteredKey.equals(message.method_11022())) {
                            lastPacketFilteredKeyDebugMs = now;
                            lastFilteredKey = message.method_11022();
                            String filter = translationKeyDebugFilter == null ? "" : translationKeyDebugFilter;
                            LOGGER.debug("[BattleMessageSubscriber] Debug filter '{}' excluded key: {}", filter, message.method_11022());
                        }
                    }
                } catch (Throwable ignored) {}
            }

            processTranslatableMessage(message);
        } catch (Throwable ignored) {}
    }

    /**
     * Process BattleTransformPokemonPacket to update Mega icon state immediately.
     */
    public static void onBattleTransformPacket(BattleTransformPokemonPacket packet) {
        try {
            if (packet == null) return;

            LOGGER.debug("[BattleMessageSubscriber] Transform packet received - PNX: {}", packet.getPnx());

            try {
                class_310.method_1551();
                Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
                Field instanceField = cobblemonClientClass.getField("INSTANCE");
                Object instance = instanceField.get(null);
                Method getBattle = instance.getClass().getMethod("getBattle");
                Object battle = getBattle.invoke(instance);

                if (battle != null) {
                    String pnx = packet.getPnx();
                    LOGGER.debug("[BattleMessageSubscriber] Looking for Pokemon at PNX: {}", pnx);

                    Method getSide1 = battle.getClass().getMethod("getSide1");
                    Method getSide2 = battle.getClass().getMethod("getSide2");

                    Object side1 = getSide1.invoke(battle);
                    Object side2 = getSide2.invoke(battle);

                    String pokemonName = findPokemonAtPNX(side1, pnx);
                    if (pokemonName == null) {
                        pokemonName = findPokemonAtPNX(side2, pnx);
                    }

                    if (pokemonName != null) {
                        String pokemonLower = pokemonName.toLowerCase();

                        // Get the mega form types to show appropriate icon
                        List<String> megaTypes = getMegaFormTypes(pokemonLower, null);
                        if (megaTypes == null) megaTypes = Collections.emptyList();

                        megaEvolved.put(pokemonLower, megaTypes);
                        LOGGER.debug("[BattleMessageSubscriber] Mega icon ACTIVATED for '{}' via transform packet", pokemonLower);
                    } else {
                        LOGGER.warn("[BattleMessageSubscriber] Could not find Pokemon at PNX: {}", pnx);
                    }
                }
            } catch (Throwable t) {
                LOGGER.error("[BattleMessageSubscriber] Error extracting Pokemon from transform packet", t);
            }
        } catch (Throwable t) {
            LOGGER.error("[BattleMessageSubscriber] Error processing transform packet", t);
        }
    }

    /**
     * Helper method to find Pokemon name at a given PNX in a battle side.
     */
    private static String findPokemonAtPNX(Object side, String pnx) {
        try {
            Method getActors = side.getClass().getMethod("getActors");
            Object actors = getActors.invoke(side);

            if (actors instanceof Iterable) {
                for (Object actor : (Iterable<?>) actors) {
                    Method getActivePokemon = actor.getClass().getMethod("getActivePokemon");
                    Object activePokemonList = getActivePokemon.invoke(actor);

                    if (activePokemonList instanceof Iterable) {
                        for (Object activePokemon : (Iterable<?>) activePokemonList) {
                            Method getBattlePokemon = activePokemon.getClass().getMethod("getBattlePokemon");
                            Object battlePokemon = getBattlePokemon.invoke(activePokemon);

                            if (battlePokemon != null) {
                                // Species name
                                Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                                Object species = getSpecies.invoke(battlePokemon);
                                java.lang.reflect.Method getName = species.getClass().getMethod("getName");
                                String name = (String) getName.invoke(species);

                                // Returns the first active Pokemon found; the PNX is not compared.
                                return name;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Reflection errors - just return null
        }

        return null;
    }

    public static void tick() {
        tickCounter++;
        
        try {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) {
                if (subscribed) {
                    reset();
                }
                return;
            }
            
            if (localPlayerName == null && mc.field_1724.method_5477() != null) {
                localPlayerName = mc.field_1724.method_5477().getString();
                LOGGER.debug("[BattleMessageSubscriber] Local player name: {}", localPlayerName);
            }
            
            Class<?> cobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            Field instanceField = cobblemonClientClass.getField("INSTANCE");
            Object instance = instanceField.get(null);
            Method getBattle = instance.getClass().getMethod("getBattle");
            Object battle = getBattle.invoke(instance);
            
            if (battle == null) {
                if (subscribed) {
                    reset();
                }
                return;
            }
            
            if (battle != lastBattle) {
                lastBattle = battle;
                subscribed = false;
                LOGGER.debug("[BattleMessageSubscriber] New battle detected!");
                
                checkPlayerWeatherRock(battle);
                checkPlayerLightClay(battle);
                
                extractOpponentPokemonFromBattle(battle);
            }
            
            if (!subscribed) {
                subscribeToMessages(battle);
            }
            
        } catch (Exception e) {
            // Silently ignore
        }
    }

    private static void subscribeToMessages(Object battle) {
        try {
            LOGGER.debug("[BattleMessageSubscriber] Subscribing via reflection");
            
            Method getMessages = battle.getClass().getMethod("getMessages");
            Object messageQueue = getMessages.invoke(battle);
            
            Method subscribeMethod = null;
            for (Method m : messageQueue.getClass().getMethods()) {
                if (m.getName().equals("subscribe") && m.getParameterCount() == 1) {
                    subscribeMethod = m;
                    break;
                }
            }
            
            if (subscribeMethod == null) {
                LOGGER.error("[BattleMessageSubscriber] No subscribe method found");
                return;
            }
            
            Class<?> function1Class = Class.forName("kotlin.jvm.functions.Function1");
            Object function1Proxy = java.lang.reflect.Proxy.newProxyInstance(
                function1Class.getClassLoader(),
                new Class<?>[]{function1Class},
                (proxy, method, args) -> {
                    if (method.getName().equals("invoke") && args != null && args.length == 1) {
                        Object msg = args[0];
                        processMessage(msg);
                    }
                    try {
                        Class<?> unitClass = Class.forName("kotlin.Unit");
                        Field instanceField = unitClass.getField("INSTANCE");
                        return instanceField.get(null);
                    } catch (Exception ex) {
                        return null;
                    }
                }
            );
            
            subscribeMethod.invoke(messageQueue, function1Proxy);
            subscribed = true;
            LOGGER.debug("[BattleMessageSubscriber] Subscribed successfully!");
            
        } catch (Exception e) {
            LOGGER.error("[BattleMessageSubscriber] Subscribe error: {}", e.getMessage(), e);
        }
    }

}
