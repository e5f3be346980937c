/*
 * Holds an SLF4J logger named by CobblemonBattleInfo's mod id.
 */
package name.modid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CobblemonBattleInfoClient {
    public static final Logger LOGGER = LoggerFactory.getLogger(CobblemonBattleInfo.MOD_ID);
}
