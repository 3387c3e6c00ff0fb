/*
 * Decides whether an item, fluid or chemical stack may pass a pipe connection, given that
 * connection's filters. Each canInsert overload wraps a stack-specific matcher and hands it to
 * canInsertInternal, which combines the results of inverted and normal filters. Item and fluid
 * filters without metadata test only their tag. Filters with metadata go through a result cache on
 * the filter (IOptimizedFilter) and, on a miss, through an exact or fuzzy NbtCompare of the
 * metadata against the stack's encoded component patch from getTag. decodePatch and
 * verifyPatchRoundTrip turn metadata into a DataComponentPatch and check that it encodes back to
 * the same tag.
 */
package com.cysaza.pipez_optimizer.util;

import com.mojang.datafixers.util.Pair;
import com.cysaza.pipez_optimizer.conduit.IOptimizedFilter;

import de.maxhenkel.pipez.Filter;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;
import de.maxhenkel.pipez.corelib.tag.Tag;

import java.util.List;

import javax.annotation.Nullable;

import mekanism.api.chemical.ChemicalStack;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Core filter matching algorithms.
 * <p>
 * Filters without metadata only check their tag. Filters with metadata cache
 * their last match result per filter instance, so repeated checks skip the
 * NBT comparison.
 */
public final class FilterMatchingHelper {

    private FilterMatchingHelper() {
    }

    /**
     * The lookup provider is carried into the matcher because metadata matching encodes the
     * stack's components through registry-aware codecs.
     */
    public static boolean canInsert(PipeType pipeType, HolderLookup.Provider lookupProvider, PipeTileEntity.Connection connection, ItemStack stack, List<Filter<?, ?>> filters) {
        return canInsertInternal(pipeType, connection, filters, filter -> matchesItem(lookupProvider, pipeType, filter, stack));
    }

    public static boolean canInsert(PipeType pipeType, HolderLookup.Provider lookupProvider, PipeTileEntity.Connection connection, FluidStack stack, List<Filter<?, ?>> filters) {
        return canInsertInternal(pipeType, connection, filters, filter -> matchesFluid(lookupProvider, pipeType, filter, stack));
    }

    /**
     * Chemical filters only test their tag, so metadata is never consulted, and a filter with no
     * tag accepts every chemical.
     */
    public static boolean canInsertGas(PipeType pipeType, PipeTileEntity.Connection connection, ChemicalStack stack, List<Filter<?, ?>> filters) {
        return canInsertInternal(pipeType, connection, filters, filter -> {
            Tag tag = filter.getTag();
            return tag == null || tag.contains(stack.getChemical());
        });
    }

    /**
     * Lets the single filter loop in canInsertInternal serve item, fluid and chemical stacks
     * alike.
     */
    @FunctionalInterface
    private interface Matcher {
        boolean test(Filter<?, ?> filter);
    }

    /**
     * Returns false as soon as any applicable inverted filter matches. Otherwise it needs at least
     * one applicable normal filter to match, if any normal filter applies. For example, with one
     * normal filter that misses and one inverted filter that misses, the result is false. With no
     * applicable filters, or an empty list, the result is true.
     */
    private static boolean canInsertInternal(PipeType pipeType, PipeTileEntity.Connection connection, List<Filter<?, ?>> filters, Matcher matcher) {
        boolean hasNormal = false;
        boolean normalMatched = false;
        int n = filters.size();
        for (int i = 0; i < n; i++) {
            Filter<?, ?> filter = filters.get(i);
            // Filters that do not apply to this connection neither block the stack nor count
            // toward the normal-filter requirement.
            if (!pipeType.matchesConnection(connection, filter)) {
                continue;
            }
            boolean matches = matcher.test(filter);
            if (filter.isInvert()) {
                if (matches) return false;
            } else {
                hasNormal = true;
                if (matches) normalMatched = true;
            }
        }
        return !hasNormal || normalMatched;
    }

    // ==================== Item Matching ====================

    /**
     * Item matching. Filters with metadata look up their cached result for the
     * given stack first; on a miss the actual matching runs and its result is cached.
     */
    public static boolean matchesItem(HolderLookup.Provider lookupProvider, PipeType pipeType, Filter<?, ?> filter, ItemStack stack) {
        CompoundTag metadata = filter.getMetadata();
        if (metadata == null) {
            // Non-metadata filter: a single tag check, no caching
            Tag tag = filter.getTag();
            return tag == null || tag.contains(stack.getItem());
        }

        // Metadata filter: use Filter instance cache
        IOptimizedFilter optFilter = (IOptimizedFilter) filter;
        if (optFilter.pipez_opt$hasItemCache(stack)) {
            return optFilter.pipez_opt$getItemCacheResult();
        }

        // Cache miss: execute the matching logic
        boolean result = matchesItemUncached(lookupProvider, filter, metadata, stack);
        // False results are cached as well as true ones, so a rejected stack is also answered from
        // the cache on the next check.
        optFilter.pipez_opt$setItemCache(stack, result);
        return result;
    }

    /**
     * Actual item matching logic (executed only on cache miss).
     * Contains exact / fuzzy comparison and patch detection.
     */
    private static boolean matchesItemUncached(HolderLookup.Provider lookupProvider, Filter<?, ?> filter, CompoundTag metadata, ItemStack stack) {
        Tag tag = filter.getTag();

        // Exact mode demands the stack's component data equal the metadata. Fuzzy mode only needs
        // every metadata entry to appear in the stack's data.
        if (filter.isExactMetadata()) {
            if (tag != null && !tag.contains(stack.getItem())) {
                return false;
            }

            // Fast path: an equal component patch proves a match without encoding to NBT. A size
            // mismatch or unequal patch does not reject the stack; it falls through to the NBT
            // comparison, so this step can only shortcut to true.
            DataComponentPatch patch = ((IOptimizedFilter) filter).pipez_opt$getExactPatch();

            if (patch != null) {
                DataComponentPatch stackPatch = stack.getComponentsPatch();

                if (stackPatch.size() == patch.size() && stackPatch.equals(patch)) {
                    return true;
                }
            }


            // A stack with no component changes yields an empty tag here, so it matches exactly
            // only when the metadata is empty too.
            CompoundTag stackNBT = getTag(lookupProvider, stack);

            if (!NbtCompare.exactCompare(metadata, stackNBT)) {
                return false;
            }


        } else {
            if (tag != null && !tag.contains(stack.getItem())) {
                return false;
            }

            CompoundTag stackNBT = getTag(lookupProvider, stack);

            // For example, metadata {a:1} matches stack data {a:1,b:2} but not {} or {b:2}. Empty
            // metadata matches a stack with no data.
            if (stackNBT.isEmpty()) {
                if (metadata.size() > 0) {
                    return false;
                }
            } else if (stackNBT.size() < metadata.size()) {
                return false;
            } else if (!NbtCompare.fuzzyCompare(metadata, stackNBT)) {
                return false;
            }

        }

        // Tag is checked again after the metadata comparison
        if (tag != null) {
            return tag.contains(stack.getItem());
        }
        return true;
    }

    // ==================== Fluid Matching ====================

    public static boolean matchesFluid(HolderLookup.Provider lookupProvider, PipeType pipeType, Filter<?, ?> filter, FluidStack stack) {
        CompoundTag metadata = filter.getMetadata();
        if (metadata == null) {
            Tag tag = filter.getTag();
            return tag == null || tag.contains(stack.getFluid());
        }

        // Use only the fluid cache slot of the Filter
        IOptimizedFilter optFilter = (IOptimizedFilter) filter;
        if (optFilter.pipez_opt$hasFluidCache(stack)) {
            return optFilter.pipez_opt$getFluidCacheResult();
        }

        boolean result = matchesFluidUncached(lookupProvider, filter, metadata, stack);
        optFilter.pipez_opt$setFluidCache(stack, result);
        return result;
    }

    /**
     * Mirrors matchesItemUncached step for step with fluid lookups, so a change to one comparison
     * rule has to be made in both methods to keep items and fluids consistent.
     */
    private static boolean matchesFluidUncached(HolderLookup.Provider lookupProvider, Filter<?, ?> filter, CompoundTag metadata, FluidStack stack) {
        Tag tag = filter.getTag();

        if (filter.isExactMetadata()) {
            if (tag != null && !tag.contains(stack.getFluid())) {
                return false;
            }

            DataComponentPatch patch = ((IOptimizedFilter) filter).pipez_opt$getExactPatch();

            if (patch != null) {
                DataComponentPatch stackPatch = stack.getComponentsPatch();

                if (stackPatch.size() == patch.size() && stackPatch.equals(patch)) {
                    return true;
                }
            }

            CompoundTag stackNBT = getTag(lookupProvider, stack);

            if (!NbtCompare.exactCompare(metadata, stackNBT)) {
                return false;
            }

        } else {
            if (tag != null && !tag.contains(stack.getFluid())) {
                return false;
            }

            CompoundTag stackNBT = getTag(lookupProvider, stack);

            if (stackNBT.isEmpty()) {
                if (metadata.size() > 0) {
                    return false;
                }
            } else if (stackNBT.size() < metadata.size()) {
                return false;
            } else if (!NbtCompare.fuzzyCompare(metadata, stackNBT)) {
                return false;
            }

        }

        if (tag != null) {
            return tag.contains(stack.getFluid());
        }
        return true;
    }

    // ==================== NBT Utilities ====================

    /**
     * Gets the component data of an ItemStack.
     * <p>
     * Returns a new empty CompoundTag on encoding failure.
     */
    public static CompoundTag getTag(HolderLookup.Provider lookupProvider, ItemStack stack) {
        // Skips the codec when the stack carries no component changes and returns a fresh tag, so
        // callers never share one instance.
        if (stack.isComponentsPatchEmpty()) {
            return new CompoundTag();
        }
        // NbtOps encodes a component patch as a compound. If encoding fails, result() is empty and
        // an empty tag is returned, so matching then treats the stack as if it had no component
        // data.
        return (CompoundTag) DataComponentPatch.CODEC.encodeStart(lookupProvider.createSerializationContext(NbtOps.INSTANCE), stack.getComponentsPatch())
                .result()
                .orElseGet(CompoundTag::new);
    }

    /**
     * Gets the component data of a FluidStack.
     * <p>
     * Returns a new empty CompoundTag on encoding failure.
     */
    public static CompoundTag getTag(HolderLookup.Provider lookupProvider, FluidStack stack) {
        if (stack.isComponentsPatchEmpty()) {
            return new CompoundTag();
        }
        return (CompoundTag) DataComponentPatch.CODEC.encodeStart(lookupProvider.createSerializationContext(NbtOps.INSTANCE), stack.getComponentsPatch())
                .result()
                .orElseGet(CompoundTag::new);
    }

    /**
     * Attempts to decode a DataComponentPatch from a CompoundTag.
     * Returns null on failure.
     */
    @Nullable
    public static DataComponentPatch decodePatch(HolderLookup.Provider lookupProvider, CompoundTag metadata) {
        // decode yields a pair of the value and the leftover input; only the decoded patch is
        // kept, and any decode error gives null.
        return DataComponentPatch.CODEC.decode(lookupProvider.createSerializationContext(NbtOps.INSTANCE), metadata)
                .result()
                .map(Pair::getFirst)
                .orElse(null);
    }

    /**
     * Verifies that a DataComponentPatch encodes back to the same CompoundTag.
     * Returns false if encoding fails or the result doesn't match.
     */
    public static boolean verifyPatchRoundTrip(HolderLookup.Provider lookupProvider, CompoundTag metadata, DataComponentPatch patch) {
        // Both an encoding failure (null) and a non-compound encoding fail the instanceof check
        // below and give false.
        Object reEncoded = DataComponentPatch.CODEC.encodeStart(lookupProvider.createSerializationContext(NbtOps.INSTANCE), patch)
                .result()
                .orElse(null);
        if (reEncoded instanceof CompoundTag encoded) {
            // exactCompare ignores list order and repeats, so a patch whose lists come back
            // reordered still passes this check.
            return NbtCompare.exactCompare(metadata, encoded);
        }
        return false;
    }

}
