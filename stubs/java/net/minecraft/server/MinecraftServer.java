// Stand-in for Minecraft's server: only its player list.
package net.minecraft.server;

import net.minecraft.class_3324;

/**
 * Concrete in this stub, unlike Minecraft's abstract server class.
 */
public class MinecraftServer {
    private final class_3324 playerList = new class_3324();

    public class_3324 method_3760() {
        return playerList;
    }
}
