// Stand-in for Minecraft's Window (intermediary class_1041): its GUI-scaled size.
package net.minecraft;

/**
 * Sizes stay fixed here, while the game's follow window resizes and the GUI scale.
 */
public class class_1041 {
    private final int guiScaledWidth;
    private final int guiScaledHeight;

    public class_1041(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int method_4486() {
        return guiScaledWidth;
    }

    public int method_4502() {
        return guiScaledHeight;
    }
}
