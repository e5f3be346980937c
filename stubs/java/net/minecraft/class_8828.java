// Stand-in for Minecraft's PlainTextContents (intermediary class_8828): a literal text.
package net.minecraft;

public record class_8828(String text) implements class_7417 {
}
