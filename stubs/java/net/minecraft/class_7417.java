// Stand-in for Minecraft's ComponentContents (intermediary class_7417): what a component says.
package net.minecraft;

public interface class_7417 {

    /** The contents as plain text. */
    String text();
}
