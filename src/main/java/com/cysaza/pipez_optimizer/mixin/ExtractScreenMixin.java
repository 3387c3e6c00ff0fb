package com.cysaza.pipez_optimizer.mixin;

import com.cysaza.pipez_optimizer.config.OptConfig;
import com.cysaza.pipez_optimizer.util.LastTabMemory;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.gui.ExtractContainer;
import de.maxhenkel.pipez.gui.ExtractScreen;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Restores the last-selected tab per pipe and side when an {@link ExtractScreen} is constructed, using the
 * shared {@link LastTabMemory} store.
 *
 * <p>Only acts when the {@link ExtractContainer} reports {@code getIndex() == -1} and the remembered index
 * is within the pipe's type count. Disabled when {@code OptConfig.rememberLastTabEnabled} is off; any error
 * is swallowed so screen construction is never affected.
 */
@Mixin(value = ExtractScreen.class, remap = false)
public class ExtractScreenMixin {

    /**
     * Writing this shadow field changes the screen's own selected tab.
     */
    @Shadow
    private int currentindex;

    /**
     * At TAIL the constructor's own assignment of currentindex has already run, so the restored
     * value is not overwritten afterwards.
     */
    @Inject(
            method = "<init>",
            at = @At("TAIL"),
            // Optional hook: a missing target is tolerated instead of failing.
            require = 0, expect = 0
    )
    private void pipez_opt$restoreLastTab(ExtractContainer container, Inventory playerInventory, Component title, CallbackInfo ci) {
        // The flag is read on every construction, so changing it affects the next screen that
        // opens.
        if (!OptConfig.rememberLastTabEnabled) {
            return;
        }
        try {
            if (container == null) {
                return;
            }
            // Only restore when the container opens on the default (-1) tab.
            if (container.getIndex() != -1) {
                return;
            }
            // A removed pipe is skipped so no index is restored against a stale tile.
            PipeLogicTileEntity pipe = container.getPipe();
            if (pipe == null || pipe.isRemoved()) {
                return;
            }
            Integer remembered = LastTabMemory.get(pipe, container.getSide());
            if (remembered == null) {
                return; // nothing remembered for this pipe/side: leave the default
            }
            if (remembered < 0 || remembered >= pipe.getPipeTypes().length) {
                return; // bounds guard: out-of-range index -> leave default
            }
            // The check above guarantees this index is within the pipe's types.
            this.currentindex = remembered;
        } catch (Throwable t) {
            // Never break menu construction over a UI memory feature.
        }
    }
}
