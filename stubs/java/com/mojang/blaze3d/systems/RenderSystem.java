// Stand-in for Blaze3D's RenderSystem: there is no renderer here, so blending has nothing to set.
package com.mojang.blaze3d.systems;

public final class RenderSystem {

    public static void enableBlend() {
    }

    public static void defaultBlendFunc() {
    }
}
