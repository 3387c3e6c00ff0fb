package com.cysaza.pipez_optimizer.api;

import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;
import com.cysaza.pipez_optimizer.conduit.IOptimizedSortedConnections;
import com.cysaza.pipez_optimizer.util.CompactNumbers;
import com.cysaza.pipez_optimizer.util.RateTooltip;

import de.maxhenkel.pipez.Upgrade;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Central registry + query API for other mods to integrate with pipez-optimizer.
 *
 * <p>Register your own {@link PipeType} with {@link #register} to attach
 * {@link PipeExtensionData} to it.
 */
public class OptimizerAPI {
    /**
     * Used when a type has no registered data or registered a null maxSleep supplier.
     */
    public static final int DEFAULT_MAX_SLEEP = 40;

    /**
     * Per-pipe-type extension data.
     *
     * @param isCustomFreqEnabled   config toggle for tick-rate slider
     * @param defaultFreq           returns default freq for a given upgrade
     * @param rateTranslationKey    translation key for rate tooltip
     * @param customRate            returns custom rate for a given ItemStack (-1 = use default)
     * @param customTooltip         optional full override for upgrade tooltip
     * @param maxSleep              if null, defaults to DEFAULT_MAX_SLEEP
     * @param supportsCorrection    whether this pipe supports transfer correction
     */
    public record PipeExtensionData(
            Supplier<Boolean> isCustomFreqEnabled,
            Function<Upgrade, Integer> defaultFreq,
            String rateTranslationKey,
            Function<ItemStack, Integer> customRate,
            BiFunction<ItemStack, Boolean, Component> customTooltip,
            IntSupplier maxSleep,
            boolean supportsCorrection
    ) {
        /** 5-arg constructor (maxSleep defaults to null, supportsCorrection to true). */
        public PipeExtensionData(
                Supplier<Boolean> isCustomFreqEnabled,
                Function<Upgrade, Integer> defaultFreq,
                String rateTranslationKey,
                Function<ItemStack, Integer> customRate,
                Function<ItemStack, Component> customTooltip
        ) {
            // Adapts a one-argument tooltip to the two-argument form and ignores the compact flag.
            // A null tooltip stays null, and maxSleep is null, so DEFAULT_MAX_SLEEP applies.
            this(isCustomFreqEnabled, defaultFreq, rateTranslationKey, customRate,
                    customTooltip == null ? null : (stack, compact) -> customTooltip.apply(stack), null, true);
        }
    }

    /**
     * Keys are compared by reference, so lookups must use the same PipeType instance that was
     * registered, such as the shared INSTANCE objects.
     */
    private static final IdentityHashMap<PipeType<?, ?>, PipeExtensionData> REGISTRY = new IdentityHashMap<>();

    /** Registered pipe types in registration order. */
    private static final List<PipeType<?, ?>> ORDERED_KEYS = new ArrayList<>();

    /**
     * A fixed US locale keeps grouping independent of the host locale, for example 1234567 becomes
     * "1,234,567".
     */
    private static final NumberFormat EXACT_FORMATTER = NumberFormat.getInstance(Locale.US);

    public static void register(PipeType<?, ?> pipeType, PipeExtensionData data) {
        // Registering the same type again replaces its data but keeps its original position and
        // never adds a duplicate to the ordered list.
        if (!REGISTRY.containsKey(pipeType)) {
            ORDERED_KEYS.add(pipeType);
        }
        REGISTRY.put(pipeType, data);
    }

    public static PipeExtensionData getData(PipeType<?, ?> pipeType) {
        return REGISTRY.get(pipeType);
    }

    /** Resolves effective max sleep. Returns 0 if sleep is disabled for this pipe type. */
    public static int resolveMaxSleep(PipeType<?, ?> pipeType) {
        PipeExtensionData data = REGISTRY.get(pipeType);
        // A type with no data at all counts as sleep-enabled with 40, not disabled. Only a
        // supplier that returns a value of 0 or less turns sleep off.
        if (data == null || data.maxSleep() == null) return DEFAULT_MAX_SLEEP;
        int v = data.maxSleep().getAsInt();
        // Any non-positive value, for example -5, collapses to 0, which isSleepEnabled treats as
        // disabled.
        return v <= 0 ? 0 : v;
    }

    public static boolean isSleepEnabled(PipeType<?, ?> pipeType) {
        return resolveMaxSleep(pipeType) > 0;
    }

    /**
     * Formats a long number either compactly or exactly (US grouping).
     */
    public static String formatNumber(long value, boolean compact) {
        if (!compact) return EXACT_FORMATTER.format(value);
        return CompactNumbers.format(value);
    }

    // ── Query ──

    /**
     * Returns sorted connections if the BlockEntity implements {@link IOptimizedSortedConnections}
     * and has sorted data for the given direction + pipeType; otherwise returns {@code fallback}.
     */
    public static List<PipeTileEntity.Connection> getSortedConnections(
            BlockEntity te, Direction side, PipeType<?, ?> pipeType,
            List<PipeTileEntity.Connection> fallback) {
        if (te instanceof IOptimizedSortedConnections sorted) {
            List<PipeTileEntity.Connection> result = sorted.pipez_opt$getSortedConnections(side, pipeType);
            // A null result means there is no sorted data for this side and type. The caller's
            // fallback is returned unchanged, even if it is null.
            if (result != null) return result;
        }
        return fallback;
    }

    /**
     * Returns all registered pipe types in priority order (Item → Fluid → Energy → Gas → others),
     * ties kept in registration order.
     */
    public static List<PipeType<?, ?>> getRegisteredPipes() {
        // Sorting a copy leaves ORDERED_KEYS in registration order, which the tie-break below
        // depends on. Each call returns a new list.
        List<PipeType<?, ?>> sorted = new ArrayList<>(ORDERED_KEYS);
        sorted.sort((a, b) -> {
            int pa = getPriority(a);
            int pb = getPriority(b);
            if (pa != pb) return Integer.compare(pa, pb);
            // The tie-break uses indexOf, which is a linear scan per comparison. The cost grows
            // with the square of the number of registered types.
            return Integer.compare(ORDERED_KEYS.indexOf(a), ORDERED_KEYS.indexOf(b));
        });
        return sorted;
    }

    private static int getPriority(PipeType<?, ?> pipe) {
        // Priority is matched by simple class name only. A subclass with another name falls to
        // 100, and an unrelated class with one of these names gets that class's priority.
        return switch (pipe.getClass().getSimpleName()) {
            case "ItemPipeType" -> 1;
            case "FluidPipeType" -> 2;
            case "EnergyPipeType" -> 3;
            case "GasPipeType" -> 4;
            default -> 100;
        };
    }

    // ── Query: Write-Through API ──

    /**
     * Marks a connection as successful.
     * No-op if the BlockEntity does not implement {@link IOptimizedPipe}.
     */
    public static void markSuccessful(BlockEntity te, Direction side, int pipeIndex) {
        if (te instanceof IOptimizedPipe opt) opt.pipez_opt$markSuccessful(side, pipeIndex);
    }

    /**
     * Adds a failure penalty.
     * No-op if the BlockEntity does not implement {@link IOptimizedPipe}.
     */
    public static void addPenalty(BlockEntity te, Direction side, int pipeIndex) {
        if (te instanceof IOptimizedPipe opt) opt.pipez_opt$addPenalty(side, pipeIndex);
    }

    /**
     * Returns {@code true} if the destination at (side, destPos) is awake.
     * Returns {@code true} if the BlockEntity does not
     * implement {@link IOptimizedPipe} (safe default — nothing is filtered).
     */
    public static boolean isDestAwake(BlockEntity te, Direction side, BlockPos destPos, int pipeIndex) {
        // With no optimizer support, every destination is reported awake, so callers never skip
        // one.
        if (te instanceof IOptimizedPipe opt) return opt.pipez_opt$isDestAwake(side, destPos, pipeIndex);
        return true;
    }

    /**
     * Records a successful transfer to a destination.
     * No-op if the BlockEntity does not implement {@link IOptimizedPipe}.
     */
    public static void markDestSuccess(BlockEntity te, Direction side, BlockPos destPos, int pipeIndex) {
        if (te instanceof IOptimizedPipe opt) opt.pipez_opt$markDestSuccess(side, destPos, pipeIndex);
    }

    /**
     * Adds a failure penalty to a destination.
     * No-op if the BlockEntity does not implement {@link IOptimizedPipe}.
     */
    public static void markDestPenalty(BlockEntity te, Direction side, BlockPos destPos, int pipeIndex) {
        if (te instanceof IOptimizedPipe opt) opt.pipez_opt$markDestPenalty(side, destPos, pipeIndex);
    }

    // ── Query: Freq API ──

    /**
     * Returns the custom tick interval for the given connection.
     * Returns -1 if the TileEntity does not support OptimizerAPI.
     */
    public static int getEffectiveFreq(BlockEntity te, Direction side, int pipeIndex) {
        // A result of -1 means unsupported, so callers should fall back to their own interval.
        if (te instanceof IOptimizedPipe opt) return opt.pipez_opt$getCustomFreq(side, pipeIndex);
        return -1;
    }

    /**
     * Returns whether transfer correction is enabled for the given connection.
     * Returns {@code false} if the TileEntity does not support OptimizerAPI.
     */
    public static boolean isTransferCorrectionEnabled(BlockEntity te, Direction side, int pipeIndex) {
        // Correction is reported off when the block entity has no optimizer support.
        if (te instanceof IOptimizedPipe opt) return opt.pipez_opt$isTransferCorrectionEnabled(side, pipeIndex);
        return false;
    }

    // ── Tooltip helpers ──

    public static Component formatRateTooltip(String rateTranslationKey, Object rate, Object speed) {
        return RateTooltip.format(rateTranslationKey, rate, speed);
    }
}
