// Stand-in for Minecraft's StreamCodec (intermediary class_9139): writes a value to a buffer and reads it back.
package net.minecraft;

public interface class_9139<B, V> extends class_9141<B, V> {

    void encode(B buf, V value);
}
