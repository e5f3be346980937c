// Stand-in for MidnightControls' client class: each client tick it processes controller input; here it
// counts the ticks it processed, so that a host can see whether it ran.
package eu.midnightdust.midnightcontrols.client;

import net.minecraft.class_310;

public class MidnightControlsClient {
    public static int processedTicks;

    public static void onTick(class_310 client) {
        processedTicks++;
    }
}
