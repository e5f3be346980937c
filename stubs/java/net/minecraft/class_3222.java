// Stand-in for Minecraft's ServerPlayer (intermediary class_3222): a player on the server.
package net.minecraft;

import java.util.UUID;

public class class_3222 extends class_1657 {

    public class_3222(String name, UUID uuid) {
        super(name, uuid);
    }
}
