/*
 * Fabric implementation of NetworkHelper that sends the payload to the given server player through
 * ServerPlayNetworking.
 */
package name.modid.platform;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_3222;
import net.minecraft.class_8710;

public class FabricNetworkHelper implements NetworkHelper {

    @Override
    public void sendToPlayer(class_3222 player, class_8710 payload) {
        ServerPlayNetworking.send(player, payload);
    }
}
