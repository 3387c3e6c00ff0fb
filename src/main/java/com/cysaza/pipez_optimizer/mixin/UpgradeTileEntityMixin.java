/*
 * After setUpgradeItem stores a side's upgrade, asks the same pipe, as an IOptimizedPipe, to
 * recalculate the effective frequency of that side for indices 0 to 5.
 */
package com.cysaza.pipez_optimizer.mixin;

import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;

import de.maxhenkel.pipez.blocks.tileentity.UpgradeTileEntity;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Recalculates a side's effective frequencies when its upgrade changes.
 */
@Mixin(value = UpgradeTileEntity.class, remap = false)
public abstract class UpgradeTileEntityMixin {

    /**
     * This runs at RETURN so that the recalculation sees the new upgrade already stored.
     */
    @Inject(method = "setUpgradeItem", at = @At("RETURN"))
    private void pipez_opt$onSetUpgradeItem(Direction side, ItemStack upgrade, CallbackInfo ci) {
        for (int i = 0; i < 6; i++) ((IOptimizedPipe) (Object) this).pipez_opt$recalculateEffectiveFreq(side, i);
    }
}
