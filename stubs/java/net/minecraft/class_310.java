// Stand-in for the Minecraft client (intermediary class_310): the open screen, the player and the
// level that a host sets, a font, a window and a keyboard handler. Nothing is rendered.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774 = new class_309(this);
    private final class_1041 window = new class_1041(427, 240);

    public static class_310 method_1551() {
        if (instance == null) {
            instance = new class_310();
        }
        return instance;
    }

    public class_1041 method_22683() {
        return window;
    }

    /** Runs a task on the render thread; a host here has only the one thread, so it runs now. */
    public void execute(Runnable task) {
        task.run();
    }

    /** Sets the screen: the old one is removed, the new one is laid out to the window. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        // Null just clears the screen here; the game opens the title screen when no level is
        // loaded.
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, window.method_4486(), window.method_4502());
        }
    }
}
