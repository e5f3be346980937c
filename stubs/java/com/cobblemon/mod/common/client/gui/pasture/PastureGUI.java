// Stand-in for Cobblemon's pasture screen (PastureGUI).
package com.cobblemon.mod.common.client.gui.pasture;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class PastureGUI extends class_437 {

    public PastureGUI() {
        super(class_2561.method_43471("cobblemon.pasture.gui.title"));
    }
}
