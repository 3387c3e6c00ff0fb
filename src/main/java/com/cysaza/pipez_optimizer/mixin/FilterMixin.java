/*
 * Adds two caches to a pipe filter. The first is a one-entry memo of the last item and the last
 * fluid checked, each stored with the boolean result the caller supplied; entries are matched by
 * type and components, never by count or amount, and callers query them with the has methods
 * before reading the result. The second is a DataComponentPatch decoded lazily from exact-match
 * metadata and held in a three-state field. A built patch is carried to the filter returned by
 * copy(), and both caches are dropped after every setMetadata call.
 */
package com.cysaza.pipez_optimizer.mixin;

import com.cysaza.pipez_optimizer.conduit.IOptimizedFilter;
import com.cysaza.pipez_optimizer.util.FilterMatchingHelper;

import de.maxhenkel.pipez.Filter;

import javax.annotation.Nullable;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin on pipez.jar's {@link Filter} class.
 * Implements {@link IOptimizedFilter} with:
 * <ul>
 *   <li>Per-filter exact-metadata DataComponentPatch caching (avoids NBT→Patch conversion per stack)</li>
 *   <li>Single-entry last-checked-stack cache (same stack in & out → skip re-check)</li>
 *   <li>Cache propagation via copy()</li>
 * </ul>
 */
@Mixin(value = Filter.class, remap = false)
public abstract class FilterMixin implements IOptimizedFilter {

    /**
     * getExactPatch decodes this tag; setMetadata clears both caches after it stores a new value
     * here.
     */
    @Shadow @Nullable protected CompoundTag metadata;

    @Shadow public abstract boolean isExactMetadata();
    @Shadow public abstract void setMetadata(@Nullable CompoundTag metadata);

    /**
     * The result fields mean something only after the matching has check succeeds;
     * invalidateStackCache resets each pair to EMPTY and false.
     */
    @Unique private ItemStack pipez_opt$lastCheckedItem = ItemStack.EMPTY;
    @Unique private boolean pipez_opt$lastItemCheckResult = false;
    @Unique private FluidStack pipez_opt$lastCheckedFluid = FluidStack.EMPTY;
    @Unique private boolean pipez_opt$lastFluidCheckResult = false;

    /**
     * Cached DataComponentPatch for exact-metadata filters.
     * State: -1 = unknown, 0 = cached null (no valid patch), 1 = cached non-null.
     */
    @Unique private int pipez_opt$exactPatchState = -1;
    @Unique private DataComponentPatch pipez_opt$exactPatch;

    // ── IOptimizedFilter implementation ───────────────────────────────────────

    @Override
    public boolean pipez_opt$hasItemCache(ItemStack stack) {
        // Count takes no part in this comparison, so a stack of 64 hits an entry stored from a
        // stack of 1 with the same item and components.
        return ItemStack.isSameItemSameComponents(pipez_opt$lastCheckedItem, stack);
    }

    @Override
    public boolean pipez_opt$getItemCacheResult() {
        return pipez_opt$lastItemCheckResult;
    }

    @Override
    public void pipez_opt$setItemCache(ItemStack stack, boolean result) {
        // Normalize count to 1 so item presence is the dedup key, not stack size.
        pipez_opt$lastCheckedItem = stack.copyWithCount(1);
        pipez_opt$lastItemCheckResult = result;
    }

    @Override
    public boolean pipez_opt$hasFluidCache(FluidStack stack) {
        // Amount takes no part in this comparison either, so the amount of 1 written on store
        // never blocks a match.
        return FluidStack.isSameFluidSameComponents(pipez_opt$lastCheckedFluid, stack);
    }

    @Override
    public boolean pipez_opt$getFluidCacheResult() {
        return pipez_opt$lastFluidCheckResult;
    }

    @Override
    public void pipez_opt$setFluidCache(FluidStack stack, boolean result) {
        // The stack is copied before its amount is set to 1, so the caller's stack keeps its
        // amount; this mirrors the count normalization done for items.
        pipez_opt$lastCheckedFluid = stack.copy();
        pipez_opt$lastCheckedFluid.setAmount(1);
        pipez_opt$lastFluidCheckResult = result;
    }

    @Override
    @Nullable
    public DataComponentPatch pipez_opt$getExactPatch() {
        // A non-exact filter or missing metadata returns null before the state is read, and the
        // state is left as it was.
        if (!isExactMetadata() || metadata == null) return null;
        if (pipez_opt$exactPatchState == 0) return null;
        if (pipez_opt$exactPatchState == 1) return pipez_opt$exactPatch;
        // Without a running server there are no registries to decode against, so null is returned
        // without setting the state, and a later call tries again.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        DataComponentPatch patch = FilterMatchingHelper.decodePatch(server.registryAccess(), metadata);
        // A patch that fails to decode, or does not re-encode to the same metadata, is recorded as
        // state 0, so the failed decode is not repeated until the next invalidation.
        if (patch == null
                || !FilterMatchingHelper.verifyPatchRoundTrip(server.registryAccess(), metadata, patch)) {
            pipez_opt$exactPatchState = 0;
            return null;
        }
        pipez_opt$exactPatch = patch;
        pipez_opt$exactPatchState = 1;
        return pipez_opt$exactPatch;
    }

    @Override
    public void pipez_opt$setExactPatch(@Nullable DataComponentPatch patch) {
        pipez_opt$exactPatch = patch;
        // Installs a patch from outside, as copyCache does; null records a known-absent patch
        // (state 0) rather than the unknown state.
        pipez_opt$exactPatchState = (patch != null) ? 1 : 0;
    }

    @Override
    public void pipez_opt$invalidateExactPatch() {
        // Back to unknown, so the next getExactPatch decodes the metadata again.
        pipez_opt$exactPatchState = -1;
        pipez_opt$exactPatch = null;
    }

    @Override
    public void pipez_opt$invalidateStackCache() {
        pipez_opt$lastCheckedItem = ItemStack.EMPTY;
        pipez_opt$lastItemCheckResult = false;
        pipez_opt$lastCheckedFluid = FluidStack.EMPTY;
        pipez_opt$lastFluidCheckResult = false;
    }

    // ── Cache propagation and invalidation ────────────────────────────────────

    /**
     * After copy(), propagate the exact-patch cache from this filter to the new copy.
     */
    @Inject(method = "copy", at = @At("RETURN"))
    private void pipez_opt$copyCache(CallbackInfoReturnable<Filter<?, ?>> cir) {
        // Only a built patch (state 1) is handed over; for an unknown or failed state, the copy
        // works out its own patch from its own metadata.
        if (this.pipez_opt$exactPatchState == 1 && cir.getReturnValue() instanceof IOptimizedFilter copied) {
            copied.pipez_opt$setExactPatch(this.pipez_opt$exactPatch);
        }
    }

    /**
     * After setMetadata(), invalidate all caches since metadata changed.
     */
    @Inject(method = "setMetadata", at = @At("RETURN"))
    private void pipez_opt$onSetMetadata(@Nullable CompoundTag metadata, CallbackInfo ci) {
        // Runs after the new tag is stored; the patch is rebuilt lazily from it, and stack results
        // computed against the old tag are discarded.
        this.pipez_opt$invalidateExactPatch();
        this.pipez_opt$invalidateStackCache();
    }
}
