// Stand-in for Minecraft's StreamMemberEncoder (intermediary class_9143): a value writes itself to a buffer.
package net.minecraft;

@FunctionalInterface
public interface class_9143<B, V> {

    void encode(V value, B buf);
}
