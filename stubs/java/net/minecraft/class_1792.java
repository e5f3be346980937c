// Stand-in for Minecraft's Item (intermediary class_1792): named by its id, as the game's toString does.
package net.minecraft;

public class class_1792 {
    private final class_2960 id;

    public class_1792(class_2960 id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.method_12832();
    }
}
