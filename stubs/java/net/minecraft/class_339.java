// Stand-in for Minecraft's AbstractWidget (intermediary class_339): a box with a message, drawn and clicked.
package net.minecraft;

public abstract class class_339 implements class_364 {
    protected int field_22760;
    protected int field_22761;
    protected int field_22758;
    protected int field_22759;
    private class_2561 message;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        class_327 font = class_310.method_1551().field_1772;
        graphics.method_27534(font, message, field_22760 + field_22758 / 2, field_22761 + (field_22759 - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * No active or visible check and no click sound here; the game's widget has both before it
     * calls onClick.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        boolean over = mouseX >= field_22760 && mouseY >= field_22761
                && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
        if (button != 0 || !over) return false;
        method_25348(mouseX, mouseY);
        return true;
    }

    public void method_25348(double mouseX, double mouseY) {
    }
}
