package name.modid.client;

/**
 * Cached critical-hit chances, which go stale when a Mega Evolution changes a Pokemon's ability.
 */
public class CritChanceCache {

    /**
     * volatile, so a mark set on one thread is seen by others.
     */
    private static volatile boolean clearPending = false;

    /**
     * Marks the cache to be cleared.
     */
    public static void markForClearing() {
        clearPending = true;
    }
}
