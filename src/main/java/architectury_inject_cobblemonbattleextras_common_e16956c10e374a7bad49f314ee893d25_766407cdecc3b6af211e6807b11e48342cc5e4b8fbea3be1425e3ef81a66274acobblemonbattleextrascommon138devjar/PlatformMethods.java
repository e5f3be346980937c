/*
 * Returns the constant platform target name "fabric" from getCurrentTarget, with no runtime
 * detection.
 */
package architectury_inject_cobblemonbattleextras_common_e16956c10e374a7bad49f314ee893d25_766407cdecc3b6af211e6807b11e48342cc5e4b8fbea3be1425e3ef81a66274acobblemonbattleextrascommon138devjar;

public final class PlatformMethods {
    public static String getCurrentTarget() {
        return "fabric";
    }
}
