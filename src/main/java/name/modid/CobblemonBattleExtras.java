/*
 * Holds the mod id and an SLF4J logger named by it; init only logs a debug message.
 */
package name.modid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CobblemonBattleExtras {
    public static final String MOD_ID = "cobblemon-battle-extras";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static void init() {
        LOGGER.debug("Cobblemon Battle Extras common init");
    }
}
