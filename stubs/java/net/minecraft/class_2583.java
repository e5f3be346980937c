// Stand-in for Minecraft's Style (intermediary class_2583): here only a text colour.
package net.minecraft;

public record class_2583(Integer color) {
    public static final class_2583 field_24360 = new class_2583(null);
}
