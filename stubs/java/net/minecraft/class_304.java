// Stand-in for Minecraft's KeyMapping (intermediary class_304): a named key that counts its clicks.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_304 {
    private static final List<class_304> ALL = new ArrayList<>();

    private final int key;
    private int clickCount;

    public class_304(String name, int key, String category) {
        this.key = key;
        ALL.add(this);
    }

    /** A press of a key clicks every mapping bound to it (the game's KeyMapping.click). */
    public static void method_1420(int key) {
        // Every match is clicked here; the game clicks only one mapping per key.
        for (class_304 mapping : ALL) {
            if (mapping.key == key) mapping.clickCount++;
        }
    }

    public boolean method_1436() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
