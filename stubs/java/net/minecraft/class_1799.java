// Stand-in for Minecraft's ItemStack (intermediary class_1799): an item and a count.
package net.minecraft;

public class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);

    private final class_1792 item;
    private final int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean method_7960() {
        return item == null || count <= 0;
    }

    /**
     * On the empty stack this gives null here, where the game gives the air item.
     */
    public class_1792 method_7909() {
        return item;
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
