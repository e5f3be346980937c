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

    /** The text as a sequence of characters, as the game hands it to the screen. */
    default class_5481 method_30937() {
        String text = getString();
        class_2583 style = method_10866();
        return sink -> {
            int index = 0;
            for (int codePoint : text.codePoints().toArray()) {
                if (!sink.accept(index++, style, codePoint)) return false;
            }
            return true;
        };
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
