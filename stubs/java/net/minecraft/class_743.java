// Stand-in for Minecraft's KeyboardInput (intermediary class_743): turns held movement keys into impulses.
package net.minecraft;

public class class_743 {
    public boolean field_3910;
    public boolean field_3909;
    public float field_3905;

    public void method_3129(boolean slowDown, float slowDownFactor) {
        field_3905 = field_3910 == field_3909 ? 0.0f : (field_3910 ? 1.0f : -1.0f);
        if (slowDown) {
            field_3905 *= slowDownFactor;
        }
    }
}
