/*
 * Draws a clickable labelled toggle: the label in cyan, then a 12-pixel square box to its right
 * that shows a filled green square while checked. A click flips the stored state, plays the
 * standard button sound and hands the new state to the callback given at construction. Rendering
 * reads the state on every frame, so a toggle shows up on the next draw without further calls.
 */
package com.cysaza.pipez_optimizer.gui;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class TechCheckbox extends AbstractWidget {
    /**
     * Changed only by onClick in this class, so later changes to whatever the callback updates are
     * not reflected here.
     */
    private boolean checked;
    /**
     * Called with no null check on every click, so it must not be null.
     */
    private final Consumer<Boolean> onToggle;
    /**
     * Taken from the running client once at construction, so the widget can only be built on the
     * client side.
     */
    private final Font font;

    public TechCheckbox(int x, int y, int width, int height,
                        Component message, boolean initialState,
                        Consumer<Boolean> onToggle) {
        super(x, y, width, height, message);
        this.checked = initialState;
        this.onToggle = onToggle;
        this.font = Minecraft.getInstance().font;
    }

    /**
     * The state is flipped before the callback runs, so the callback always receives the new
     * value.
     */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // 切换选中状态
        this.checked = !this.checked;
        // 播放点击音效
        playDownSound(Minecraft.getInstance().getSoundManager());
        // 通知状态变化
        onToggle.accept(this.checked);
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // --- 1. 渲染文字 ---
        // 文字向下偏移3像素
        int textY = this.getY() + 3;
        // 使用明亮的科技蓝/绿文字
        int textColor = 0x55FFFF; // 明亮的青色 (Cyan)

        // 绘制文字
        guiGraphics.drawString(font, getMessage(), this.getX(), textY, textColor, false);

        // --- 2. 渲染方框 ---
        int boxSize = 12; // 复选框大小
        // The box follows the label's measured width, e.g. a 40-pixel label at x=10 puts the box
        // at x=54; the width passed to the constructor sets the click area, so it must reach past
        // the text width plus 16 for clicks on the box to count.
        int boxX = this.getX() + font.width(getMessage()) + 4; // 文字右侧留4像素间距
        int boxY = this.getY() + 2;

        // 颜色定义
        int borderColor = 0xFF555555; // 深灰色边框
        // isHovered is refreshed by the base widget's render before this method runs, so the hover
        // shade follows the mouse each frame.
        int bgColor = this.isHovered() ? 0xFF444444 : 0xFF222222; // 背景色 (悬停变亮)

        // 绘制边框
        guiGraphics.fill(boxX, boxY, boxX + boxSize, boxY + boxSize, borderColor);
        // 绘制背景 (内部)
        guiGraphics.fill(boxX + 1, boxY + 1, boxX + boxSize - 1, boxY + boxSize - 1, bgColor);

        // --- 3. 渲染勾选标记 ---
        if (this.checked) {
            int iconColor = 0xFF55FF55; // 明亮的绿色 (Lime Green)

            // 绘制一个填充的中心方块来表示激活
            int padding = 3;
            // With padding 3 inside the 12-pixel box, the mark spans boxX+3 to boxX+9, a 6-by-6
            // square centred inside the 1-pixel border.
            guiGraphics.fill(boxX + padding, boxY + padding,
                    boxX + boxSize - padding, boxY + boxSize - padding,
                    iconColor);
        }

        // 恢复颜色状态
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableBlend();
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        // Narrates the label and the default button hints only; the checked state is not spoken.
        this.defaultButtonNarrationText(narrationElementOutput);
    }
}
