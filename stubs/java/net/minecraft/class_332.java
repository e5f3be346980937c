// Stand-in for Minecraft's GuiGraphics (intermediary class_332): nothing is rendered; each text that is
// drawn is printed (a coloured part of a text between {#RRGGBB} and {}) and kept in the order it was
// drawn, and filled rectangles are counted.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    /** The texts drawn so far, in order. */
    public final List<String> drawn = new ArrayList<>();
    public int fills;

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        fills++;
    }

    public int method_27535(class_327 font, class_2561 text, int x, int y, int color) {
        StringBuilder printed = new StringBuilder();
        Integer[] current = {null};
        text.method_30937().accept((index, style, codePoint) -> {
            if (!java.util.Objects.equals(style.color(), current[0])) {
                printed.append(style.color() == null ? "{}" : String.format("{#%06X}", style.color()));
                current[0] = style.color();
            }
            printed.appendCodePoint(codePoint);
            return true;
        });
        if (current[0] != null) printed.append("{}");
        return draw(font, text.getString(), printed.toString(), x, y, color);
    }

    public int method_25303(class_327 font, String text, int x, int y, int color) {
        return draw(font, text, text, x, y, color);
    }

    private int draw(class_327 font, String text, String printed, int x, int y, int color) {
        drawn.add(text);
        System.out.printf("[draw] (%d,%d) #%08X %s%n", x, y, color, printed);
        return x + font.method_1727(text);
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_27535(font, text, centerX - font.method_27525(text) / 2, y, color);
    }
}
