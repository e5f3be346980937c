// Stand-in for Minecraft's ChatFormatting (intermediary class_124): the colours it names.
package net.minecraft;

public enum class_124 {
    field_1061(0xFF5555), // RED
    field_1060(0x55FF55), // GREEN
    field_1054(0xFFFF55), // YELLOW
    field_1065(0xFFAA00), // GOLD
    field_1080(0xAAAAAA), // GRAY
    field_1068(0xFFFFFF); // WHITE

    private final int color;

    class_124(int color) {
        this.color = color;
    }

    public Integer method_532() {
        return color;
    }
}
