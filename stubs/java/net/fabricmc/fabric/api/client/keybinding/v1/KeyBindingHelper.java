// Stand-in for Fabric API's KeyBindingHelper: a key mapping is already known to the game once made.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {

    public static class_304 registerKeyBinding(class_304 keyMapping) {
        // Accepts repeats; Fabric API throws on a second mapping with the same name.
        return keyMapping;
    }
}
