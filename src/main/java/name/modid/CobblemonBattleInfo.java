/*
 * Holds the same mod id string and an SLF4J logger named by it.
 */
package name.modid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CobblemonBattleInfo {
    public static final String MOD_ID = "cobblemon-battle-extras";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
}
