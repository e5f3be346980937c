package name.modid.client;

/**
 * Controller navigation on Cobblemon's PC and pasture screens.
 */
public class PCPastureController {

    /**
     * Whether PC navigation is on in the config.
     */
    public static boolean isNavigationEnabled() {
        // Asks the config on every call instead of caching the answer.
        return BattleExtrasConfig.isPCNavigationEnabled();
    }
}
