/*
 * Lays out a two-column grid of buttons, one for each boolean option in TOGGLES plus a
 * nameplate-style cycler, with a Done button centred beneath them. Each toggle button flips its
 * option on the shared BattleExtrasConfig.get() object through its Toggle's getter and setter,
 * then relabels itself from the new value. Closing the screen saves the config and restores the
 * parent screen. A new option only needs a Toggle entry and matching lang keys; its place in the
 * grid follows from list order.
 */
package name.modid.client;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * Config screen with a button for each option of BattleExtrasConfig.
 */
public class BattleExtrasConfigScreen extends class_437 {

    /**
     * Lang keys are this prefix plus an option's field name, or "title", "done", "on", "off",
     * "nameplateStyle" and "nameplateStyle." plus a style name.
     */
    private static final String KEY_PREFIX = "config.cobblemon-battle-extras.";
    /**
     * Indexed by BattleExtrasConfig.getNameplateStyle(), so that value must stay within 0..2 or
     * the label lookup throws.
     */
    private static final String[] NAMEPLATE_STYLES = { "default", "alternative", "simplified" };

    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 18;
    /**
     * ROW_HEIGHT is two pixels more than BUTTON_HEIGHT, which leaves a 2-pixel gap between rows.
     */
    private static final int ROW_HEIGHT = 20;
    private static final int COLUMN_GAP = 6;
    private static final int TOP = 20;

    // The on/off options: config field name (also the end of its lang key), getter and setter
    private static final List<Toggle> TOGGLES = List.of(
            new Toggle("enableTypeIcons", c -> c.enableTypeIcons, (c, v) -> c.enableTypeIcons = v),
            new Toggle("enableStatStages", c -> c.enableStatStages, (c, v) -> c.enableStatStages = v),
            new Toggle("enableAbilityPopups", c -> c.enableAbilityPopups, (c, v) -> c.enableAbilityPopups = v),
            new Toggle("enableWeatherTerrain", c -> c.enableWeatherTerrain, (c, v) -> c.enableWeatherTerrain = v),
            new Toggle("enableEntryHazards", c -> c.enableEntryHazards, (c, v) -> c.enableEntryHazards = v),
            new Toggle("enableControllerNavigation", c -> c.enableControllerNavigation, (c, v) -> c.enableControllerNavigation = v),
            new Toggle("enablePCNavigation", c -> c.enablePCNavigation, (c, v) -> c.enablePCNavigation = v),
            new Toggle("enableAutoExpandLog", c -> c.enableAutoExpandLog, (c, v) -> c.enableAutoExpandLog = v),
            new Toggle("enableBattleNameplates", c -> c.enableBattleNameplates, (c, v) -> c.enableBattleNameplates = v),
            new Toggle("enableScreensDisplay", c -> c.enableScreensDisplay, (c, v) -> c.enableScreensDisplay = v),
            new Toggle("enableVolatileStatusIcons", c -> c.enableVolatileStatusIcons, (c, v) -> c.enableVolatileStatusIcons = v),
            new Toggle("enableMoveTooltips", c -> c.enableMoveTooltips, (c, v) -> c.enableMoveTooltips = v),
            new Toggle("enableSwitchTooltips", c -> c.enableSwitchTooltips, (c, v) -> c.enableSwitchTooltips = v),
            new Toggle("enableInstantNPCForfeit", c -> c.enableInstantNPCForfeit, (c, v) -> c.enableInstantNPCForfeit = v),
            new Toggle("enableBattleLogChatMessages", c -> c.enableBattleLogChatMessages, (c, v) -> c.enableBattleLogChatMessages = v),
            new Toggle("enableInstantWildRun", c -> c.enableInstantWildRun, (c, v) -> c.enableInstantWildRun = v),
            new Toggle("enableTurnCounter", c -> c.enableTurnCounter, (c, v) -> c.enableTurnCounter = v),
            new Toggle("enablePokemonCount", c -> c.enablePokemonCount, (c, v) -> c.enablePokemonCount = v));

    /**
     * The screen that is shown again when this one closes.
     */
    private final class_437 parent;

    public BattleExtrasConfigScreen(class_437 parent) {
        super(class_2561.method_43471(KEY_PREFIX + "title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Centres the pair of columns: with a width of 480, leftX is 240-200-3 = 37 (a button from
        // 37 to 237) and rightX is 243, leaving a 6-pixel gap at the middle.
        int leftX = field_22789 / 2 - BUTTON_WIDTH - COLUMN_GAP / 2;
        int rightX = field_22789 / 2 + COLUMN_GAP / 2;
        int index = 0;

        for (Toggle toggle : TOGGLES) {
            // Even entries go in the left column and odd ones in the right, and index/2 picks the
            // row; entry 5 is in the right column at y = 20 + 2*20 = 60.
            int x = index % 2 == 0 ? leftX : rightX;
            int y = TOP + (index / 2) * ROW_HEIGHT;
            method_37063(class_4185.method_46430(toggleMessage(toggle), button -> {
                BattleExtrasConfig config = BattleExtrasConfig.get();
                // The value is read again at click time, so the button flips whatever the config
                // holds at that moment.
                toggle.setter.accept(config, !toggle.getter.test(config));
                button.method_25355(toggleMessage(toggle));
            }).method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
            index++;
        }

        // Nameplate style
        int styleX = index % 2 == 0 ? leftX : rightX;
        // The grid continues after the last toggle; with 18 toggles this is index 18, left column,
        // y = 20 + 9*20 = 200.
        int styleY = TOP + (index / 2) * ROW_HEIGHT;
        method_37063(class_4185.method_46430(nameplateStyleMessage(), button -> {
            BattleExtrasConfig.cycleNameplateStyle();
            button.method_25355(nameplateStyleMessage());
        }).method_46434(styleX, styleY, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
        index++;

        // Done, centred below the options
        int doneY = TOP + ((index + 1) / 2) * ROW_HEIGHT;
        method_37063(class_4185.method_46430(class_2561.method_43471(KEY_PREFIX + "done"), button -> method_25419())
                .method_46434(field_22789 / 2 - BUTTON_WIDTH / 2, doneY, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());
    }

    /**
     * Done and Escape both save the options and go back to the parent screen.
     */
    @Override
    public void method_25419() {
        // The config is saved before the screen changes.
        BattleExtrasConfig.save();
        field_22787.method_1507(parent);
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        // Drawn after super so the title sits on top, centred at y 6.
        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 6, 0xFFFFFFFF);
    }

    /**
     * The label of an option with its state, e.g. "Ability Popups: ON".
     */
    private static class_2561 toggleMessage(Toggle toggle) {
        // The config is read fresh on each call, so a label always shows the value at the moment
        // it is built.
        boolean on = toggle.getter.test(BattleExtrasConfig.get());
        return class_2561.method_43471(KEY_PREFIX + toggle.field)
                .method_27693(": ")
                .method_10852(class_2561.method_43471(KEY_PREFIX + (on ? "on" : "off")));
    }

    /**
     * The nameplate style label, e.g. "Nameplate Style: Default".
     */
    private static class_2561 nameplateStyleMessage() {
        String style = NAMEPLATE_STYLES[BattleExtrasConfig.getNameplateStyle()];
        return class_2561.method_43471(KEY_PREFIX + "nameplateStyle")
                .method_27693(": ")
                .method_10852(class_2561.method_43471(KEY_PREFIX + "nameplateStyle." + style));
    }

    /**
     * The getter and setter act on the config passed to them, so each click works on the current
     * BattleExtrasConfig.get() object.
     */
    private record Toggle(String field, Predicate<BattleExtrasConfig> getter, BiConsumer<BattleExtrasConfig, Boolean> setter) {
    }
}
