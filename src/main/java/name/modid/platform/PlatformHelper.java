/*
 * Loader-neutral queries for whether a mod is present and for the config directory.
 */
package name.modid.platform;

import java.nio.file.Path;

public interface PlatformHelper {

    boolean isModLoaded(String modId);

    Path getConfigDir();
}
