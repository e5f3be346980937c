// Stand-in for Fabric API's ServerPlayNetworking on an integrated server: a payload sent to a player is
// written with its registered codec, read back, and handed to the client's receiver for its type.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_5455;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public final class ServerPlayNetworking {

    @SuppressWarnings("unchecked")
    public static void send(class_3222 player, class_8710 payload) {
        class_9139<class_9129, class_8710> codec =
                (class_9139<class_9129, class_8710>) PayloadTypeRegistry.playS2C().get(payload.method_56479().comp_2242());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.method_56479().comp_2242() + " is not registered");
        }
        class_9129 buf = new class_9129(new class_5455());
        codec.encode(buf, payload);
        // Goes to this client for any player, not to that player's connection as in Fabric API.
        ClientPlayNetworking.receive(codec.decode(buf));
    }
}
