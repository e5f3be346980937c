/*
 * Loader-neutral contract for sending one payload to one server player.
 */
package name.modid.platform;

import net.minecraft.class_3222;
import net.minecraft.class_8710;

public interface NetworkHelper {

    void sendToPlayer(class_3222 player, class_8710 payload);
}
