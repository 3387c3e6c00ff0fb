/*
 * Declares per-filter caching hooks: one pair records a boolean outcome for an item stack, another
 * for a fluid stack, and a nullable DataComponentPatch can be stored, read and invalidated. The
 * result getters take no stack, so they return state held by the implementing object.
 */
package com.cysaza.pipez_optimizer.conduit;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

public interface IOptimizedFilter {
    boolean pipez_opt$hasItemCache(ItemStack stack);

    boolean pipez_opt$getItemCacheResult();

    void pipez_opt$setItemCache(ItemStack stack, boolean result);

    boolean pipez_opt$hasFluidCache(FluidStack stack);

    boolean pipez_opt$getFluidCacheResult();

    void pipez_opt$setFluidCache(FluidStack stack, boolean result);

    @Nullable
    DataComponentPatch pipez_opt$getExactPatch();

    void pipez_opt$setExactPatch(@Nullable DataComponentPatch patch);

    void pipez_opt$invalidateExactPatch();

    void pipez_opt$invalidateStackCache();

}
