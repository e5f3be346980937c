package name.modid.client;

import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2588;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks battle state from Cobblemon battle messages and packets.
 */
public class BattleMessageSubscriber {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    /**
     * These property and environment names are read once, in the static block. Changing them while
     * the game runs has no effect.
     */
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
    
    /**
     * Maps lowercased Pokemon name to stat key to stage, kept in [-6, 6]. Translation-key boosts
     * store the stat id from the key, the legacy parser stores abbreviations such as "ATK", and
     * Focus Energy stores "Crit".
     */
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    
    /**
     * Maps side ("player" or "opponent") to screen name to turns left. Safeguard, Mist and Lucky
     * Chant are stored here too, so they count down alongside the screens.
     */
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    
    /**
     * Maps side to hazard display name to layer count. Layers never count down, because
     * decrementHazardTurnsIfAny does nothing.
     */
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();
    
    /**
     * Keys in this map and several boolean maps below are not always lowercased, because some
     * legacy parsers store names as extracted. The is... getters and clearVolatileStatus therefore
     * compare keys case-insensitively.
     */
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();
    
    private static int trickRoomTurns = 0;  // Trick Room duration (field effect)

    /**
     * Maps side to Tailwind turns left. An entry is removed rather than kept at 0.
     */
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();

    /**
     * Maps lowercased name to Tera type in title case, e.g. "Fire" or "Stellar". getTeraType also
     * accepts substring matches against these keys.
     */
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();

    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();

    /**
     * Each pending field holds a name or side seen on one line of a message split over several
     * lines. It waits there until the line that completes the message arrives; reset() clears them
     * between battles.
     */
    private static String pendingBurnUpPokemon = null;
    private static String pendingDoubleShockPokemon = null;
    private static String pendingSoakPokemon = null;
    private static String pendingSoakTarget = null;

    private static String pendingTeraPokemon = null;

    /**
     * Maps lowercased name to the turn number on which Roost was seen. isRoosted is true only
     * while that turn is still the current one.
     */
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

    /**
     * The 18 standard types in title case, used by the type-change parsers. Stellar is not
     * included here, unlike in typeNameFromId.
     */
    private static final String[] ALL_TYPES = {
        "Normal", "Fire", "Water", "Electric", "Grass", "Ice", "Fighting", "Poison",
        "Ground", "Flying", "Psychic", "Bug", "Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy"
    };

    /**
     * Maps lowercased name to the single type set by a type change. Setting it clears the Soak and
     * Burn Up flags for the same name.
     */
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();

    /**
     * Maps lowercased name to the type added on top of the Pokemon's own types.
     */
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();

    /**
     * Maps lowercased name to a list whose first element is "REFLECT:" followed by the copied
     * Pokemon's name. getReflectTypeTarget strips that prefix off.
     */
    private static final Map<String, List<String>> reflectTypes = new ConcurrentHashMap<>();

    private static String pendingAddedType = null;

    private static String pendingReflectTypePokemon = null;
    private static String pendingReflectTypeTarget = null;

    /**
     * Set by Smack Down, Thousand Arrows or a Gravity activation. Every path that sets it also
     * removes Magnet Rise and Telekinesis for the same name.
     */
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    
    /**
     * Joins stat-change fragments. The buffer is applied when a fragment ends with "!" or ".", or
     * when a later fragment arrives more than 100 ms after the last stat fragment.
     */
    private static final StringBuilder statChangeBuffer = new StringBuilder();
    private static long lastStatChangeMessageTime = 0;
    private static final long STAT_CHANGE_BUFFER_TIMEOUT_MS = 100;
    
    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;

    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();

    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    private static boolean hasLightClay = false;

    /**
     * An empty type list still marks the Pokemon as Mega Evolved, because isMegaEvolved checks
     * only the key.
     */
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    
    /**
     * Maps lowercased name, or the generic key "meloetta", to "aria" or "pirouette".
     */
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static String pendingMeloettaFormPokemon = null;  // Track which Meloetta we're switching forms for

    /**
     * Maps lowercased name to lowercased move to {current, max} PP. The arrays are changed in
     * place, so an array returned by getMovePP reflects later decrements.
     */
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();

    /**
     * This is set only from the local player's team. The translation-key path applies it only to
     * weather started from the player's side, while parseWeather applies it to weather from either
     * side.
     */
    private static boolean hasWeatherRock = false;
    private static int weatherStartTurn = 0; // Track turn when weather started for duration calculation
    
    /**
     * This becomes true only after subscribe succeeds. tick retries while it is false, and reset()
     * sets it back.
     */
    private static boolean subscribed = false;
    /**
     * Compared by identity in tick to detect that a new battle object has replaced the old one.
     */
    private static Object lastBattle = null;
    private static int tickCounter = 0;
    
    /**
     * The highest turn already applied. A turn message is acted on only if its number is above
     * this.
     */
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0; // Track actual turn number from "Turn X" messages
    private static int playerPokemonCount = 0;
    private static int opponentPokemonCount = 0;
    private static String lastPokemonName = null;
    /**
     * The previous message that yielded a Pokemon name. It is joined in front of the next message
     * if that arrives within 500 ms.
     */
    private static String pendingStatMessage = null;
    private static long lastMessageTime = 0;
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0;
    /**
     * Milliseconds. A fragment arriving more than 100 ms after the previous one first flushes
     * whatever is buffered.
     */
    private static final long MESSAGE_BUFFER_TIMEOUT = 100;
    
    /**
     * Read once from the client player on the first tick that has one. reset() does not clear it.
     */
    private static String localPlayerName = null;
    /**
     * Holds lowercased names. Switch-in and ownership tracking do not add a name from this set to
     * opponentPokemon. The battle-start scan in extractOpponentPokemonFromBattle does not check
     * this set.
     */
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    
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
    /**
     * These time stamps and last-logged keys throttle the debug lines in
     * onBattleTranslatableMessage. They are not used for parsing.
     */
    private static long lastPacketHookDebugMs = 0L;
    private static long lastPacketFilteredKeyDebugMs = 0L;
    private static String lastFilteredKey = null;
    private static long lastPacketKeyInfoMs = 0L;
    private static String lastInfoKey = null;

    // Read toggles from JVM properties / environment variables
    static {
        // Static initializers run in textual order. Every toggle field read or written here must
        // be declared above this block; a field declared below it would have its initializer run
        // afterwards and overwrite the value read here.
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
    private static final ConcurrentHashMap<String, Long> recentAbilityPopups = new ConcurrentHashMap<>();
    /**
     * The same Pokemon and ability within 1500 ms show one popup. Shown at t=0, a repeat at t=1200
     * is dropped and one at t=1600 is shown again.
     */
    private static final long ABILITY_POPUP_DEDUPE_WINDOW_MS = 1500;
    /** When we last showed an ability popup from a translation key. */
    private static volatile long lastAbilityPopupFromKeyMs = 0;
    /**
     * For 2000 ms after a popup from a translation key, parseAbility is skipped, so the same
     * ability is not shown a second time from the English text.
     */
    private static final long SUPPRESS_LEGACY_ABILITY_WINDOW_MS = 2000;

    private static int waterSportTurns = 0;
    private static int mudSportTurns = 0;

    private static String pendingIngrainPokemon = null;
    private static String pendingAquaRingPokemon = null;
    private static String pendingMegaForm = null;
    private static String pendingMegaPokemon = null;
    private static String pendingMegaPokemonName = null;

    /**
     * The property wins over the environment variable, and blank counts as unset. Any exception
     * while reading one source falls through to the next source or to the default.
     */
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
            // "battle" is a shortcut for keys containing "cobblemon.battle". Any other filter is a
            // case-insensitive substring of the key.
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
                // The property wins over the environment variable, and blank counts as unset.
                // Boolean.parseBoolean accepts only "true" in any case, so "1" or "yes" read as
                // false.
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
    public static void onBattleTranslatableMessage(class_2588 message) {
        // Every failure is caught here, so a bad message never breaks the caller's message
        // handling.
        try {
            if (!translationKeyParsingEnabled) return;
            if (message == null) return;

            if (translationKeyDebugLogging) {
                long now = System.currentTimeMillis();
                // Confirms the hook is firing, at most once every 2000 ms.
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
                    // Logs at most one line per 250 ms, and only when the key differs from the
                    // last one logged.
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
                    // Excluded keys are reported at most every 2000 ms, and only when the key
                    // changes.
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

            // Processing runs whether or not the key passed the debug filter. The filter only
            // affects logging.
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
                // The battle is reached by class name and reflection at run time, the same way
                // tick reaches it.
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

                    // Side 1 is searched first, and the first active Pokemon with a matching PNX
                    // wins.
                    String pokemonName = findPokemonAtPNX(side1, pnx);
                    if (pokemonName == null) {
                        pokemonName = findPokemonAtPNX(side2, pnx);
                    }

                    if (pokemonName != null) {
                        String pokemonLower = pokemonName.toLowerCase();

                        // Get the mega form types to show appropriate icon
                        List<String> megaTypes = getMegaFormTypes(pokemonLower, null);
                        if (megaTypes == null) megaTypes = Collections.emptyList();

                        // Keyed by the lowercased species name. The translation-key Mega path keys
                        // by the species id from the key, so the two agree only where the name and
                        // the id match.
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
        // Any reflection failure, such as a missing method or a null species, gives null rather
        // than an exception.
        try {
            Method getActors = side.getClass().getMethod("getActors");
            Object actors = getActors.invoke(side);

            if (actors instanceof Iterable<?> actorList) {
                for (Object actor : actorList) {
                    Method getActivePokemon = actor.getClass().getMethod("getActivePokemon");
                    Object activePokemonList = getActivePokemon.invoke(actor);

                    if (activePokemonList instanceof Iterable<?> activeList) {
                        for (Object activePokemon : activeList) {
                            Method getBattlePokemon = activePokemon.getClass().getMethod("getBattlePokemon");
                            Object battlePokemon = getBattlePokemon.invoke(activePokemon);
                            Method getPNX = activePokemon.getClass().getMethod("getPNX");

                            // A slot needs both a battle Pokemon and an equal PNX to match, so
                            // empty slots are skipped.
                            if (battlePokemon != null && pnx.equals(getPNX.invoke(activePokemon))) {
                                // Species name
                                Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                                Object species = getSpecies.invoke(battlePokemon);
                                Method getName = species.getClass().getMethod("getName");

                                // The active Pokemon at the PNX
                                return (String) getName.invoke(species);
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
            // With no field_1724 there is nothing to track. State is reset only if a subscription
            // had been made, so idle ticks on the title screen do no work.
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
            
            // A different battle object, compared by identity, means a new battle. The item checks
            // and the opponent scan run once for it, before subscribing.
            if (battle != lastBattle) {
                lastBattle = battle;
                subscribed = false;
                LOGGER.debug("[BattleMessageSubscriber] New battle detected!");
                
                checkPlayerWeatherRock(battle);
                checkPlayerLightClay(battle);
                
                extractOpponentPokemonFromBattle(battle);
            }
            
            // This runs again on later ticks until subscribing succeeds.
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
            // The first public one-argument method named subscribe is taken. Its parameter type is
            // not checked.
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
            
            // The listener is a proxy for the Kotlin one-argument function interface, so no Kotlin
            // type is needed at compile time.
            Class<?> function1Class = Class.forName("kotlin.jvm.functions.Function1");
            Object function1Proxy = Proxy.newProxyInstance(
                function1Class.getClassLoader(),
                new Class<?>[]{function1Class},
                (proxy, method, args) -> {
                    // Only invoke with a single argument reaches processMessage.
                    if (method.getName().equals("invoke") && args != null && args.length == 1) {
                        processMessage(args[0]);
                    }
                    try {
                        // Returns Kotlin's Unit instance as the function's result, or null if that
                        // cannot be found.
                        Class<?> unitClass = Class.forName("kotlin.Unit");
                        Field instanceField = unitClass.getField("INSTANCE");
                        return instanceField.get(null);
                    } catch (Exception ex) {
                        return null;
                    }
                }
            );
            
            subscribeMethod.invoke(messageQueue, function1Proxy);
            // This is set only after the call succeeds, so a failed subscribe is retried on the
            // next tick.
            subscribed = true;
            LOGGER.debug("[BattleMessageSubscriber] Subscribed successfully!");
            
        } catch (Exception e) {
            LOGGER.error("[BattleMessageSubscriber] Subscribe error: {}", e.getMessage(), e);
        }
    }

    private static void processMessage(Object msg) {
        try {
            if (translationKeyParsingEnabled) {
                if (translationKeyDebugLogging) {
                    // Extra diagnostics: log any wrapper/direct translatable we can see
                    try {
                        // Getter names are tried one by one, and a missing method is ignored. This
                        // block only logs.
                        for (String m : new String[]{"getMessage","getComponent","message","component","getText","text"}) {
                            try {
                                Method method = msg.getClass().getMethod(m);
                                Object r = method.invoke(msg);
                                if (r instanceof class_2561 c) {
                                    if (c.method_10851() instanceof class_2588 tc) {
                                        if (shouldDebugLogKey(tc.method_11022())) {
                                            LOGGER.debug("[BattleMessageSubscriber] TK(direct:{}): {} args={}", m, tc.method_11022(), tc.method_11023() != null ? tc.method_11023().length : 0);
                                        }
                                    }
                                }
                            } catch (Throwable ignore) {}
                        }
                    } catch (Throwable ignore) {}
                }

                // Robust extraction of TranslatableContents even if nested inside args or wrapped
                for (var tc : extractAllTranslatableContents(msg)) {
                    if (shouldDebugLogKey(tc.method_11022())) {
                        try {
                            LOGGER.debug("[BattleMessageSubscriber] TK: {} args={}", tc.method_11022(), tc.method_11023() != null ? tc.method_11023().length : 0);
                        } catch (Throwable ignore) {}
                    }
                    // Each found entry is processed separately. A key nested in another key's args
                    // is handled as a message of its own.
                    processTranslatableMessage(tc);
                }
            }

            // Text is extracted even after translation-key parsing, because the battle log and
            // Mega parsing still read it.
            String text = extractTextFromFormattedCharSequence(msg);

            if (text == null || text.isEmpty()) {
                return;
            }

            LOGGER.debug("[BattleMessageSubscriber] Raw message: '{}'", text);

            // Handle buffering differently based on parsing mode
            if (legacyStringParsingEnabled) {
                // Buffer messages when legacy parsing is enabled
                long currentTime = System.currentTimeMillis();
                // The gap is checked before the new fragment is appended. A fragment arriving more
                // than 100 ms after the last one first flushes the old buffer as its own message,
                // so unrelated fragments are not joined.
                if (currentTime - lastBufferMessageTime > MESSAGE_BUFFER_TIMEOUT) {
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
                // Only the newest fragment's last character decides whether the message is
                // complete. For example, "Pikachu used" followed by "Thunderbolt!" is handled as
                // "Pikachu used Thunderbolt!".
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
                if (currentTime - lastBufferMessageTime > MESSAGE_BUFFER_TIMEOUT) {
                    // This is the same stale-buffer flush as the legacy branch, but only the log
                    // and Mega parsing see the text.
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

    private static List<class_2588> extractAllTranslatableContents(Object msg) {
        List<class_2588> out = new ArrayList<>();
        // Visited objects are tracked by identity, not equals(). A cycle through args or getters
        // cannot loop, and two separate but equal components are both searched.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        try { extractAllTranslatableContents0(msg, out, visited, 0); } catch (Throwable ignored) {}
        return out;
    }

    private static void extractAllTranslatableContents0(Object obj, List<class_2588> out, Set<Object> visited, int depth) {
        if (obj == null) return;
        // The depth cap of 6 bounds the reflective walk. A key nested more than six levels below
        // the message is not found.
        if (depth > 6) return;
        if (visited.contains(obj)) return;
        visited.add(obj);

        // A component is searched only through its own key's args. It returns early so the
        // reflective getter probing below never runs on components.
        if (obj instanceof class_2561 c) {
            var tc = tryGetTranslatableContents(c);
            if (tc != null) out.add(tc);
            try {
                if (c.method_10851() instanceof class_2588 inner) {
                    Object[] args = inner.method_11023();
                    // Arguments of a translatable component can themselves be components, which is
                    // how nested keys are found.
                    if (args != null) for (Object a : args) extractAllTranslatableContents0(a, out, visited, depth + 1);
                }
            } catch (Throwable ignored) {}
            return;
        }
        if (obj.getClass().isArray()) {
            int len = Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                Object a = Array.get(obj, i);
                extractAllTranslatableContents0(a, out, visited, depth + 1);
            }
            return;
        }
        if (obj instanceof Iterable<?> it) {
            for (Object a : it) extractAllTranslatableContents0(a, out, visited, depth + 1);
            return;
        }
        // Any other object is probed through these getter names, and each result is searched the
        // same way.
        for (String m : new String[]{"getComponent","component","getText","getMessage","getContents","contents","getArgs","args"}) {
            try {
                Method method = obj.getClass().getMethod(m);
                Object r = method.invoke(obj);
                extractAllTranslatableContents0(r, out, visited, depth + 1);
            } catch (Throwable ignored) {}
        }
    }

    private static class_2588 tryGetTranslatableContents(class_2561 component) {
        try {
            if (component == null) return null;
            if (!(component.method_10851() instanceof class_2588 tc)) return null;
            return tc;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Process translatable messages.
     */
    private static void processTranslatableMessage(class_2588 msg) {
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

            // Keys look like cobblemon.battle.<kind>.<more>. For example,
            // "cobblemon.battle.weather.rain.start" gives parts[2]="weather", parts[3]="rain" and
            // parts[4]="start".
            String[] parts = key.split("\\.");
            if (parts.length < 3) return;
            // Keys with fewer than three segments or another namespace are ignored.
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

            // Dispatch uses only the third segment. Deeper segments carry the effect id, the
            // severity or a side hint.
            switch (parts[2]) {
                case "switch_in":
                case "sendout":
                case "switch":
                    // This runs for every switch-family key. The player switch registration below
                    // also needs "switch.self" in the key.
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
                        // args[1] serves as both the displayed ability name and, when it is a
                        // translatable component, the source of the English id.
                        String localizedAbilityName = safeExtractPlainText(args[1]);
                        String abilityId = null;

                        // Extract English ID from the translatable component key
                        if (args[1] instanceof class_2561 c) {
                            if (c.method_10851() instanceof class_2588 tc) {
                                String abilityKey = tc.method_11022(); // "cobblemon.ability.roughskin"
                                if (abilityKey != null && abilityKey.startsWith("cobblemon.ability.")) {
                                    String[] abilityParts = abilityKey.split("\\.");
                                    if (abilityParts.length >= 3) {
                                        abilityId = abilityParts[2]; // "roughskin" (English ID)
                                    }
                                }
                            }
                        }

                        // Registration happens only when both the displayed name and the id are
                        // known.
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
                    // A missing or non-numeric fourth segment leaves turnNumber at 0.
                    if (parts.length >= 4) {
                        try {
                            turnNumber = Integer.parseInt(parts[3]);
                        } catch (NumberFormatException ignored) {}
                    }

                    // If we couldn't parse the turn, increment our internal counter
                    if (turnNumber <= 0) {
                        // For example, current turn 3 with no number in the key gives 4, and the
                        // first fallback in a battle gives 1.
                        turnNumber = Math.max(currentTurnNumber + 1, 1); // Ensure at least turn 1
                    }

                    // SET (not increment) the turn so a turn message seen twice doesn't advance it twice
                    if (turnNumber > lastTurnNumber) {
                        // A number at or below lastTurnNumber changes nothing, whether it is a
                        // repeat of the same turn or an older one. So every countdown below runs
                        // exactly once per new turn, and turn numbers never go backwards.
                        currentTurnNumber = turnNumber;
                        TurnCounterRenderer.setTurn(turnNumber);
                        lastTurnNumber = turnNumber;

                        // Decrement turn-based effects (screens, hazards, etc.) once per new turn
                        decrementScreenTurns("player");
                        decrementScreenTurns("opponent");
                        decrementHazardTurnsIfAny();
                        decrementTailwindTurns("player");
                        decrementTailwindTurns("opponent");
                        // This must run after currentTurnNumber is set above. Weather that started
                        // before turn 1 is stamped with turn 1, so the turn 1 message is skipped
                        // rather than counted. Weather started during turn 3 is compared with 4
                        // and counts down.
                        decrementWeatherTurnsIfActive();
                        // This has the same ordering need as the weather countdown: the terrain's
                        // start-turn stamp is compared with the turn number set just above.
                        decrementTerrainTurnsIfActive();
                        decrementRoomTurnsIfActive();
                        decrementGravityTurns();
                        decrementEmbargoTurns();
                        decrementHealBlockTurns();
                        decrementMagnetRiseTurns();
                        decrementTelekinesisTurns();
                        decrementWaterSportTurns();
                        decrementMudSportTurns();
                    }
                    break;
                case "weather":
                    // Weather keys need five segments: cobblemon.battle.weather.<id>.<start|end>.
                    if (parts.length >= 5) {
                        String weatherId = parts[3];
                        String action = parts[4];
                        if ("start".equals(action)) {
                            // args[0] names whatever started the weather. With no name the
                            // player's side is assumed; the side only decides whether the weather
                            // rock's 8 turns apply.
                            String setter = safeExtractPokemonNameFromArgs(args, 0);
                            // The setter is also passed as the message text, so the opposing and
                            // foe checks in determineSide look at the name itself.
                            setWeatherFromId(weatherId, setter == null ? "player" : determineSide(setter, setter));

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
                    // Any effect id containing "terrain" is treated as a terrain. Everything else
                    // goes to the room handler, which ignores ids it does not know.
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
                    // parts[3] hints at the side and parts[4] is the effect. Screens and Tailwind
                    // are tried first, and hazards only if that returns false.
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
                            // Any id that is not a screen or Tailwind is removed as a hazard. An
                            // id that hazardDisplayName does not know matches no stored hazard.
                            removeHazard(side, hazardDisplayName(effectId));
                        }
                    }
                    break;
                case "boost":
                case "unboost":
                    // The same handler serves both keys, and parts[2] chooses the sign.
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
                        if (args[1] instanceof class_2561 c) {
                            if (c.method_10851() instanceof class_2588 tc) {
                                String moveKey = tc.method_11022(); // "cobblemon.move.thunderbolt"
                                if (moveKey != null && moveKey.startsWith("cobblemon.move.")) {
                                    String[] moveParts = moveKey.split("\\.");
                                    if (moveParts.length >= 3) {
                                        moveId = moveParts[2]; // "thunderbolt" (English ID)
                                        // The type is looked up in Cobblemon's move registry by
                                        // the English id. The move is not registered if that
                                        // lookup fails.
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

                            // The English id is checked first. The localized name, lowercased and
                            // without spaces, is the fallback, so an English client matches either
                            // way.
                            if (moveId != null) {
                                moveIdLower = moveId.toLowerCase();
                                isGroundingMove = "smackdown".equals(moveIdLower) || "thousandarrows".equals(moveIdLower);
                            }

                            // Fall back to localized name
                            if (!isGroundingMove) {
                                isGroundingMove = "smackdown".equals(moveLower) || "thousandarrows".equals(moveLower);
                            }

                            if (isGroundingMove) {
                                // args[2] is the target, present only when the message names one.
                                String targetName = safeExtractPokemonNameFromArgs(args, 2);

                                if (targetName != null && !targetName.isBlank()) {
                                    targetName = stripOwnerPrefix(targetName);
                                    String lowerName = targetName.toLowerCase();
                                    // Grounding ends Magnet Rise and Telekinesis for the same
                                    // lowercased name, just as in the other grounding paths.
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
                    // An effect id and at least one argument, the affected Pokemon, are required.
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];

                        // Check for Focus Energy
                        if ("focusenergy".equals(effectId)) {
                            // Focus Energy is stored as a stat stage, not a volatile status.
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
                        // parts[3] is already an id from the key, so no display text needs
                        // matching.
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
                            // A Gravity activation is recorded per Pokemon, as a grounding of
                            // args[0]. gravityTurns itself is set only by fieldstart.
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
                // The key path runs before the text of the same message is parsed. Marking it here
                // therefore also skips the English ability line for this message and for the next
                // 2000 ms.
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
            // args[0] is compared with the local player's name exactly, case included. A name
            // already known as the player's is left out of the opponent set even if another
            // trainer switches in the same species.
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

    private static void tryApplySwitchOutFromArgs(String[] parts, Object[] args) {
        try {
            if (args == null || args.length < 1) return;
            // Prefer the second argument, then fall back to the first
            String pokemonName = null;
            // args[1] is tried first, matching switch-in keys where args[0] is the trainer. A
            // one-argument message falls back to args[0].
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
            // Stat stages are cleared first, then volatile statuses. Both are matched
            // case-insensitively, so the stored case does not matter.
            clearVolatileStatus(pokemonName);
            LOGGER.debug("[BattleMessageSubscriber] Switch-out (TK): Cleared stat stages and volatile status for {}", pokemonName);
        } catch (Throwable ignored) {}
    }

    private static boolean shouldShowAbilityPopup(String pokemonName, String abilityName) {
        try {
            // The key is case-insensitive, e.g. ("Pikachu", "Static") gives "pikachu|static". The
            // same pair always maps to the same key.
            String key = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
            long now = System.currentTimeMillis();
            Long last = recentAbilityPopups.get(key);
            return last == null || (now - last) > ABILITY_POPUP_DEDUPE_WINDOW_MS;
        } catch (Throwable ignored) { return true; }
    }

    private static void markAbilityPopupShown(String pokemonName, String abilityName) {
        try {
            String key = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
            recentAbilityPopups.put(key, System.currentTimeMillis());
        } catch (Throwable ignored) {}
    }

    private static void markAbilityPopupShownFromKey() {
        try { lastAbilityPopupFromKeyMs = System.currentTimeMillis(); } catch (Throwable ignored) {}
    }

    private static boolean shouldRunLegacyAbilityParsing() {
        try {
            long now = System.currentTimeMillis();
            // For example, a key popup at t=0 blocks legacy ability parsing until t=2000, and it
            // runs again from t=2001.
            return (now - lastAbilityPopupFromKeyMs) > SUPPRESS_LEGACY_ABILITY_WINDOW_MS;
        } catch (Throwable ignored) { return true; }
    }

    private static String safeExtractAbilityNameFromArgs(Object[] args, int idx) {
        try {
            // Preference order: the id from the key, then the key's first argument, then the
            // component's text, then the text of a non-component.
            if (args == null || idx >= args.length) return null;
            Object obj = args[idx];
            if (obj instanceof class_2561 component) {
                if (component.method_10851() instanceof class_2588 translatable) {
                    String key = translatable.method_11022();
                    if (key != null) {
                        String[] segs = key.split("\\.");
                        // Use the last key segment as the ability id
                        if (segs.length >= 3) {
                            // For example, "cobblemon.ability.roughskin" gives "roughskin", shown
                            // as "Roughskin". Ids without separators are not split into words.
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

    /**
     * Blank text counts as missing, so callers see null for both a null and a blank argument.
     */
    private static String safeExtractPlainText(Object obj) {
        try {
            if (obj == null) return null;
            if (obj instanceof class_2561 c) {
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
            // Underscores and hyphens become spaces, e.g. "swift_swim" becomes "Swift Swim". Only
            // each word's first letter is raised, and the rest keeps its case.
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
                // Fallback: the first key segment that is a type name wins. For example, a key
                // ending in ".fire" gives "Fire".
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
                    if (arg instanceof class_2561 comp) {
                        argValue = "Component{" + comp.getString() + "}";
                        if (comp.method_10851() instanceof class_2588 trans) {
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
            // When args[0] reads like an actor label, the species is taken from args[1].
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

            // Store mega types under the species id
            List<String> megaTypes = getMegaFormTypes(idKeyLower, null);
            // The translation-key path has no X or Y hint. Charizard and Mewtwo therefore get an
            // empty list and still count as Mega Evolved.
            if (megaTypes == null || megaTypes.isEmpty()) {
                // Fall back to an empty type list
                megaTypes = Collections.emptyList();
            }
            
            megaEvolved.put(idKeyLower, megaTypes);
            CritChanceCache.markForClearing();
            LOGGER.debug("[BattleMessageSubscriber] Marked ability cache for clearing due to Mega Evolution: {}", idKeyLower);
            LOGGER.debug("[BattleMessageSubscriber] Mega stored key: '{}' (form=default) with types: {}", 
                idKeyLower, megaTypes);

            // Register Mega Evolution for colorization in chat
            // Always register when we see the mega message, regardless of capture state
            if (parts.length >= 3 && "mega".equals(parts[2])) {
                // Only "mega" keys register colorizer phrases; "formechange" keys update state
                // only.
                try {
                    // parts array is split by "." so we rebuild it
                    String fullKey = String.join(".", parts);
                    class_2561 megaMessage = class_2561.method_43469(fullKey, args);
                    String localizedText = megaMessage.getString();
                    LOGGER.debug("[BattleMessageSubscriber] Mega Evolution full message: '{}'", localizedText);
                    
                    // Look for mega-related patterns
                    String lowerText = localizedText.toLowerCase();
                    
                    // Register the message with the Pokemon's name removed
                    if (args.length > 0 && args[0] instanceof class_2561 pokemonComp) {
                        String pokemonText = pokemonComp.getString();
                        // Removing the Pokemon's displayed name leaves the surrounding phrase to
                        // register as a Mega phrase.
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
                        // The loop stops one word early so each word containing "mega" has a word
                        // after it. For example, "Charizard has Mega Evolved!" registers "Mega
                        // Evolved" and "Mega Evolved!".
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

    /**
     * Matches English phrases only. In other languages args[0] never counts as an actor label and
     * the species index stays 0.
     */
    private static boolean safeLooksLikeActorLabel(Object arg0) {
        try {
            if (arg0 == null) return false;
            String s;
            if (arg0 instanceof class_2561 c) s = c.getString(); else s = String.valueOf(arg0);
            if (s == null) return false;
            s = s.toLowerCase(Locale.ROOT);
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
            
            if (!(obj instanceof class_2561 component)) {
                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Argument is not a Component");
            } else {
                LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Component string: '{}', contents type: {}", 
                    component.getString(), component.method_10851().getClass().getSimpleName());
                
                if (!(component.method_10851() instanceof class_2588 translatable)) {
                    LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Component contents is not TranslatableContents");
                } else {
                    String key = translatable.method_11022();
                    LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Translation key: '{}'", key);
                    
                    if (key == null || !key.startsWith("cobblemon.species.")) {
                        LOGGER.debug("[BattleMessageSubscriber] Mega Extract: Translation key doesn't start with 'cobblemon.species.': '{}'", key);
                    } else {
                        String[] segs = key.split("\\.");
                        // The last segment is taken as the id however many segments the key has,
                        // e.g. "cobblemon.species.floatzel" gives "floatzel".
                        String id = segs[segs.length - 1];
                        if (id != null && !id.isBlank()) {
                            String result = id.toLowerCase(Locale.ROOT);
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
        // Any key with three or more segments is accepted here, not only species keys.
        try {
            if (args == null || idx >= args.length) return null;
            Object obj = args[idx];
            if (!(obj instanceof class_2561 component)) return null;
            if (!(component.method_10851() instanceof class_2588 translatable)) return null;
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
        // A null key ends in the catch and gives null. A non-component argument is matched by its
        // text, so a plain "fire" gives "Fire".
        try {
            if (args == null || idx >= args.length) return null;
            Object obj = args[idx];
            if (obj instanceof class_2561 c) {
                if (c.method_10851() instanceof class_2588 t) {
                    // For a type key, the third segment is the type, e.g. "cobblemon.type.fire"
                    // gives "fire".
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
            String v = id.toLowerCase(Locale.ROOT);
            // A dotted id is cut to its last segment, e.g. "cobblemon.type.water" gives "water"
            // and then "Water". Unknown ids give null.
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
            // With no arguments, or when args[0] has no translation key, the player's side is
            // assumed.
            if (args == null || args.length == 0) return true;
            if (!(args[0] instanceof class_2561 c) || !(c.method_10851() instanceof class_2588 tc)) return true;
            // A key containing "ally" or "self" means the player's side; every other key means the
            // opponent's.
            return tc.method_11022().contains("ally") || tc.method_11022().contains("self");
        } catch (Throwable ignored) { return true; }
    }

    // Side from the fourth key segment, falling back to the arguments
    private static String determineSideFromPartsOrArgs(String[] parts, Object[] args) {
        try {
            if (parts != null && parts.length >= 4) {
                String p = parts[3].toLowerCase(Locale.ROOT);
                // Opponent words are checked first, so a segment containing both kinds of word
                // counts as the opponent's.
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
            // The player's Light Clay extends the player's screens from 5 to 8 turns
            int screenDuration = hasLightClay && "player".equals(side) ? 8 : 5;
            if (id.contains("lightscreen") || id.contains("light_screen")) {
                setScreen(side, "Light Screen", screenDuration);
                return true;
            }
            // Reflect Type ids also contain "reflect" and are excluded, so they never set the
            // Reflect screen.
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                setScreen(side, "Reflect", screenDuration);
                return true;
            }
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                setScreen(side, "Aurora Veil", screenDuration);
                return true;
            }
            // Anything that is neither a screen nor Tailwind returns false so the caller can try
            // hazards.
            if (!id.contains("tailwind")) return false;
            // Tailwind always starts at 4 turns. The player's items do not extend it.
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

    private static void setWeatherFromId(String weatherId, String setterSide) {
        // The player's weather rock extends weather the player's side starts from 5 to 8 turns
        int weatherDuration = hasWeatherRock && "player".equals(setterSide) ? 8 : 5;
        // An id not in this list keeps the current weather. If some weather is already active, its
        // turn count and start turn are still reset below, as if it had just started.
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
            // Stamped with the current turn, or 1 before the first turn message, so that turn is
            // not counted.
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
        // An unknown terrain id leaves the previous terrain in place. The counter goes back to 5
        // if a terrain is still set, and the start turn is always restamped.
        terrainTurns = currentTerrain.isEmpty() ? 0 : 5;
        terrainStartTurn = lastTurnNumber > 0 ? lastTurnNumber : 1;
    }

    private static void setRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(Locale.ROOT);
        // Only the first matching id applies. Ids outside these six are ignored.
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
            // Spikes stack to 3 layers and Toxic Spikes to 2, and each start adds one layer.
            addHazardLayer(side, hazardName, 3);
        } else if (hazardName.equals("Toxic Spikes")) {
            addHazardLayer(side, hazardName, 2);
        } else {
            // Stealth Rock and Sticky Web are stored as one layer, however often they are set.
            setHazard(side, hazardName, 1);
        }
    }

    private static String hazardDisplayName(String hazardId) {
        if (hazardId == null) return "";
        String id = hazardId.toLowerCase(Locale.ROOT);
        if (id.contains("stealthrock")) return "Stealth Rock";
        if (id.contains("toxicspikes")) return "Toxic Spikes";
        // Toxic Spikes must be tested before Spikes. "toxicspikes" also contains "spikes", so with
        // the order swapped every Toxic Spikes id would come back as plain Spikes.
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

            // parts[3] is the severity word or digit, e.g. "sharp" in
            // "cobblemon.battle.boost.sharp".
            String severity = parts[3];

            String pokemon = safeExtractPokemonNameFromArgs(args, 0);
            // The stat key is the third segment of args[1]'s key. These entries therefore use
            // different keys from the legacy parser's abbreviations.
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
                // An unknown severity is treated as one stage and logged.
                default -> {
                    LOGGER.warn("[BattleMessageSubscriber] Unknown severity '{}', defaulting to 1", severity);
                    yield 1;
                }
            };

            int current = stages.getOrDefault(stat, 0);
            // For example, current 5 plus a sharp boost gives min(6, 7) = 6, and current -5 with a
            // drastic drop gives max(-6, -8) = -6.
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
            // The stage is overwritten, not added to, so a second Focus Energy still leaves +2.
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
            // Returns the displayed text, which may still carry an owner prefix. Callers strip it
            // with stripOwnerPrefix where they need the bare name.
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
                if (c.method_10851() instanceof class_2588 t) {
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
                if (c.method_10851() instanceof class_2588 t) {
                    // Third segment of the translation key, or the whole key if it is shorter
                    String key = t.method_11022();
                    String[] parts = key.split("\\.");
                    // Takes the third segment of the key, e.g. "a.b.attack.c" gives "attack". A
                    // key with fewer than three segments is returned whole.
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
                if (c.method_10851() instanceof class_2588 t) {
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
            // getByName receives the English id taken from the translation key.
            Object move = getByNameMethod.invoke(movesInstance, moveId);

            if (move == null) return null;

            // Try to query elementalType property using multiple methods
            Object elementalType = null;

            // Accessors are tried in order: getElementalType, then getType, then a public field
            // named type.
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
            return (String) getNameMethod.invoke(elementalType);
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
            // args may be null. In that case the extractor returns null and nothing is applied.
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            LOGGER.debug("[BattleMessageSubscriber] Extracted pokemon name: {}", pokemonName);
            if (pokemonName == null || pokemonName.isBlank()) return;
            pokemonName = stripOwnerPrefix(pokemonName);

            String lowerName = pokemonName.toLowerCase();

            LOGGER.debug("[BattleMessageSubscriber] Processing effect '{}' for pokemon '{}'", effectId.toLowerCase(), pokemonName);

            // Ids not listed here are ignored. All durations set here are 5 turns except
            // Telekinesis, which is 3.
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
                // Only a change to Water is recorded, as Soak. Other type changes are not recorded
                // on this path.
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

            // For example, 5 turns started on turn 3: turn messages 4 through 8 take it from 5 to
            // 0, and turn 8 clears the weather.
            if (weatherTurns > 0) {
                weatherTurns--;
            }

            // Reaching 0 clears all three weather fields together, the same as a weather end key.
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

            // Reaching 0 clears the terrain, its counter and its start turn together.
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
            // Counters stop at 0 and never go negative.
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
            // The previous named message is joined only within 500 ms. Older pending text is left
            // in place but not used.
            if (pendingStatMessage != null && System.currentTimeMillis() - lastMessageTime < 500) {
                combinedText = pendingStatMessage + " " + text;
                LOGGER.debug("[BattleMessageSubscriber] Combined with pending: '{}'", combinedText);
            }

            // Extract Pokemon name from current message
            String pokemonName = extractPokemonName(text);
            // Names are taken from this message alone. pendingStatMessage is replaced only by a
            // message that yields a name.
            if (pokemonName != null) {
                lastPokemonName = pokemonName;
                pendingStatMessage = text;
                lastMessageTime = System.currentTimeMillis();
            }

            // Ownership tracking runs before ability parsing
            trackPokemonOwnership(combinedText);

            // Every parser below gets the joined text. Content of the previous named message can
            // therefore match a second time; parsers that store a fixed value are unaffected.
            parseFocusEnergy(combinedText);

            // Skipped within 2000 ms of a popup from a translation key.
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

        // Ownership from English text is tracked only with legacy parsing on. Otherwise the
        // translation-key switch-in path does this work.
        if (!legacyStringParsingEnabled) {
            return;
        }

        String lower = text.toLowerCase();

        // Pattern: "{playerName}'s Pokemon..." - YOUR Pokemon!
        // This is the most reliable indicator
        if (text.contains(localPlayerName + "'s ")) {
            // This is checked before the generic "'s " rule at the end, which would otherwise mark
            // the player's own Pokemon as the opponent's.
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
            // "go! " is 4 characters, so the name starts right after it and ends at the next "!".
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
            // "out " is cut by its length, 4, from the original text. The name ends at the first
            // "!".
            int endIdx = afterOut.indexOf('!');
            if (endIdx > 0) {
                String pokemonName = afterOut.substring(0, endIdx).trim();
                // Clean up any parentheses (nicknames)
                if (pokemonName.contains("(") && pokemonName.contains(")")) {
                    // A name in parentheses replaces the text around it, e.g. "Sparky (Pikachu)"
                    // becomes "Pikachu".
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
            // The pending trainer is cleared whether or not a name was found, so it is used for
            // one line only.
            pendingSendOutTrainer = null; // Clear after use
            return;
        }

        // Pattern: "TrainerName sent out Pokemon!" - TrainerName indicates who sent it
        // If TrainerName is localPlayerName, it's YOUR Pokemon; otherwise it's opponent's
        if (lower.contains(" sent out ")) {
            // Extract trainer name (everything before " sent out ")
            int sentOutIdx = lower.indexOf(" sent out ");
            // A line starting with " sent out " has no trainer name before it and is skipped.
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
            // Stored only for a trainer other than the local player. The next line starting with
            // "out " uses it.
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
            // Only the text before the first "'s " is compared, e.g. "Rival's Pikachu" gives the
            // owner "Rival".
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
            // Known ownership beats every text clue below.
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
            // These English words win over the player's name appearing in the same text.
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
        // With no local name known, this falls back to determineSide, whose default is the player.
        // With a name known, text that gives no clear owner defaults to the opponent.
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
        // Leading and trailing underscores are trimmed, e.g. "__Name_" becomes "Name". The trimmed
        // form is tried only when it differs from the original.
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
            // Only the last word before "'s " is compared, e.g. "The Rival's Pikachu" gives
            // "Rival".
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
            // A "used" line names the user, and the effect lands on the other side. For example, a
            // player Pokemon's "used" line gives "opponent".
            return userSide.equals("player") ? "opponent" : "player";
        }

        // Apply to same side as the Pokemon that caused it
        return userSide;
    }

    /**
     * Extract plain text from a FormattedCharSequence using reflection.
     * FormattedCharSequence has an accept(FormattedCharSink) method that iterates over
     * each character. We use a dynamic proxy to capture the characters.
     */
    private static String extractTextFromFormattedCharSequence(Object formattedCharSeq) {
        // Returns null when no one-argument accept method is found on the object's directly
        // implemented interfaces. Interfaces of superclasses are not searched.
        try {
            // Find the accept method on the interface that declared it, not the implementation
            StringBuilder sb = new StringBuilder();
            Method acceptMethod = null;
            Class<?> sinkType = null;

            // Search all interfaces for the accept method
            for (Class<?> iface : formattedCharSeq.getClass().getInterfaces()) {
                for (Method m : iface.getMethods()) {
                    // The first match wins, and its parameter type is taken as the sink interface
                    // to proxy.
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
                        // A call with fewer than three arguments adds nothing but still returns
                        // true, so the walk goes on to the end.
                        if (method.getName().equals("accept")) {
                            if (args != null && args.length >= 3) {
                                sb.appendCodePoint(((Number) args[2]).intValue());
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

            // appendCodePoint writes a character outside the Basic Multilingual Plane as a whole
            // surrogate pair.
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
        // Every entry for the side counts down, including Safeguard, Mist and Lucky Chant, and
        // stops at 0. An entry at 0 stays in the map until an end key, an end message or a new
        // cast replaces it.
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
            // hasLightClay is set on the first zeroed screen found. The check then fails for the
            // others, so only that one screen gets the extra 3 turns.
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
        // For example, Tailwind set to 4: turn messages take it 4 to 3 to 2 to 1, and the fourth
        // removes the entry instead of storing 0.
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
        // For example, Magnet Rise 3 and Telekinesis 1 give 3.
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
        // For example, 5: five turn messages take it to 0, and the entry is removed on the fifth.
        // Negative values cannot remain.
        magnetRise.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        magnetRise.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    /**
     * Decrement Telekinesis turn counters for all Pokemon.
     */
    private static void decrementTelekinesisTurns() {
        telekinesis.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        telekinesis.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    /**
     * Parse Magnet Rise messages.
     * Start: "[Pokemon] used Magnet Rise!" followed by "[Pokemon]'s ... levitated with electromagnetism!"
     * Magnet Rise makes the user ungrounded for 5 turns.
     */
    private static void parseMagnetRise(String text) {
        // A "levitated with" line without "electromagnetism" sets a pending name. The next line
        // containing "electromagnetism" confirms it, whatever else that line says.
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
        // A pending first half is completed by a line with "air". It is discarded by a line that
        // has neither "air" nor "hurled".
        String lower = text.toLowerCase();

        // Check if we have a pending "was hurled" message from the previous chunk
        if (pendingTelekinesisMessage != null) {
            // This message is the continuation - check for "into the air"
            if (lower.contains("air")) {
                // Extract the Pokemon name from the first part
                String pokemonName = extractTelekinesisTarget(pendingTelekinesisMessage);
                if (pokemonName != null) {
                    telekinesis.put(pokemonName.toLowerCase(), 3);
                    LOGGER.debug("[BattleMessageSubscriber] {} was hit by Telekinesis! Ungrounded for 3 turns", pokemonName);
                }
                // The pending half is cleared even when no name could be extracted, so it is never
                // applied to a later line.
                pendingTelekinesisMessage = null;
                return;
            } else if (!lower.contains("hurled")) {
                // Not what we're waiting for, discard pending
                pendingTelekinesisMessage = null;
            }
        }

        // Check for "was hurled" - may be complete on one line
        if (lower.contains("was hurled into the")) {
            // A one-line message sets 3 turns at once. A line without "air" waits for the next
            // line.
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
            // The first half of a split message only sets the pending text.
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
        // For example, "Foe's Bronzong was hurled" gives "Bronzong". Text with no " was hurled"
        // after its first character gives null.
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
        // A null name gives false even while Gravity is active. Magnet Rise and Telekinesis are
        // not consulted here.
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
            // The last " on " in the line is used, so a user name containing " on " does not cut
            // into the target.
            if (onIdx > 0) {
                String afterOn = text.substring(onIdx + 4).trim();
                // Target name ends at the "!"
                int endIdx = afterOn.indexOf('!');
                if (endIdx > 0) {
                    String targetName = afterOn.substring(0, endIdx).trim();
                    // Clean up possessive form "Y's Pokemon" -> "Pokemon"
                    if (targetName.contains("'s ")) {
                        // Only the text after the first "'s " is kept, e.g. "Rival's Skarmory"
                        // becomes "Skarmory".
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
            // The confirmation can repeat a grounding already made. Putting true again changes
            // nothing.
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
            // Gravity clears every Magnet Rise and Telekinesis entry, not just one Pokemon's.
            telekinesis.clear();
            LOGGER.debug("[BattleMessageSubscriber] Gravity intensified! All Pokemon grounded for 5 turns.");
        }

        // Gravity ended/returned to normal
        if (lower.contains("gravity returned to normal") || lower.contains("gravity wore off")) {
            gravityTurns = 0;
            LOGGER.debug("[BattleMessageSubscriber] Gravity returned to normal.");
        }
    }

    private static void parseWeather(String text) {
        String lower = text.toLowerCase();

        // The weather rock applies here to weather from either side, unlike in setWeatherFromId.
        int weatherDuration = hasWeatherRock ? 8 : 5;
        int startTurn = (lastTurnNumber > 0) ? lastTurnNumber : 1;

        // Check for weather rock - if we detect weather continuation past expected duration
        boolean isWeatherContinuation =
            lower.contains("rain continues") ||
            lower.contains("sandstorm rages") ||
            lower.contains("sunlight is strong") ||
            lower.contains("hail continues") || lower.contains("hail is crashing") ||
            lower.contains("snow continues") || lower.contains("snow is falling") || lower.contains("it is snowing");

        // Reaching this point means the weather outlived its count while no rock was known. A rock
        // is then assumed and 3 more turns are given, for 5 + 3 = 8.
        if (isWeatherContinuation && !currentWeather.isEmpty() && weatherTurns <= 0 && !hasWeatherRock) {
            // Weather continued past its expected duration - weather rock detected
            hasWeatherRock = true;
            weatherTurns = 3; // Remaining turns of the extended duration
            LOGGER.debug("[BattleMessageSubscriber] Weather continued past expected duration - weather rock detected! Adding 3 more turns.");
        }

        // Sandstorm (from ability "sand stream" or move "sandstorm")
        if (lower.contains("sandstorm kicked up") || lower.contains("sand stream whipped up")
            || (lower.contains("sand stream") && !lower.contains("'s sand stream"))) {
            // Only the first matching weather in this else-if chain applies. A line naming the
            // ability after a possessive, such as "'s sand stream", does not start weather through
            // the bare-name test.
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
            // A line mentioning Abomasnow does not count through the "it's snowing" test.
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

    /**
     * Move names are tested before ability text, and terrain clears are tested last. Only the
     * first match applies.
     */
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
        // Explicit team wording decides the side first. "foe" anywhere in the line makes it the
        // opponent's.
        if (lower.contains("your team") || lower.contains("your side")) {
            side = "player";
        } else if (lower.contains("opposing team") || lower.contains("the opposing") || lower.contains("foe")) {
            side = "opponent";
        } else {
            // Try to extract Pokemon name and determine side
            String pokemonName = extractPokemonName(text);
            // With no team wording, the side comes from the Pokemon's known owner, defaulting to
            // the player.
            side = determineSide(pokemonName, text);
        }

        // Determine screen duration based on Light Clay
        int screenDuration = hasLightClay ? 8 : 5;

        // Check screen types
        if (lower.contains("light screen")) {
            // An end word wins over a start word in the same line.
            if (lower.contains("wore off") || lower.contains("faded")) {
                removeScreen(side, "Light Screen");
            } else if (lower.contains("used light screen") || lower.contains("raised a thin veil")
                || lower.contains("stronger against special") || lower.contains("set up")) {
                setScreen(side, "Light Screen", screenDuration);
                LOGGER.debug("[BattleMessageSubscriber] {} set Light Screen ({} turns, Light Clay={})", side, screenDuration, hasLightClay);
            }
        }
        // Reflect Type lines are excluded so they never touch the Reflect screen.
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

    /**
     * Overwrites any count already stored, so recasting restarts the screen's turns.
     */
    private static void setScreen(String side, String screen, int turns) {
        screens.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(screen, turns);
    }

    private static void removeScreen(String side, String screen) {
        Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {
            sideScreens.remove(screen);
        }
    }

    /**
     * The target side is worked out once from the whole line. It is reused for Stealth Rock,
     * Spikes removal and Sticky Web.
     */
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
                // A "used stealth rock" line gets determineTargetSide's result, which is flipped
                // from the user's side because the line contains "used ".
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
        // This flag is computed once so the Spikes block below can skip a "toxic spikes" or
        // "poison spikes" line. Without it, one Toxic Spikes message would also add a Spikes
        // layer.
        if (isToxicSpikes) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away") || lower.contains("absorbed")) {
                String removalSide = determineSide(extractPokemonName(text), text);
                removeHazard(removalSide, "Toxic Spikes");
                LOGGER.debug("[BattleMessageSubscriber] {} Toxic Spikes removed", removalSide);
            } else if (lower.contains("used toxic spikes") || lower.contains("used poison spikes")) {
                // Spikes and Toxic Spikes use the owner-name side test, whose default is the
                // opponent, and then flip it to the side the hazard lands on.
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
                // Any "opposing" or "foe" in the line clears the opponent's side; otherwise the
                // player's side is cleared.
                String clearSide = lower.contains("opposing") || lower.contains("foe") ? "opponent" : "player";
                clearAllHazards(clearSide);
                LOGGER.debug("[BattleMessageSubscriber] {} hazards cleared by Rapid Spin/Defog", clearSide);
            }
        }
    }

    /**
     * Replaces any count already stored for this hazard.
     */
    private static void setHazard(String side, String hazard, int layers) {
        hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(hazard, layers);
    }

    private static void addHazardLayer(String side, String hazard, int maxLayers) {
        Map<String, Integer> sideHazards = hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>());
        int current = sideHazards.getOrDefault(hazard, 0);
        // For example, 2 layers of Spikes plus one gives 3. A further layer gives min(4, 3) = 3.
        sideHazards.put(hazard, Math.min(current + 1, maxLayers));
    }

    private static void removeHazard(String side, String hazard) {
        Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.remove(hazard);
        }
    }

    /**
     * The side's map is emptied but kept, so later layers go into the same map.
     */
    private static void clearAllHazards(String side) {
        Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.clear();
        }
    }

    private static void parseStatChanges(String text) {
        // Accumulate stat change messages and process them as a batch
        long currentTime = System.currentTimeMillis();
        // Matching is case-insensitive, so "Special Attack" counts through "attack".
        boolean isStatMessage = text.toLowerCase().contains("attack") || text.toLowerCase().contains("defense") ||
                text.toLowerCase().contains("speed") || text.toLowerCase().contains("accuracy") ||
                text.toLowerCase().contains("evasion");

        // If we've waited too long since last stat message, process the buffer
        if (currentTime - lastStatChangeMessageTime > STAT_CHANGE_BUFFER_TIMEOUT_MS && statChangeBuffer.length() > 0) {
            // A stale buffer is applied on its own before this fragment joins, e.g. after a 150 ms
            // gap.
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
        // This array is parallel to stats by index. Longer names come first so "special attack" is
        // not read as plain "attack"; "evasion" and "evasiveness" both map to "Eva".
        String[] statAbbrev = {"SP.ATK", "SP.DEF", "ATK", "DEF", "SPD", "ACC", "Eva", "Eva"};

        // Only the first stat found is changed, so a line naming two stats updates one of them.
        for (int i = 0; i < stats.length; i++) {
            if (lower.contains(stats[i])) {
                // Extract stat change amount
                int change = 0;

                // Stronger wordings are checked before plain "rose" and "fell". For example, "rose
                // sharply" gives +2 rather than +1.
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
                        // A fragment without a name falls back to the last named Pokemon.
                        pokemonName = lastPokemonName;
                        LOGGER.debug("[BattleMessageSubscriber] Using cached Pokemon name: {}", pokemonName);
                    }

                    if (pokemonName != null) {
                        Map<String, Integer> stages = statStages.computeIfAbsent(pokemonName.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>());
                        int current = stages.getOrDefault(statAbbrev[i], 0);
                        // For example, current 4 with "rose sharply" gives min(6, 6) = 6, and
                        // current -6 with "fell" stays at -6.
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
                Map<String, Integer> stages = statStages.computeIfAbsent(pokemonName.toLowerCase(Locale.ROOT), k -> new ConcurrentHashMap<>());
                stages.put("Crit", 2);  // Focus Energy sets crit stage to 2
                LOGGER.debug("[BattleMessageSubscriber] Focus Energy: {} Crit = +2", pokemonName);
            }
        }
    }
    
    /**
     * Parse ability messages and show popups.
     */
    private static void parseAbility(String text) {
        // Don't parse stat change messages
        String lower = text.toLowerCase();
        // Stat-change lines are skipped, except that Intimidate still gets its popup.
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

        // The table is scanned in order and the first keyword found wins. A line naming two
        // abilities shows the one listed earlier, so the placement of entries matters.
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
        // "withdrew" is checked first, then the comma forms.
        String lower = text.toLowerCase();
        
        // Format: "[trainer] withdrew [pokemon]!"
        if (lower.contains("withdrew")) {
            int idx = lower.indexOf("withdrew");
            if (idx >= 0) {
                // The switching-out Pokemon is named after "withdrew"
                String afterWithdrew = text.substring(idx + "withdrew ".length()).trim();
                // After "withdrew ", the name ends at "!", otherwise at ",", otherwise it is the
                // first word.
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
            // The first comma in the line is used, so the name comes from the text before it.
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
        
        // Also try matching the possessive form (for cases like "Sylveon" vs "Sylveon's")
        statStages.entrySet().removeIf(entry -> {
            // Possessive forms are matched both ways. For example, clearing "Sylveon" also removes
            // a key "sylveon's", and clearing "Sylveon's" removes "sylveon".
            String key = entry.getKey();
            String keyLower = key.toLowerCase();
            return key.equalsIgnoreCase(pokemonName) ||
                   keyLower.equals(lowerName + "'s") ||
                   lowerName.equals(keyLower + "'s");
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
        // Only the exact capitalized "The opposing " at the very start is stripped.
        if (workingText.startsWith("The opposing ")) {
            workingText = workingText.substring("The opposing ".length());
        }
        
        // Pattern 1: "Pokemon's Ability" or "Pokemon's item" - Pokemon name is before first apostrophe
        // Check for apostrophe followed by s and space
        int firstApostrophe = workingText.indexOf("'s ");
        // No "'s " after the first character means no name, so callers fall back to
        // lastPokemonName or skip the line.
        if (firstApostrophe <= 0) return null;
        
        // First, check if this is "Owner's Pokemon's Ability" pattern
        int secondApostrophe = workingText.indexOf("'s ", firstApostrophe + 3);
        // With two possessives the name is between them, e.g. "Player's Liepard's Unburden" gives
        // "Liepard".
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
            // With one possessive, a capitalized first word after it is taken as the name unless
            // it is one of the words below. For example, "Pikachu's attack rose!" and "Pikachu's
            // Attack rose!" both give "Pikachu".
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
        LOGGER.debug("[BattleMessageSubscriber] Extracted Pokemon (first part): {}", beforeApostrophe);
        return beforeApostrophe;
    }
    
    /**
     * Reset state.
     */
    private static void reset() {
        // Clears the battle state between battles. localPlayerName is kept.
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
        // subscribed and lastBattle are cleared so the next battle object subscribes again.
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
        // Keys are stored as extracted, not lowercased. isLeechSeeded and clearVolatileStatus
        // compare them case-insensitively.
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
            // The pending name may still carry an owner prefix, so it is stripped and lowercased
            // before storing.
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
        // A name line, a middle line and a final "veil of water" line may arrive separately. The
        // pending name survives the middle line.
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
                // A line whose last possessive segment is a single word is held as a possible Aqua
                // Ring user. It stays pending until a "veil of water" line arrives or another
                // candidate replaces it.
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
                // The key is stored as extracted, not lowercased, so hasSubstitute compares
                // case-insensitively.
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
            // A line with "identified!" but without "was identified" finds no action phrase and
            // gives null here.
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
        // The end is checked first and returns, so an end line is not also read as a start.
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
            // The pending name was stored already owner-stripped.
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
        
        // The text before "can't" is the name once the owner is stripped. For example, "Foe's
        // Pikachu can't use items anymore!" gives "Pikachu" and 5 turns.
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
        // The apostrophe form is tried first, then " de ", " von " and " di ". For example,
        // "Owner's Pikachu" and "Pikachu de Owner" both give "Pikachu".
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
            // Any later line containing "healing" completes a pending Heal Block.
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
        // The text before "was prevented" is the name. With "healing" on the same line, 5 turns
        // are set at once; otherwise the line waits for "healing".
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
            // Any line with "your" counts as the player's; anything else with "cloaked" counts as
            // the opponent's.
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
        // Misty Terrain lines also contain "mist" and are kept out of every Mist test below.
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
            // "critical hits" or "team from" completes a pending Lucky Chant.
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
                // Tailwind always starts at 4 turns here, the same as the translation-key path.
                tailwind.put(side, 4);
                LOGGER.debug("[BattleMessageSubscriber] {} Tailwind activated!", side);
            }
        }
    }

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
            // A pending Tera is completed by the first later line that yields a type.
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
                // A further "terastalliz" line without a type keeps waiting rather than replacing
                // the pending name.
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
        if (lower.contains("'s ") && lower.trim().endsWith(" has") && !lower.contains("used")) {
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
        // The first type in this list found wins. "the <type>" also matches, so "the ice" counts
        // as Ice.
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
            // Only a line that is exactly "type!" completes the three-line form.
            soaked.put(pendingSoakPokemon.toLowerCase(), true);
            LOGGER.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)! (3-line)", pendingSoakPokemon);
            pendingSoakPokemon = null;
            return;
        }
        // Handle 3-line: "Omastar transformed into the water"
        if (lower.contains("transformed into the water") && !lower.contains("type")) {
            // The text before "transformed into" gives the name. If it is empty, the target from
            // an earlier name line is used.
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
            // A possessive line that is not a transform, move or fainting line remembers a
            // possible Soak target.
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
            // For example, "The opposing Omastar" gives "Omastar", and "Foe's Omastar" also gives
            // "Omastar".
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
            // Any later "??? type!" line completes a pending Burn Up, whichever Pokemon it names.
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
                    // A trailing "'s" without a space is dropped, e.g. "Pyroar's" becomes
                    // "Pyroar".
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
            // Only a name containing "meloetta" is tracked.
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
            // Either key fragment alone triggers the revert, so the key is still caught when split
            // across two lines. Every Pirouette entry is removed, not just one name.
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
            // A name pending from Relic Song or a split line takes priority over the name in this
            // line.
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
        // An exact match is tried first. The generic "meloetta" key covers form changes seen
        // without a name.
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
                // A type saved from the previous line is applied as soon as a "type!" line
                // arrives.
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
                // A line ending in a type name stores that type and waits for a "type!" line.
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
            // A line ending in "transformed into" holds the name. The type follows on later lines.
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
                // The type name at the end of the line is held until a "type!" line completes it.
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
                // With no type found, the name is held for a continuation line.
                pendingTransformTypePokemon = pokemonName;
                LOGGER.debug("[BattleMessageSubscriber] Pending type transform for: {}", pokemonName);
            }
        }

        // Track which Pokemon is about to transform from a line like "The opposing Gyarados's"
        // Detect Pokemon names in lines that are just the name (no "used", "transformed" or "type")
        if (lower.contains("'s ") && !lower.contains(" used ") && !lower.contains("transformed") && !lower.contains("type")) {
            // A single-word possessive line that is not a move, transform or type line is held as
            // the likely subject of a following type change.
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
        // Soak and Burn Up are cleared because the new single type replaces both.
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
        // A miss is logged with the known keys only when some types are stored.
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
            // While a type is pending, any next line is taken as the Pokemon's name once "!" and
            // any owner are removed.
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
                    // The text before the phrase must equal a type name exactly. Lines with any
                    // other prefix are ignored.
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
                    // The target is stored only briefly. It is cleared together with the pending
                    // user once the pair is recorded.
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
                    // A trailing "'s" is removed so "Charizard's" becomes "Charizard".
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
            // Only an entry carrying the "REFLECT:" marker yields a name.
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
                    // Stamped with lastTurnNumber, so the flag lasts until the next turn message
                    // raises it.
                    roosted.put(pokemonName.toLowerCase(), lastTurnNumber);
                    LOGGER.debug("[BattleMessageSubscriber] {} used Roost (loses Flying type for turn {})", pokemonName, lastTurnNumber);
                }
            }
        }
    }
    
    public static boolean isRoosted(String pokemonName) {
        if (pokemonName == null) return false;
        Integer roostTurn = roosted.get(pokemonName.toLowerCase());
        // The next turn message ends the effect without removing the entry.
        return roostTurn != null && roostTurn == lastTurnNumber;
    }
    
    private static void parseMegaEvolution(String text) {
        LOGGER.debug("[BattleMessageSubscriber] parseMegaEvolution called with: '{}'", text);
    // Scan multi-line messages line-by-line. Some servers send the Pokémon name on the
    // first line and the actual "Mega Evolved!" confirmation on the next line.
    String[] lines = text.split("\\r?\\n");
    for (String line : lines) {
        String lineLower = line.toLowerCase();
        LOGGER.debug("[BattleMessageSubscriber] parseMegaEvolution processing line: '{}'", line);

        // If this line is a client-localized flavor like 'transformed into its X form', prefer it immediately
        if (lineLower.contains("transformed into its") && lineLower.contains("form")) {
            // A name pending from an earlier line takes priority over one found in this line.
            String pokemonName = pendingMegaPokemonName;
            if (pokemonName == null || pokemonName.isEmpty()) {
                pokemonName = extractPokemonName(line);
            }
            if (pokemonName != null && !pokemonName.isEmpty()) {
                String pokemonLower = pokemonName.toLowerCase();
                // Determine mega form hint from line, but do NOT create banner; rely on Mega icon
                String megaForm = null;
                if (lineLower.contains("its x form")) megaForm = "x";
                else if (lineLower.contains("its y form")) megaForm = "y";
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
        if (!lineLower.contains("has mega evolved") && !lineLower.contains("megaevolved") && !lineLower.contains("mega evolved")) {
            // Attempt to extract Pokémon name from this line (works for 'The X has the effect:' and 'X has the effect:')
            String pokemonName = extractPokemonName(line);
            // Any line yielding a name becomes the pending Mega candidate, so the newest such line
            // wins.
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
        // The confirmation line's own name wins, and the pending name is the fallback.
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
    
    /**
     * Uses substring checks, so any name containing "charizard" matches. Species not listed give
     * null.
     */
    private static List<String> getMegaFormTypes(String pokemonName, String megaForm) {
        // Return the type(s) for different Mega forms
        String lower = pokemonName.toLowerCase();
        
        // X/Y formed Megas (must check more specific patterns first)
        if (lower.contains("charizard") && "x".equals(megaForm)) {
            // The X and Y forms are checked before the bare-name case below, which returns null
            // for Charizard without a form.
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
        // Returns null when the Pokemon is not Mega Evolved, and may return an empty list when it
        // is.
        return megaEvolved.get(pokemonName.toLowerCase());
    }
    
    public static boolean isMegaEvolved(String pokemonName) {
        if (pokemonName == null) return false;
        String queryKey = pokemonName.toLowerCase();
        // Misses are logged with the known keys to show any mismatch between name and id.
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
        // The action must appear after the first character. An action at index 0 gives null.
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
    
    /**
     * Check if a Pokemon on the player's team has a weather rock (Heat Rock, Damp Rock, Icy Rock, Smooth Rock).
     * Weather rocks extend weather effects to 8 turns.
     * Uses reflection.
     */
    private static void checkPlayerWeatherRock(Object battle) {
        // The player's side is the one holding the actor of the first unanswered request, compared
        // by identity. With no request, or on any failure, side 1 is assumed.
        try {
            Method getSide1 = battle.getClass().getMethod("getSide1");
            Method getSide2 = battle.getClass().getMethod("getSide2");

            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);

            // Determine which side is the player's
            Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequest.invoke(battle);

            Object playerSide = side1; // default
            // With no pending request the side cannot be told apart, and side 1 is used.
            if (request != null) {
                try {
                    Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemon.invoke(request);
                    if (activePokemon != null) {
                        Method getActor = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActor.invoke(activePokemon);
                        
                        Method getActors = side1.getClass().getMethod("getActors");
                        Object actors1 = getActors.invoke(side1);
                        
                        if (actors1 instanceof Iterable<?> side1Actors) {
                            boolean found = false;
                            for (Object actor : side1Actors) {
                                // Identity comparison, since the same actor object appears in the
                                // request and on the side.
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

            if (actors instanceof Iterable<?> actorList) {
                for (Object actor : actorList) {
                    try {
                        Method getPokemon = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemon.invoke(actor);

                        if (pokemonList instanceof Iterable<?> party) {
                            for (Object pokemon : party) {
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
        // Only a missing method or field moves on to the next name. Any other exception ends the
        // whole check with false.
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
                    // getDeclaredField sees only fields of the object's own class, not inherited
                    // ones.
                    Field field = pokemon.getClass().getDeclaredField(fieldName);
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
        // toString is checked for both the underscore and the joined spellings. The id methods
        // below are checked only for the underscore spellings.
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
                        // A method returning null is skipped and the next name is tried.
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
    
    /**
     * Check if a Pokemon on the player's team has Light Clay (extends screens to 8 turns).
     */
    private static void checkPlayerLightClay(Object battle) {
        // Uses the same side detection as the weather rock check, with side 1 assumed on failure.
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
                        
                        if (actors1 instanceof Iterable<?> side1Actors) {
                            boolean found = false;
                            for (Object actor : side1Actors) {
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

            if (actors instanceof Iterable<?> actorList) {
                for (Object actor : actorList) {
                    try {
                        Method getPokemon = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemon.invoke(actor);

                        if (pokemonList instanceof Iterable<?> party) {
                            for (Object pokemon : party) {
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
        // Uses the same lookup order as the weather rock check. Any exception other than a missing
        // member ends it with false.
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
                    Field field = pokemon.getClass().getDeclaredField(fieldName);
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
        // The underscore and joined spellings are both accepted, from toString and from the id
        // methods.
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

    /**
     * Extract opponent Pokemon from battle sides when battle starts
     */
    private static void extractOpponentPokemonFromBattle(Object battle) {
        // Only active Pokemon are registered. Benched Pokemon are added later through switch-in
        // messages.
        try {
            // Get battle sides
            Method getSide1 = battle.getClass().getMethod("getSide1");
            Method getSide2 = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);

            Object playerSide = side1;
            Object opponentSide = side2;

            // Try to determine which is player vs opponent using request
            Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequest.invoke(battle);
            if (request != null) {
                try {
                    Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemon.invoke(request);
                    if (activePokemon != null) {
                        Method getActor = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActor.invoke(activePokemon);

                        Method getActors = side1.getClass().getMethod("getActors");
                        Object actors1 = getActors.invoke(side1);
                        if (actors1 instanceof Iterable<?> side1Actors) {
                            boolean foundOnSide1 = false;
                            for (Object actor : side1Actors) {
                                if (actor == requestActor) {
                                    foundOnSide1 = true;
                                    break;
                                }
                            }
                            if (foundOnSide1) {
                                playerSide = side1;
                                opponentSide = side2;
                            } else {
                                playerSide = side2;
                                opponentSide = side1;
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // Extract opponent Pokemon from opponent side
            // Use the actors' active Pokemon
            Method getActors = opponentSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(opponentSide);
            if (actors instanceof Iterable<?> actorList) {
                for (Object actor : actorList) {
                    try {
                        Method getActivePokemon = actor.getClass().getMethod("getActivePokemon");
                        Object activePokemonList = getActivePokemon.invoke(actor);
                        if (activePokemonList instanceof Iterable<?> activeList) {
                            for (Object activePokemon : activeList) {
                                Method getBattlePokemon = activePokemon.getClass().getMethod("getBattlePokemon");
                                Object battlePokemon = getBattlePokemon.invoke(activePokemon);
                                if (battlePokemon != null) {
                                    Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                                    Object species = getSpecies.invoke(battlePokemon);
                                    Method getName = species.getClass().getMethod("getName");
                                    String pokemonName = (String) getName.invoke(species);
                                    // Added to opponentPokemon without checking
                                    // localPlayerPokemon.
                                    if (pokemonName != null && !pokemonName.isEmpty()) {
                                        opponentPokemon.add(pokemonName.toLowerCase());
                                        BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                                        LOGGER.debug("[BattleMessageSubscriber] Registered opponent Pokemon at battle start: {}", pokemonName);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon: {}", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon from battle: {}", e.getMessage());
        }
    }

    public static String getCurrentWeather() { return currentWeather; }
    public static String getCurrentTerrain() { return currentTerrain; }
    public static int getWeatherTurns() { return weatherTurns; }
    public static int getTerrainTurns() { return terrainTurns; }
    public static int getTrickRoomTurns() { return trickRoomTurns; }
    public static int getWonderRoomTurns() { return wonderRoomTurns; }
    public static int getMagicRoomTurns() { return magicRoomTurns; }
    public static int getEmbargoTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        int turns = embargo.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            LOGGER.debug("[BattleMessageSubscriber] getEmbargoTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }
    public static int getHealBlockTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        int turns = healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            LOGGER.debug("[BattleMessageSubscriber] getHealBlockTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }

    public static Map<String, Integer> getStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null) return Collections.emptyMap();
        // Returns the live inner map, so callers see later updates. An unknown name gets an
        // immutable empty map.
        return statStages.getOrDefault(pokemonName.toLowerCase(Locale.ROOT), Collections.emptyMap());
    }

    public static Map<String, Map<String, Integer>> getAllStatStages() {
        // Returns the live map itself, not a copy.
        return statStages;
    }

    public static Map<String, Integer> getScreensForSide(String side) {
        // An unknown side gets an immutable empty map.
        return screens.getOrDefault(side, Collections.emptyMap());
    }

    public static Map<String, Integer> getHazardsForSide(String side) {
        return hazards.getOrDefault(side, Collections.emptyMap());
    }

    public static int getTailwindTurns(String side) {
        return tailwind.getOrDefault(side, 0);
    }

    /**
     * Get Tera type for a Pokemon
     */
    public static String getTeraType(String pokemonName) {
        if (pokemonName == null) return null;

        String lower = pokemonName.toLowerCase();

        // Check exact match first
        String teraType = terastallized.get(lower);
        if (teraType != null) {
            LOGGER.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (direct match)", teraType, pokemonName);
            return teraType;
        }

        // Then check partial matches (in case one is a substring of the other)
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            // Matches substrings either way: a query "pikachu" finds a key "pikachu-alola" and the
            // reverse. The first entry found wins, in no fixed order.
            if (entry.getKey().contains(lower) || lower.contains(entry.getKey())) {
                LOGGER.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (partial match: {})",
                    entry.getValue(), pokemonName, entry.getKey());
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Check if a Pokemon is Terastallized
     */
    public static boolean isTerastallized(String pokemonName) {
        return getTeraType(pokemonName) != null;
    }

    public static boolean isIngrained(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        for (Map.Entry<String, Boolean> entry : ingrained.entrySet()) {
            // Scans all entries because keys may be stored in any case.
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAquaRing(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        for (Map.Entry<String, Boolean> entry : aquaRing.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasEmbargo(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        // Embargo entries are removed when they reach 0, so the count test here is a second guard.
        return embargo.containsKey(lower) && embargo.get(lower) > 0;
    }

    public static boolean hasHealBlock(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        return healBlock.containsKey(lower) && healBlock.get(lower) > 0;
    }

    public static boolean isLeechSeeded(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        boolean found = false;
        for (Map.Entry<String, Boolean> entry : leechSeeded.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                found = true;
                break;
            }
        }
        if (!leechSeeded.isEmpty()) {
            LOGGER.debug("[isLeechSeeded] Checking '{}' (lower: '{}'), leechSeeded map: {}, found: {}",
                pokemonName, lower, leechSeeded.keySet(), found);
        }
        return found;
    }

    public static boolean hasSubstitute(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        for (Map.Entry<String, Boolean> entry : hasSubstitute.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isConfused(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        for (Map.Entry<String, Boolean> entry : confused.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isIdentified(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();
        for (Map.Entry<String, Boolean> entry : identified.entrySet()) {
            if (entry.getKey().toLowerCase().equals(lower) && entry.getValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a Pokemon belongs to the local player
     */
    public static boolean isLocalPlayerPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return localPlayerPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Check if a Pokemon belongs to the opponent
     */
    public static boolean isOpponentPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return opponentPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Get list of all tracked opponent Pokemon names during battle
     */
    public static List<String> getTrackedOpponentPokemon() {
        // Returns a copy, so callers can keep it while the set changes.
        return new ArrayList<>(opponentPokemon);
    }

    /**
     * Clear volatile statuses when a Pokemon switches out
     */
    public static void clearVolatileStatus(String pokemonName) {
        if (pokemonName == null) return;
        // Embargo, Heal Block, type changes other than Soak and Burn Up, and Tera are left as they
        // are.
        String lower = pokemonName.toLowerCase();
        // Remove keys that match case-insensitively
        leechSeeded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        ingrained.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        aquaRing.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        hasSubstitute.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        confused.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        identified.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        soaked.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        burnedUp.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        magnetRise.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        telekinesis.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        smackDownGrounded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lower));
        LOGGER.debug("[BattleMessageSubscriber] Cleared volatile status for {}", pokemonName);
    }

    /**
     * Parse move usage: "Pokemon used Move!"
     */
    private static void parseMoveUsed(String text) {
        String lower = text.toLowerCase();
        // Look for pattern: "X used Y!" or "Owner's X used Y!"
        if (!lower.contains(" used ")) {
            return;
        }

        // Extract: "Pokemon used move!"
        int usedIdx = lower.indexOf(" used ");
        // A line with " used " at index 0 has no user name and is skipped.
        if (usedIdx <= 0) return;

        String pokemonName = text.substring(0, usedIdx).trim();
        // " used " is 6 characters, so the move name starts right after it and ends at the first
        // "!".
        String afterUsed = text.substring(usedIdx + 6);

        // Extract move name (stop at !)
        int endIdx = afterUsed.indexOf('!');
        if (endIdx <= 0) return;

        String moveName = afterUsed.substring(0, endIdx).trim();

        // Determine if this is the opponent's Pokemon
        // Extract just the Pokemon name (after any 's)
        String displayPokemonName = pokemonName;
        if (displayPokemonName.contains("'s ")) {
            displayPokemonName = displayPokemonName.substring(displayPokemonName.lastIndexOf("'s ") + 3);
        }

        String lowerPokemonName = displayPokemonName.toLowerCase();
        boolean isOpponent = false;

        // Only check explicit indicators for "the opposing" and "the foe's" - these are unmistakable
        if (pokemonName.toLowerCase().startsWith("the opposing ") || pokemonName.toLowerCase().startsWith("the foe's ")) {
            // Explicit opposing wording is trusted over the tracked ownership sets.
            isOpponent = true;
            // Strip "opposing" or "foe's" from the beginning
            if (displayPokemonName.toLowerCase().startsWith("opposing ")) {
                displayPokemonName = displayPokemonName.substring(9); // Remove "opposing "
            }
            if (displayPokemonName.toLowerCase().startsWith("foe's ")) {
                displayPokemonName = displayPokemonName.substring(6); // Remove "foe's "
            }
        } else {
            // For everything else, check if Pokemon is in opponent's tracked list
            if (opponentPokemon.contains(lowerPokemonName)) {
                isOpponent = true;
            } else if (localPlayerPokemon.contains(lowerPokemonName)) {
                isOpponent = false;
            } else {
                // Fallback to player name check for " used " format with trainer possessive
                if (pokemonName.contains("'s ")) {
                    String owner = pokemonName.substring(0, pokemonName.indexOf("'s ")).trim();
                    String cleanOwner = owner.replaceAll("^_", "").replaceAll("_$", "");
                    // With no local name known, any named owner counts as the opponent.
                    String cleanLocal = localPlayerName != null ? localPlayerName.replaceAll("^_", "").replaceAll("_$", "") : "";
                    // If owner is not the local player, it's the opponent
                    isOpponent = !cleanOwner.equalsIgnoreCase(cleanLocal);
                }
            }
        }

        // Decrement PP for the move (only for local player's Pokemon)
        if (!isOpponent) {
            // Only the player's side loses PP, because the opponent's moves are not tracked.
            decrementMovePPWithFallback(displayPokemonName, moveName);
        }
    }

    /**
     * Decrement PP for a move with fallback to global tracking
     * Tries pokemonName first, falls back to searching all Pokemon
     */
    private static void decrementMovePPWithFallback(String pokemonName, String moveName) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        // Try pokemon-specific first
        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP != null && movePP.containsKey(lowerMove)) {
            int[] pp = movePP.get(lowerMove);
            if (pp[0] > 0) {
                // PP stops at 0. The array is shared with callers of getMovePP.
                pp[0]--;
                LOGGER.debug("[BattleMessageSubscriber] {} used {} - PP now {}/{}",
                    pokemonName, moveName, pp[0], pp[1]);
            }
            return;
        }

        // Fallback: search all Pokemon for this move
        for (Map.Entry<String, Map<String, int[]>> entry : pokemonMovePP.entrySet()) {
            // The fallback decrements the first Pokemon found with this move. If several have it,
            // which one is not fixed by the map.
            Map<String, int[]> moves = entry.getValue();
            if (moves.containsKey(lowerMove)) {
                int[] pp = moves.get(lowerMove);
                if (pp[0] > 0) {
                    pp[0]--;
                    LOGGER.debug("[BattleMessageSubscriber] {} used {} (fallback via {}) - PP now {}/{}",
                        pokemonName, moveName, entry.getKey(), pp[0], pp[1]);
                }
                return;
            }
        }

        LOGGER.debug("[BattleMessageSubscriber] No PP tracked for move {} (Pokemon: {})", moveName, pokemonName);
    }

    /**
     * Decrement PP for a move
     */
    private static void decrementMovePP(String pokemonName, String moveName) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) {
            LOGGER.debug("[BattleMessageSubscriber] No PP tracked for {} yet, cannot decrement {}", pokemonName, moveName);
            return;
        }

        int[] pp = movePP.get(lowerMove);
        if (pp == null) {
            LOGGER.debug("[BattleMessageSubscriber] Move {} not tracked for {}", moveName, pokemonName);
            return;
        }

        if (pp[0] > 0) {
            pp[0]--;
            LOGGER.debug("[BattleMessageSubscriber] {} used {} - PP now {}/{}",
                pokemonName, moveName, pp[0], pp[1]);
        }
    }

    /**
     * Initialize PP data for a Pokemon's move (kept if already present)
     */
    public static void initializeMovePP(String pokemonName, String moveName, int currentPP, int maxPP) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.computeIfAbsent(lowerPokemon, k -> new ConcurrentHashMap<>());

        // An existing entry is kept, so values from a later call are ignored until reset().
        if (!movePP.containsKey(lowerMove)) {
            movePP.put(lowerMove, new int[] { currentPP, maxPP });
            LOGGER.debug("[BattleMessageSubscriber] Initialized PP for {}'s {}: {}/{}",
                pokemonName, moveName, currentPP, maxPP);
        }
    }

    /**
     * Get current PP for a move
     */
    public static int[] getMovePP(String pokemonName, String moveName) {
        if (pokemonName == null || moveName == null) return null;

        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) return null;

        return movePP.get(lowerMove);
    }

    /**
     * Check if we have any PP data for a Pokemon
     */
    public static boolean hasPPDataFor(String pokemonName) {
        if (pokemonName == null) return false;
        return pokemonMovePP.containsKey(pokemonName.toLowerCase());
    }

    /**
     * Get PP for any Pokemon using the move (fallback when specific Pokemon not tracked)
     * Searches ALL tracked Pokemon for the move and returns the first match
     */
    public static int[] getMovePPForAnyPokemon(String moveName) {
        if (moveName == null) return null;

        String lowerMove = moveName.toLowerCase();

        // Returns the first map's entry found for the move. With several Pokemon knowing it, which
        // one is not fixed.
        for (Map<String, int[]> moveMap : pokemonMovePP.values()) {
            if (moveMap.containsKey(lowerMove)) {
                return moveMap.get(lowerMove);
            }
        }

        return null;
    }

    /**
     * Capture and store held item for a Pokemon (called when needed)
     */
    public static void captureHeldItemIfNeeded(String pokemonName) {
        if (pokemonName == null) return;

        String lowerName = pokemonName.toLowerCase();
        // Skip if already captured
        if (heldItems.containsKey(lowerName)) return;

        try {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null) return;

            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object cobblemonInstance = instanceField.get(null);
            if (cobblemonInstance == null) return;

            Method getStorage = cobblemonInstance.getClass().getMethod("getStorage");
            Object storageInstance = getStorage.invoke(cobblemonInstance);
            if (storageInstance == null) return;

            Method getPartyMethod = null;
            Class<?> secondParamClass = null;
            // getParty is found by name and shape: two parameters with UUID first. The second
            // parameter's type decides what is passed.
            for (Method m : storageInstance.getClass().getMethods()) {
                if (m.getName().equals("getParty") && m.getParameterCount() == 2) {
                    Class<?>[] params = m.getParameterTypes();
                    if (params[0] == UUID.class) {
                        getPartyMethod = m;
                        secondParamClass = params[1];
                        break;
                    }
                }
            }

            if (getPartyMethod == null || secondParamClass == null) return;

            Object secondParam = null;
            // The second argument is supplied only when its type's name contains class_5455 or
            // RegistryAccess. For any other type the lookup gives up.
            if (secondParamClass.getName().contains("class_5455") ||
                secondParamClass.getName().contains("RegistryAccess")) {
                secondParam = mc.field_1687.method_30349();
            }
            if (secondParam == null) return;

            Object party = getPartyMethod.invoke(storageInstance, mc.field_1724.method_5667(), secondParam);
            if (party == null) return;

            // The party is cast to Iterable. A party of another type ends in the catch.
            for (Object partyPokemon : (Iterable<?>) party) {
                if (partyPokemon instanceof Pokemon pkm) {
                    String speciesName = pkm.getSpecies().getName().toLowerCase();
                    // Matched by species name, so the first party member of that species is used.
                    if (speciesName.equals(lowerName)) {
                        class_1799 heldItem = pkm.heldItem();
                        if (heldItem != null && !heldItem.method_7960()) {
                            String itemId = heldItem.method_7909().toString();
                            heldItems.put(lowerName, itemId);
                            LOGGER.debug("[BattleMessageSubscriber] Captured held item for {}: {}", pokemonName, itemId);
                        } else {
                            heldItems.put(lowerName, ""); // Mark as checked but no item
                        }
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A failure stores nothing, so the next call tries again.
            LOGGER.debug("[BattleMessageSubscriber] Could not capture held item for {}: {}", pokemonName, e.getMessage());
        }
    }

    /**
     * Get held item for a Pokemon (public accessor)
     */
    public static String getHeldItem(String pokemonName) {
        if (pokemonName == null) return null;
        // Each call tries to capture first. After a Pokemon is found, with or without an item, the
        // stored result is reused.
        captureHeldItemIfNeeded(pokemonName);
        String item = heldItems.get(pokemonName.toLowerCase());
        return (item != null && !item.isEmpty()) ? item : null;
    }
}
