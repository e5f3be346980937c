// Stand-in for Minecraft's FormattedCharSequence (intermediary class_5481): text only, one code point at a time.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {

    boolean accept(class_5224 sink);
}
