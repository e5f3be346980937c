// Stand-in for Minecraft's KeyboardHandler (intermediary class_309): a key event goes to the open
// screen (a press to its keyPressed, a release to its keyReleased), or with no screen open a press
// clicks the key mappings bound to it.
package net.minecraft;

public class class_309 {
    private final class_310 field_1678;

    public class_309(class_310 client) {
        this.field_1678 = client;
    }

    /** A key event; action 0 is a release, 1 a press, 2 a repeat. */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        // The window argument is not checked, unlike the game.
        if (field_1678.field_1755 != null) {
            if (action == 0) {
                field_1678.field_1755.method_16803(key, scancode, modifiers);
            } else {
                field_1678.field_1755.method_25404(key, scancode, modifiers);
            }
        } else if (action == 1) {
            class_304.method_1420(key);
        }
    }
}
