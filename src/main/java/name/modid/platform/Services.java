package name.modid.platform;

/**
 * The platform services the common code calls, built from the Fabric implementations.
 */
public class Services {

    /**
     * Built once when the class loads; all common code shares these instances.
     */
    public static final PlatformHelper PLATFORM = new FabricPlatformHelper();

    public static final EventHandler EVENTS = new FabricEventHandler();

    public static final NetworkHelper NETWORK = new FabricNetworkHelper();
}
