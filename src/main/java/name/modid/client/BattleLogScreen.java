package name.modid.client;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Shows the battle log, newest line at the bottom, scrolling with the mouse wheel.
 */
public class BattleLogScreen extends class_437 {

    private static final int TOP = 22; // Below the title
    private static final int MARGIN = 10;
    private static final int SCROLL_LINES = 3; // Lines per wheel step

    // How many lines the view is scrolled up from the newest line
    private int scrollOffset = 0;

    public BattleLogScreen() {
        super(class_2561.method_43471("screen.cobblemon-battle-extras.battle_log"));
    }

    /**
     * Opens the battle log screen.
     */
    public static void open() {
        class_310.method_1551().method_1507(new BattleLogScreen());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        super.method_25394(graphics, mouseX, mouseY, partialTick);

        // A fresh copy every frame, so lines logged while the screen is open show up.
        List<String> messages = BattleLogger.getMessages();
        int lineHeight = field_22793.field_2000 + 1;
        int visible = visibleLineCount();
        // Clamped every frame because a window resize changes visibleLineCount, and with it
        // maxScroll.
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll(messages.size())));

        // Background box for the lines
        graphics.method_25294(MARGIN - 4, TOP - 4, field_22789 - MARGIN + 4, field_22790 - MARGIN + 4, 0x80000000);

        graphics.method_27534(field_22793, field_22785, field_22789 / 2, 8, 0xFFFFFFFF);

        // The last lines that fit, moved up by the scroll offset
        int end = messages.size() - scrollOffset;
        int start = Math.max(0, end - visible);
        int y = TOP;
        for (int i = start; i < end; i++) {
            graphics.method_27535(field_22793, BattleMessageColorizer.colorize(messages.get(i)), MARGIN, y, 0xFFFFFFFF);
            y += lineHeight;
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A horizontal-only scroll is left unconsumed.
        if (scrollY == 0) {
            return false;
        }
        // Wheel up shows older lines
        int step = scrollY > 0 ? SCROLL_LINES : -SCROLL_LINES;
        scrollOffset = Math.max(0, Math.min(scrollOffset + step, maxScroll(BattleLogger.getMessages().size())));
        return true;
    }

    /**
     * How many lines fit between the title and the bottom margin.
     */
    private int visibleLineCount() {
        int lineHeight = field_22793.field_2000 + 1;
        // At least one line, even when the window is shorter than the margins.
        return Math.max(1, (field_22790 - MARGIN - TOP) / lineHeight);
    }

    private int maxScroll(int lineCount) {
        return Math.max(0, lineCount - visibleLineCount());
    }
}
