// Stand-in for Cobblemon's PC screen (PCGUI); Cobblemon gives it the PC, the party and a
// configuration, none of which the mod reads.
package com.cobblemon.mod.common.client.gui.pc;

import net.minecraft.class_2561;
import net.minecraft.class_437;

public class PCGUI extends class_437 {

    public PCGUI() {
        super(class_2561.method_43471("cobblemon.ui.pc.title"));
    }
}
