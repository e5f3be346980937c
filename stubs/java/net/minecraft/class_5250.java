// Stand-in for Minecraft's MutableComponent (intermediary class_5250).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final class_7417 contents;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    public class_5250(class_7417 contents) {
        this.contents = contents;
    }

    @Override
    public class_7417 method_10851() {
        return contents;
    }

    @Override
    public List<class_2561> method_10855() {
        return siblings;
    }

    @Override
    public class_2583 method_10866() {
        return style;
    }

    public class_5250 method_10852(class_2561 sibling) {
        siblings.add(sibling);
        return this;
    }

    public class_5250 method_27693(String text) {
        return method_10852(class_2561.method_43470(text));
    }

    public class_5250 method_54663(int rgb) {
        style = new class_2583(rgb);
        return this;
    }

    /**
     * Gives the plain text here, while the game's toString shows the contents, siblings and style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
