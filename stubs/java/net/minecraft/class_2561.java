// Stand-in for Minecraft's Component (intermediary class_2561): text contents with appended siblings.
package net.minecraft;

import java.util.List;

public interface class_2561 {

    class_7417 method_10851();

    List<class_2561> method_10855();

    class_2583 method_10866();

    /** The whole text: the contents, then every sibling. */
    default String getString() {
        StringBuilder text = new StringBuilder(method_10851().text());
        for (class_2561 sibling : method_10855()) {
            text.append(sibling.getString());
        }
        return text.toString();
    }

    /** The text as a sequence of characters, each in the style of the part it is in, as the game hands it to the screen. */
    default class_5481 method_30937() {
        return sink -> accept(this, class_2583.field_24360, sink, new int[1]);
    }

    private static boolean accept(class_2561 component, class_2583 parentStyle, class_5224 sink, int[] index) {
        // Only a set colour overrides the parent style; the game merges each style field onto its
        // parent.
        class_2583 style = component.method_10866().color() != null ? component.method_10866() : parentStyle;
        for (int codePoint : component.method_10851().text().codePoints().toArray()) {
            if (!sink.accept(index[0]++, style, codePoint)) return false;
        }
        for (class_2561 sibling : component.method_10855()) {
            if (!accept(sibling, style, sink, index)) return false;
        }
        return true;
    }

    static class_5250 method_43471(String key) {
        return new class_5250(new class_2588(key, new Object[0]));
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(new class_2588(key, args));
    }

    static class_5250 method_43470(String text) {
        return new class_5250(new class_8828(text));
    }

    static class_5250 method_43473() {
        return method_43470("");
    }
}
