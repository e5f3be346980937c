/*
 * Static entry point that hands a payload for one player to the network helper held by
 * Services.NETWORK.
 */
package name.modid.net;

import name.modid.platform.Services;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

public class NetworkRegistration {

    public static void sendToPlayer(class_3222 player, class_8710 payload) {
        Services.NETWORK.sendToPlayer(player, payload);
    }
}
