// Stand-in for Minecraft's RegistryFriendlyByteBuf (intermediary class_9129): a buffer that also
// carries the registries, which nothing here reads.
package net.minecraft;

public class class_9129 extends class_2540 {

    /**
     * The registries are dropped here, unlike the game.
     */
    public class_9129(class_5455 registryAccess) {
    }
}
