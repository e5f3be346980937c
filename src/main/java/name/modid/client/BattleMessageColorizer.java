package name.modid.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import name.modid.CobblemonBattleExtras;

import net.minecraft.class_2561;
import net.minecraft.class_5250;

/**
 * Colours battle log lines using the names registered from battle messages.
 */
public class BattleMessageColorizer {

    // Colours of the 18 elemental types
    private static final Map<String, Integer> TYPE_COLORS = Map.ofEntries(
            Map.entry("normal", 0xA8A878),
            Map.entry("fire", 0xF08030),
            Map.entry("water", 0x6890F0),
            Map.entry("electric", 0xF8D030),
            Map.entry("grass", 0x78C850),
            Map.entry("ice", 0x98D8D8),
            Map.entry("fighting", 0xC03028),
            Map.entry("poison", 0xA040A0),
            Map.entry("ground", 0xE0C068),
            Map.entry("flying", 0xA890F0),
            Map.entry("psychic", 0xF85888),
            Map.entry("bug", 0xA8B820),
            Map.entry("rock", 0xB8A038),
            Map.entry("ghost", 0x705898),
            Map.entry("dragon", 0x7038F8),
            Map.entry("dark", 0x705848),
            Map.entry("steel", 0xB8B8D0),
            Map.entry("fairy", 0xEE99AC));

    // Words that name a weather in the log, by weather id (other ids are looked for as they are)
    private static final Map<String, List<String>> WEATHER_WORDS = Map.of(
            "rain", List.of("rain"),
            "sun", List.of("sunlight", "sun"),
            "sandstorm", List.of("sandstorm"),
            "hail", List.of("hail"),
            "snow", List.of("snow"));

    private static final int OPPONENT_COLOR = 0xFF5555; // Red
    private static final int ABILITY_COLOR = 0xFFAA00; // Gold
    private static final int EFFECT_COLOR = 0xFF55FF; // Light purple
    private static final int WEATHER_COLOR = 0x55FFFF; // Aqua

    // Registered names, lower case
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> moveTypes = new ConcurrentHashMap<>(); // move name -> type name
    private static final Map<String, String> abilities = new ConcurrentHashMap<>(); // ability name -> ability id
    private static final Map<String, String> effects = new ConcurrentHashMap<>(); // phrase -> effect id
    private static final Set<String> weathers = ConcurrentHashMap.newKeySet(); // weather ids

    // How many times the player has switched Pokemon (kept for turn tracking; not used for colouring)
    private static final AtomicInteger playerSwitchActions = new AtomicInteger();

    /** Marks a Pokemon name as the opponent's. */
    public static void registerOpponentPokemon(String name) {
        // Keys are trimmed and lower-cased; matching ignores case anyway.
        if (name == null || name.isBlank()) return;
        opponentPokemon.add(name.trim().toLowerCase(Locale.ROOT));
    }

    /** Forgets the opponent's Pokemon names. */
    public static void clearOpponentPokemon() {
        opponentPokemon.clear();
        CobblemonBattleExtras.LOGGER.debug("Cleared opponent Pokemon names for colouring");
    }

    /** Remembers a localized move name and its elemental type name (e.g. "Thunderbolt", "electric"). */
    public static void registerMoveMetadata(String moveName, String typeName) {
        // A null type is refused because ConcurrentHashMap takes no null values. A type missing
        // from TYPE_COLORS is stored but never coloured.
        if (moveName == null || moveName.isBlank() || typeName == null) return;
        moveTypes.put(moveName.trim().toLowerCase(Locale.ROOT), typeName.trim().toLowerCase(Locale.ROOT));
    }

    /** Remembers a localized ability name and its id. */
    public static void registerAbilityMetadata(String abilityName, String abilityId) {
        if (abilityName == null || abilityName.isBlank()) return;
        // A null id is stored as "" since ConcurrentHashMap takes no null values.
        abilities.put(abilityName.trim().toLowerCase(Locale.ROOT), abilityId == null ? "" : abilityId);
    }

    /** Remembers a weather that has started (e.g. "rain"). */
    public static void registerWeatherMetadata(String weatherId) {
        if (weatherId == null || weatherId.isBlank()) return;
        weathers.add(weatherId.trim().toLowerCase(Locale.ROOT));
    }

    /** Remembers a phrase of an effect (e.g. "Mega Evolved!"). */
    public static void registerEffectMetadata(String phrase, String effectId) {
        if (phrase == null || phrase.isBlank()) return;
        // Same null rule as abilities.
        effects.put(phrase.trim().toLowerCase(Locale.ROOT), effectId == null ? "" : effectId);
    }

    /** Notes that the player switched Pokemon. */
    public static void registerPlayerSwitchAction() {
        playerSwitchActions.incrementAndGet();
    }

    /**
     * Returns the line as a component with the registered names in their colours.
     */
    public static class_2561 colorize(String line) {
        class_5250 result = class_2561.method_43470("");
        // Null and empty lines both give an empty component.
        if (line == null || line.isEmpty()) {
            return result;
        }

        // Rebuilt on every call, so names registered since the last line apply at once.
        List<Phrase> phrases = registeredPhrases();
        StringBuilder plain = new StringBuilder();
        int i = 0;
        while (i < line.length()) {
            Phrase match = null;
            // The first hit wins. The list is longest first, so "Thunder Punch" beats "Thunder" at
            // the same index. List.sort is stable, so ties keep the order opponents, moves,
            // abilities, effects, weathers.
            for (Phrase phrase : phrases) {
                if (matchesAt(line, i, phrase.text)) {
                    match = phrase;
                    break;
                }
            }

            // Characters that match nothing are gathered into one literal run.
            if (match == null) {
                plain.append(line.charAt(i));
                i++;
                continue;
            }

            if (plain.length() > 0) {
                result.method_27693(plain.toString());
                plain.setLength(0);
            }
            int end = i + match.text.length();
            // The coloured text is cut from the line, so it keeps the line's case, not the
            // lower-cased key.
            result.method_10852(class_2561.method_43470(line.substring(i, end)).method_54663(match.color));
            i = end;
        }

        if (plain.length() > 0) {
            result.method_27693(plain.toString());
        }
        return result;
    }

    /**
     * All registered phrases with their colours, longest first.
     */
    private static List<Phrase> registeredPhrases() {
        List<Phrase> phrases = new ArrayList<>();
        for (String name : opponentPokemon) {
            phrases.add(new Phrase(name, OPPONENT_COLOR));
        }
        for (Map.Entry<String, String> move : moveTypes.entrySet()) {
            Integer color = TYPE_COLORS.get(move.getValue());
            if (color != null) {
                phrases.add(new Phrase(move.getKey(), color));
            }
        }
        for (String ability : abilities.keySet()) {
            phrases.add(new Phrase(ability, ABILITY_COLOR));
        }
        for (String effect : effects.keySet()) {
            phrases.add(new Phrase(effect, EFFECT_COLOR));
        }
        for (String weather : weathers) {
            // An id with no entry is looked for as itself. "sun" adds both "sunlight" and "sun",
            // and the longer one wins where both fit.
            for (String word : WEATHER_WORDS.getOrDefault(weather, List.of(weather))) {
                phrases.add(new Phrase(word, WEATHER_COLOR));
            }
        }
        phrases.sort(Comparator.comparingInt((Phrase p) -> p.text.length()).reversed());
        return phrases;
    }

    /**
     * Whether the phrase is at this index of the line, ignoring case, as whole words.
     */
    private static boolean matchesAt(String line, int index, String phrase) {
        // Registration refuses blank names, so a phrase is never empty and charAt(0) below can't
        // fail.
        if (!line.regionMatches(true, index, phrase, 0, phrase.length())) {
            return false;
        }
        int end = index + phrase.length();
        // Word edges are checked only where the phrase ends in a letter or digit. "rain" won't
        // match inside "Drain", but text after "Mega Evolved!" is not checked.
        boolean startsWord = Character.isLetterOrDigit(phrase.charAt(0));
        boolean endsWord = Character.isLetterOrDigit(phrase.charAt(phrase.length() - 1));
        if (startsWord && index > 0 && Character.isLetterOrDigit(line.charAt(index - 1))) {
            return false;
        }
        if (endsWord && end < line.length() && Character.isLetterOrDigit(line.charAt(end))) {
            return false;
        }
        return true;
    }

    private record Phrase(String text, int color) {
    }
}
