/*
 * Keeps the current battle turn in a volatile static that other code sets, and registers a HUD
 * callback that draws it centred at the top of the screen. Nothing is drawn while the turn is zero
 * or less, or while the turn-counter option is off, so reset hides the counter.
 */
package name.modid.client;

import name.modid.CobblemonBattleExtras;
import name.modid.platform.Services;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Shows the current turn number of a battle on the HUD.
 */
public class TurnCounterRenderer {

    private static volatile int currentTurn = 0;

    public static void init() {
        Services.EVENTS.registerHudRender((guiGraphics, tickDelta) -> render(guiGraphics));

        CobblemonBattleExtras.LOGGER.debug("Turn counter renderer initialized");
    }

    public static void setTurn(int turn) {
        currentTurn = turn;
    }

    public static void reset() {
        currentTurn = 0;
    }

    private static void render(class_332 gui) {
        if (currentTurn <= 0 || !BattleExtrasConfig.isTurnCounterEnabled())
            return;

        class_310 mc = class_310.method_1551();
        class_2561 text = class_2561.method_43469("battle.turn.counter", currentTurn);
        // Centres the text: on a screen 320 wide with text 40 wide, x = (320 - 40) / 2 = 140.
        int x = (mc.method_22683().method_4486() - mc.field_1772.method_1727(text.getString())) / 2;
        gui.method_27535(mc.field_1772, text, x, 4, 0xFFFFFFFF);
    }
}
