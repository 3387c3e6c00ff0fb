// Stand-in of Mojang's RenderSystem: nothing renders here, so the render state calls do nothing.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }

    public static void enableBlend() {
    }
}
