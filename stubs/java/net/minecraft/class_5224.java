// Stand-in for Minecraft's FormattedCharSink (intermediary class_5224).
package net.minecraft;

@FunctionalInterface
public interface class_5224 {

    boolean accept(int index, class_2583 style, int codePoint);
}
