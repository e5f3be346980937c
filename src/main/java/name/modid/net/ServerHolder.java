package name.modid.net;

import net.minecraft.server.MinecraftServer;

/**
 * The running server, stored by the Fabric entrypoint for the server-side mixins.
 */
public class ServerHolder {
    /**
     * volatile, so a server stored on one thread is seen by mixins on another. It is null until
     * stored.
     */
    public static volatile MinecraftServer CURRENT_SERVER;
}
