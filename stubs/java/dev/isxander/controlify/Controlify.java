// Stand-in for Controlify's main class: each client tick it processes controller input; here it
// counts the ticks it processed, so that a host can see whether it ran.
package dev.isxander.controlify;

import net.minecraft.class_310;

public class Controlify {
    public int processedTicks;

    public void tick(class_310 client) {
        processedTicks++;
    }
}
