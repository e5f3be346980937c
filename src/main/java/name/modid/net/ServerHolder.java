package name.modid.net;

/**
 * The running server, stored by the Fabric entrypoint for the server-side mixins.
 */
public class ServerHolder {
    public static volatile net.minecraft.server.MinecraftServer CURRENT_SERVER;
}
