/*
 * Overrides a pipe type's per-side transfer rate from its optimizer extension data: before getRate
 * runs, the side's upgrade item goes through customRate, and a positive result becomes the return
 * value, which skips the original method.
 */
package com.cysaza.pipez_optimizer.mixin;

import com.cysaza.pipez_optimizer.api.OptimizerAPI;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the configured rates of the added upgrade tiers ({@code customRate} of the pipe type's extension data).
 */
@Mixin(value = PipeType.class, remap = false)
public abstract class PipeTypeMixin {

    /**
     * Only the overload taking a tile entity and a side is hooked, so calls to getRate with an
     * upgrade alone are not affected by this injection.
     */
    @Inject(method = "getRate(Lde/maxhenkel/pipez/blocks/tileentity/PipeLogicTileEntity;Lnet/minecraft/core/Direction;)I",
            at = @At("HEAD"), cancellable = true)
    private void pipez_opt$customRate(PipeLogicTileEntity tileEntity, Direction direction, CallbackInfoReturnable<Integer> cir) {
        OptimizerAPI.PipeExtensionData extData = OptimizerAPI.getData((PipeType<?, ?>) (Object) this);
        if (extData == null) return;
        int rate = extData.customRate().apply(tileEntity.getUpgradeItem(direction));
        // A result of zero or less falls back to the original getRate.
        if (rate > 0) cir.setReturnValue(rate);
    }
}
