/*
 * Keeps the feature toggles and nameplate settings as public fields of one lazily created
 * instance, stored as JSON through Gson. The first call to get() triggers load(), which reads the
 * file or falls back to defaults, and writes a default file when none exists. The static accessors
 * all go through get(), and a few clamp or rescale the stored value before returning it. Field
 * changes, including cycleNameplateStyle, reach disk only when save() is called.
 */
package name.modid.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import name.modid.CobblemonBattleExtras;
import name.modid.platform.Services;

/**
 * Configuration system for Cobblemon Battle Extras.
 */
public class BattleExtrasConfig {

    /**
     * Pretty printing writes one field per line, so the file can be edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String CONFIG_FILE = "cobblemon-battle-extras.json";

    // Singleton instance
    private static BattleExtrasConfig INSTANCE;

    // Feature toggles
    public boolean enableTypeIcons = true;
    public boolean enableStatStages = true;
    public boolean enableAbilityPopups = true;
    public boolean enableWeatherTerrain = true;
    public boolean enableEntryHazards = true;
    public boolean enableControllerNavigation = true;
    public boolean enablePCNavigation = true;
    public boolean enableAutoExpandLog = true;
    public boolean enableBattleNameplates = true;

    // Battle nameplate customization
    public int nameplateStyle = 0; // 0=Default, 1=Alternative, 2=Simplified
    /**
     * Stored in 0 to 1; the getter clamps anything outside that range.
     */
    public float battleNameplateOpacity = 1.0f;
    /**
     * The getter clamps this to 0 to 1 and then doubles it, so the default 0.5 yields a multiplier
     * of 1.0.
     */
    public float battleNameplateBrightness = 0.5f;
    public boolean enableScreensDisplay = true;
    public boolean enableVolatileStatusIcons = true;
    public boolean enableMoveTooltips = true;
    public boolean enableSwitchTooltips = true;

    public boolean enableInstantNPCForfeit = false; // Off by default
    public boolean enableBattleLogChatMessages = true;
    public boolean enableInstantWildRun = true;
    public boolean enableTurnCounter = true;
    public boolean enablePokemonCount = true;

    /**
     * Gets the config instance.
     */
    public static BattleExtrasConfig get() {
        // Any accessor called before load() still gets a populated instance.
        if (INSTANCE == null) {
            load();
        }
        return INSTANCE;
    }

    /**
     * Loads config from file.
     */
    public static void load() {
        File configFile = getConfigFile();

        if (configFile.exists()) {
            try (FileReader reader = new FileReader(configFile)) {
                // Gson builds the object with the default constructor, so keys absent from the
                // file keep their initializer values.
                INSTANCE = GSON.fromJson(reader, BattleExtrasConfig.class);
                // An empty file parses to null, so the defaults are used instead.
                if (INSTANCE == null) {
                    INSTANCE = new BattleExtrasConfig();
                }
                CobblemonBattleExtras.LOGGER.debug("Loaded config from {}", configFile.getAbsolutePath());
            } catch (IOException | JsonParseException e) {
                CobblemonBattleExtras.LOGGER.error("Failed to load config: {}", e.getMessage());
                INSTANCE = new BattleExtrasConfig();
            }
        } else {
            // First run: write the defaults so the file exists for editing.
            INSTANCE = new BattleExtrasConfig();
            save();
        }
    }

    /**
     * Saves config to file.
     */
    public static void save() {
        // Lets save() run before any load, writing defaults instead of null.
        if (INSTANCE == null) {
            INSTANCE = new BattleExtrasConfig();
        }

        File configFile = getConfigFile();

        try {
            // The return value of mkdirs is ignored; if the directory still cannot be made,
            // FileWriter throws and the error is logged below.
            configFile.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(configFile)) {
                GSON.toJson(INSTANCE, writer);
                CobblemonBattleExtras.LOGGER.debug("Saved config to {}", configFile.getAbsolutePath());
            }
        } catch (IOException e) {
            CobblemonBattleExtras.LOGGER.error("Failed to save config: {}", e.getMessage());
        }
    }

    /**
     * Gets the config file path.
     */
    private static File getConfigFile() {
        // The file name is resolved inside the directory the platform service reports.
        return Services.PLATFORM.getConfigDir().resolve(CONFIG_FILE).toFile();
    }

    // Static convenience methods for checking if features are enabled
    public static boolean isTypeIconsEnabled() {
        return get().enableTypeIcons;
    }

    public static boolean isStatStagesEnabled() {
        return get().enableStatStages;
    }

    public static boolean isAbilityPopupsEnabled() {
        return get().enableAbilityPopups;
    }

    public static boolean isWeatherTerrainEnabled() {
        return get().enableWeatherTerrain;
    }

    public static boolean isEntryHazardsEnabled() {
        return get().enableEntryHazards;
    }

    public static boolean isControllerNavigationEnabled() {
        return get().enableControllerNavigation;
    }

    public static boolean isPCNavigationEnabled() {
        return get().enablePCNavigation;
    }

    public static boolean isAutoExpandLogEnabled() {
        return get().enableAutoExpandLog;
    }

    public static boolean isSelectionHighlightEnabled() {
        // Has no backing field, so the config cannot turn it off.
        return true; // Always enabled
    }

    public static boolean isBattleNameplatesEnabled() {
        return get().enableBattleNameplates;
    }

    public static boolean useAlternativeNameplateStyle() {
        // These compare the raw field, so an out-of-range value such as 5 matches neither style.
        return get().nameplateStyle == 1;
    }

    public static boolean useSimplifiedNameplateStyle() {
        return get().nameplateStyle == 2; // 2 = Simplified
    }

    public static int getNameplateStyle() {
        int style = get().nameplateStyle;
        // Clamps values read from the file: 5 becomes 2 and -1 becomes 0.
        return Math.max(0, Math.min(2, style));
    }

    /**
     * Steps 0 to 1 to 2 and back to 0 without saving. A stored -2 gives -1 because Java's
     * remainder keeps the sign, which getNameplateStyle then clamps to 0.
     */
    public static void cycleNameplateStyle() {
        get().nameplateStyle = (get().nameplateStyle + 1) % 3;
    }

    public static float getBattleNameplateOpacity() {
        float v = get().battleNameplateOpacity;
        // Math.max and Math.min pass NaN through, so NaN has to be caught before clamping.
        if (Float.isNaN(v)) {
            return 1.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, v));
    }

    public static float getBattleNameplateBrightness() {
        float v = get().battleNameplateBrightness;
        if (Float.isNaN(v)) {
            return 1.0f;
        }
        v = Math.max(0.0f, Math.min(1.0f, v));
        // The result lies in 0 to 2; for example, a stored 0.75 returns 1.5.
        return v * 2.0f;
    }

    public static boolean isScreensDisplayEnabled() {
        return get().enableScreensDisplay;
    }

    public static boolean isVolatileStatusIconsEnabled() {
        return get().enableVolatileStatusIcons;
    }

    public static boolean isMoveTooltipsEnabled() {
        return get().enableMoveTooltips;
    }

    public static boolean isSwitchTooltipsEnabled() {
        return get().enableSwitchTooltips;
    }

    public static boolean isInstantNPCForfeitEnabled() {
        return get().enableInstantNPCForfeit;
    }

    public static boolean isBattleLogChatMessagesEnabled() {
        return get().enableBattleLogChatMessages;
    }

    public static boolean isInstantWildRunEnabled() {
        return get().enableInstantWildRun;
    }

    public static boolean isTurnCounterEnabled() {
        return get().enableTurnCounter;
    }

    public static boolean isPokemonCountEnabled() {
        return get().enablePokemonCount;
    }
}
