/*
 * Adds a client-side control panel above the Pipez extract screen that sets a per-side, per-tab
 * extraction frequency and, where the pipe type allows, toggles transfer correction and smart
 * sleep. Screen init, and any pre-render where the tab index changed or the panel widgets were
 * dropped, (re)builds the panel through addPanel. Each render then runs tickUpgrade, which resets
 * the frequency box to the new default when the upgrade item changes. Every change is sent to the
 * server as a payload and mirrored onto the client pipe through IOptimizedPipe. The static fields
 * hold the state of the one open screen and are cleared when it closes.
 */
package com.cysaza.pipez_optimizer.event;

import com.mojang.blaze3d.systems.RenderSystem;
import com.cysaza.pipez_optimizer.api.OptimizerAPI;
import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;
import com.cysaza.pipez_optimizer.config.OptConfig;
import com.cysaza.pipez_optimizer.gui.TechCheckbox;
import com.cysaza.pipez_optimizer.gui.TinyOperationButton;
import com.cysaza.pipez_optimizer.mixin.ExtractScreenAccessor;
import com.cysaza.pipez_optimizer.network.SetFreqPayload;
import com.cysaza.pipez_optimizer.network.ToggleCorrectionPayload;
import com.cysaza.pipez_optimizer.network.ToggleSmartSleepPayload;
import com.cysaza.pipez_optimizer.util.LastTabMemory;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;
import de.maxhenkel.pipez.gui.ExtractContainer;
import de.maxhenkel.pipez.gui.ExtractScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "pipez_optimizer", value = Dist.CLIENT)
public class ClientScreenHandler {

    /**
     * Edit box built by the last addPanel; null whenever no panel is shown, which makes
     * tickUpgrade do nothing.
     */
    private static EditBox freqEditBox;
    /**
     * Background widget of the current panel, used to detect that the screen's child list was
     * rebuilt without it so the panel must be added again.
     */
    private static AbstractWidget panelMarker;
    /**
     * Upgrade item seen at build time or last check; tickUpgrade compares it by identity to spot a
     * swap.
     */
    private static Item lastUpgradeItem;
    /**
     * Sentinel meaning no tab seen yet, so the first addPanel does not record a tab switch and any
     * real index differs from it.
     */
    private static int lastIndex = Integer.MIN_VALUE;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof ExtractScreen screen) addPanel(screen);
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Pre event) {
        if (!(event.getScreen() instanceof ExtractScreen screen)) return;
        int index = ((ExtractScreenAccessor) screen).pipez_opt$getCurrentIndex();
        // Only checked while a panel exists; with panelMarker null (panel hidden) only an index
        // change triggers a rebuild, so a hidden panel is not rebuilt every frame.
        boolean widgetsGone = panelMarker != null && !screen.children().contains(panelMarker);
        if (index != lastIndex || widgetsGone) {
            addPanel(screen);
        }
        // Runs after a possible rebuild so it compares against the item recorded by a fresh panel.
        tickUpgrade(screen);
    }

    @SubscribeEvent
    public static void onScreenClose(ScreenEvent.Closing event) {
        if (event.getScreen() instanceof ExtractScreen) {
            // Clearing back to the sentinel keeps the next opened screen's first tab from counting
            // as a switch and stops stale widgets being referenced.
            freqEditBox = null;
            panelMarker = null;
            lastUpgradeItem = null;
            lastIndex = Integer.MIN_VALUE;
        }
    }

    private static void addPanel(ExtractScreen screen) {
        ExtractContainer menu = screen.getMenu();
        PipeLogicTileEntity pipe = menu.getPipe();
        Direction dir = menu.getSide();

        int currentIndex = ((ExtractScreenAccessor) screen).pipez_opt$getCurrentIndex();

        // 切换 Tab 时记住当前选中的 Tab
        if (OptConfig.rememberLastTabEnabled && lastIndex != Integer.MIN_VALUE && lastIndex != currentIndex) {
            // Stores the tab only on a real switch, i.e. a previous index existed and differs from
            // the current one.
            LastTabMemory.put(pipe, dir, currentIndex);
        }
        // Updated before the validity checks so a hidden or out-of-range tab still counts as seen
        // and does not trigger a rebuild on every render.
        lastIndex = currentIndex;

        PipeType<?, ?>[] types = pipe.getPipeTypes();
        // Out-of-range index: clear state so tickUpgrade and the widgetsGone check stay idle.
        if (currentIndex < 0 || currentIndex >= types.length) {
            freqEditBox = null;
            panelMarker = null;
            return;
        }
        PipeType<?, ?> currentPipeType = types[currentIndex];
        OptimizerAPI.PipeExtensionData extData = OptimizerAPI.getData(currentPipeType);
        // A pipe type with no registered extension data is treated as having custom frequency
        // disabled.
        boolean isCustomFreqEnabled = extData != null && extData.isCustomFreqEnabled().get();

        if (!isCustomFreqEnabled) {
            freqEditBox = null;
            panelMarker = null;
            return;
        }

        int currentFreq = ((IOptimizedPipe) pipe).pipez_opt$getCustomFreq(dir, currentIndex);

        Font font = Minecraft.getInstance().font;
        Component correctionText = Component.translatable("gui.pipez_optimizer.transfer_correction");
        Component smartSleepText = Component.translatable("gui.pipez_optimizer.smart_sleep");
        boolean hasCorrectionFeature = extData.supportsCorrection();
        // Smart sleep is shown only when the config allows it and the pipe type resolves a
        // positive maximum sleep.
        boolean showSmartSleep = OptConfig.smartSleepToggleEnabled
                && OptimizerAPI.resolveMaxSleep(currentPipeType) > 0;
        int visibleSwitches = (hasCorrectionFeature ? 1 : 0) + (showSmartSleep ? 1 : 0);
        // At most one switch fits beside the frequency controls; two switches move to a second
        // row.
        boolean singleRow = visibleSwitches <= 1;

        int panelX = screen.getGuiLeft();
        // The panel sits above the GUI: one row is 22 high starting 25 above the top, two rows are
        // 42 high starting 45 above, leaving a 3-pixel gap either way.
        int panelY = singleRow ? screen.getGuiTop() - 25 : screen.getGuiTop() - 45;
        int panelHeight = singleRow ? 22 : 42;
        // Covers the label at +4 (50 wide), the edit box at +54 (30 wide) and the step buttons at
        // +86.
        int freqPartWidth = 98;
        // Text width plus a 4-pixel gap plus a 12-pixel box; a label 60 wide gives 76.
        int correctionCheckboxWidth = hasCorrectionFeature
                ? font.width(correctionText) + 4 + 12
                : 0;
        int smartSleepCheckboxWidth = showSmartSleep
                ? font.width(smartSleepText) + 4 + 12
                : 0;
        // The gap only exists on a single row that has a switch; the divider is drawn at its
        // middle.
        int dividerGap = singleRow && visibleSwitches > 0 ? 16 : 0;
        int singleRowSwitchWidth = correctionCheckboxWidth + smartSleepCheckboxWidth;
        int panelWidth;
        if (singleRow) {
            // For example, one 76-wide switch gives 98 + 16 + 76 + 6 = 196; no switches give 98 +
            // 6 = 104.
            panelWidth = freqPartWidth + dividerGap + singleRowSwitchWidth + 6;
        } else {
            int checkboxGap = 8;
            int row2Width = correctionCheckboxWidth + smartSleepCheckboxWidth;
            if (hasCorrectionFeature && showSmartSleep) row2Width += checkboxGap;
            // For example, switches 76 and 70 wide give a row of 76 + 70 + 8 = 154 and a panel of
            // 164.
            panelWidth = Math.max(freqPartWidth, row2Width) + 10;
        }

        AbstractWidget backgroundPanel = new AbstractWidget(panelX, panelY, panelWidth, panelHeight, Component.empty()) {
            @Override
            protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
                // Grey 1-pixel border, then a translucent dark fill inset by one pixel.
                guiGraphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF555555);
                guiGraphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xDD202020);
                if (singleRow) {
                    if (visibleSwitches > 0) {
                        int dividerX = getX() + freqPartWidth + dividerGap / 2;
                        guiGraphics.fill(dividerX, getY() + 3, dividerX + 1, getY() + height - 3, 0xFF555555);
                    }
                } else {
                    // Horizontal rule between the frequency row and the switch row, which starts
                    // at +24.
                    int dividerY = getY() + 21;
                    guiGraphics.fill(getX() + 4, dividerY, getX() + width - 4, dividerY + 1, 0xFF555555);
                }
                // Restores white shader colour and enables blending before the following widgets
                // draw.
                RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                RenderSystem.enableBlend();
            }

            @Override
            protected void updateWidgetNarration(NarrationElementOutput output) {
            }
        };
        // Inactive so it takes no clicks; added first, it is drawn beneath the widgets added after
        // it.
        backgroundPanel.active = false;
        screen.addRenderableWidget(backgroundPanel);
        panelMarker = backgroundPanel;

        if (hasCorrectionFeature) {
            boolean isCorrectionOn = ((IOptimizedPipe) pipe).pipez_opt$isTransferCorrectionEnabled(dir, currentIndex);
            // Single row: right of the divider gap; two rows: left edge of the second row.
            int correctionX = singleRow ? panelX + freqPartWidth + dividerGap : panelX + 4;
            int correctionY = singleRow ? panelY + 3 : panelY + 24;
            int correctionHeight = singleRow ? 16 : 14;
            TechCheckbox correctionBtn = new TechCheckbox(
                    correctionX, correctionY, correctionCheckboxWidth, correctionHeight,
                    correctionText,
                    isCorrectionOn,
                    checked -> {
                        // Sends to the server and also updates the client copy so a rebuilt panel
                        // shows the new state without waiting for a sync.
                        PacketDistributor.sendToServer(
                                new ToggleCorrectionPayload(pipe.getBlockPos(), dir, currentIndex, checked));
                        ((IOptimizedPipe) pipe).pipez_opt$setTransferCorrectionEnabled(dir, currentIndex, checked);
                    }
            );
            correctionBtn.setTooltip(Tooltip.create(Component.translatable("tooltip.pipez_optimizer.transfer_correction")));
            screen.addRenderableWidget(correctionBtn);
        }

        if (showSmartSleep) {
            // The pipe stores a "disabled" flag, so the checkbox shows its negation and the
            // callback negates it back.
            boolean isSmartSleepOff = ((IOptimizedPipe) pipe).pipez_opt$isSmartSleepDisabled(dir, currentIndex);
            int sleepX = singleRow
                    ? panelX + freqPartWidth + dividerGap
                    : hasCorrectionFeature ? panelX + 4 + correctionCheckboxWidth + 8 : panelX + 4;
            int sleepY = singleRow ? panelY + 3 : panelY + 24;
            int sleepHeight = singleRow ? 16 : 14;
            TechCheckbox smartSleepBtn = new TechCheckbox(
                    sleepX, sleepY, smartSleepCheckboxWidth, sleepHeight,
                    smartSleepText,
                    !isSmartSleepOff,
                    checked -> {
                        ((IOptimizedPipe) pipe).pipez_opt$setSmartSleepDisabled(dir, currentIndex, !checked);
                        PacketDistributor.sendToServer(
                                new ToggleSmartSleepPayload(pipe.getBlockPos(), dir, currentIndex, !checked));
                    }
            );
            smartSleepBtn.setTooltip(Tooltip.create(Component.translatable("tooltip.pipez_optimizer.smart_sleep")));
            screen.addRenderableWidget(smartSleepBtn);
        }

        // The label and edit box are on the top row in both layouts.
        StringWidget label = new StringWidget(panelX + 4, panelY + 6, 50, 10,
                Component.translatable("gui.pipez_optimizer.extract_freq"), font);
        label.setColor(0xFFFF55);
        screen.addRenderableWidget(label);

        EditBox editBox = new EditBox(font, panelX + 54, panelY + 3, 30, 16, Component.literal("Freq"));
        editBox.setValue(String.valueOf(currentFreq));
        // Digits only; empty is allowed so the field can be cleared, and onFreqChanged ignores it.
        editBox.setFilter(s -> s.isEmpty() || s.matches("\\d*"));
        // The responder fires on every value change, including setValue from the step buttons and
        // tickUpgrade, so those also send packets.
        editBox.setResponder(val -> onFreqChanged(screen, val));
        screen.addRenderableWidget(editBox);
        freqEditBox = editBox;
        // Recorded so tickUpgrade reacts only to later upgrade swaps.
        lastUpgradeItem = pipe.getUpgradeItem(dir).getItem();

        int btnX = panelX + 86;
        // The plus button caps at 200 and the minus button floors at 1; an empty box parses as 1,
        // so plus gives 2.
        screen.addRenderableWidget(new TinyOperationButton(btnX, panelY + 3, true,
                btn -> editBox.setValue(String.valueOf(Math.min(200, parseFreq(editBox.getValue()) + 1)))));
        screen.addRenderableWidget(new TinyOperationButton(btnX, panelY + 12, false,
                btn -> editBox.setValue(String.valueOf(Math.max(1, parseFreq(editBox.getValue()) - 1)))));
    }

    /**
     * When the upgrade item changes, shows the new tier's default frequency; if the box already
     * shows it, nothing is set and no packet is sent.
     */
    private static void tickUpgrade(ExtractScreen screen) {
        if (freqEditBox == null) return;
        ExtractContainer menu = screen.getMenu();
        PipeLogicTileEntity pipe = menu.getPipe();
        Direction dir = menu.getSide();
        Item currentUpgrade = pipe.getUpgradeItem(dir).getItem();
        if (currentUpgrade != lastUpgradeItem) {
            lastUpgradeItem = currentUpgrade;
            int currentIndex = ((ExtractScreenAccessor) screen).pipez_opt$getCurrentIndex();
            PipeType<?, ?>[] types = pipe.getPipeTypes();
            if (currentIndex < 0 || currentIndex >= types.length) return;
            PipeType<?, ?> currentPipeType = types[currentIndex];
            OptimizerAPI.PipeExtensionData extData = OptimizerAPI.getData(currentPipeType);
            // Without extension data the default is 1, matching onFreqChanged.
            int newDefaultFreq = extData != null ? extData.defaultFreq().apply(pipe.getUpgrade(dir)) : 1;
            int currentDisplayed = parseFreq(freqEditBox.getValue());
            if (currentDisplayed != newDefaultFreq) {
                // setValue fires onFreqChanged, which stores 0 because the value equals the
                // default.
                freqEditBox.setValue(String.valueOf(newDefaultFreq));
            }
        }
    }

    /**
     * Null, empty or unparseable text, such as a digit string too long for an int, yields 1.
     */
    private static int parseFreq(String val) {
        if (val == null || val.isEmpty()) return 1;
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private static void onFreqChanged(ExtractScreen screen, String val) {
        // Empty text is ignored so clearing the field while typing sends nothing.
        if (val.isEmpty()) return;
        // Clamped to 1..200 for sending only; "0" sends 1 and "500" sends 200, but the box text is
        // not rewritten.
        int freq = Math.min(200, Math.max(1, parseFreq(val)));
        ExtractContainer menu = screen.getMenu();
        PipeLogicTileEntity pipe = menu.getPipe();
        Direction dir = menu.getSide();
        BlockPos pos = pipe.getBlockPos();
        int currentIndex = ((ExtractScreenAccessor) screen).pipez_opt$getCurrentIndex();
        PipeType<?, ?>[] types = pipe.getPipeTypes();
        if (currentIndex < 0 || currentIndex >= types.length) return;
        PipeType<?, ?> currentPipeType = types[currentIndex];
        OptimizerAPI.PipeExtensionData extData = OptimizerAPI.getData(currentPipeType);
        int defaultFreq = extData != null ? extData.defaultFreq().apply(pipe.getUpgrade(dir)) : 1;
        // A value equal to the default is stored as 0; with default 5, typing 5 stores 0 and
        // typing 7 stores 7.
        int freqToSend = (freq == defaultFreq) ? 0 : freq;
        PacketDistributor.sendToServer(new SetFreqPayload(pos, dir, currentIndex, freqToSend));
        ((IOptimizedPipe) pipe).pipez_opt$setCustomFreq(dir, currentIndex, freqToSend);
    }
}
