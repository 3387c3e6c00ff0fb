/*
 * Draws a 10×9 plus or minus button entirely from filled rectangles: a grey border, a dark face
 * that lightens on hover, and a cyan sign centred on the face.
 */
package com.cysaza.pipez_optimizer.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TinyOperationButton extends Button {
    private final boolean increment;

    public TinyOperationButton(int x, int y, boolean increment, OnPress onPress) {
        super(x, y, 10, 9, Component.literal(increment ? "+" : "-"), onPress, DEFAULT_NARRATION);
        this.increment = increment;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF555555);
        guiGraphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, isHovered() ? 0xFF444444 : 0xFF222222);
        // 绘制 + / - 符号
        int cx = getX() + width / 2;
        int cy = getY() + height / 2;
        // With width 10 and height 9 the centre is (x+5, y+4). The bar covers columns cx-2 to cx+2
        // on row cy. The plus adds column cx over rows cy-2 to cy+2, crossing the bar at its
        // middle.
        guiGraphics.fill(cx - 2, cy, cx + 3, cy + 1, 0xFF55FFFF);
        if (increment) {
            guiGraphics.fill(cx, cy - 2, cx + 1, cy + 3, 0xFF55FFFF);
        }
    }
}
