/*
 * Throttles pipe work for each side and pipe type with an adaptive backoff. shouldWork is
 * cancelled with false until the slot's scheduled tick. Callers report each attempt through
 * markSuccessful, which reschedules at the configured interval and resets the backoff, or through
 * addPenalty, which grows the wait toward a per-type maximum. A second backoff, keyed by pipe type
 * index and block position, lets callers skip single destinations through isDestAwake. The
 * interval and the sleep-disable flag come from pipez_opt$getCustomFreq and
 * pipez_opt$isSmartSleepDisabled, which PipeTileEntityMixin implements.
 */
package com.cysaza.pipez_optimizer.mixin;

import com.cysaza.pipez_optimizer.api.OptimizerAPI;
import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.UpgradeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import java.util.IdentityHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 防卡死 + 自定义频率 + 传输加速 优化的 Mixin。
 * 实现 IOptimizedPipe 接口供 conduit 侧调用。
 */
@Mixin(value = PipeLogicTileEntity.class, remap = false)
public abstract class PipeLogicTileEntityMixin extends UpgradeTileEntity implements IOptimizedPipe {

    /**
     * Mixin never instantiates this class; the constructor only satisfies Java's rule that a
     * superclass constructor be called.
     */
    public PipeLogicTileEntityMixin() {
        super(null, null, null);
    }

    @Shadow
    public abstract int getIndex(PipeType<?, ?> pipeType);

    // slot = side_3DDataValue * 6 + pipeIndex
    @Unique
    private final long[] pipez_opt$nextRunTime = new long[36];
    /**
     * Current backoff wait in ticks for each slot; 0 means no failure since the last success, so
     * addPenalty starts from the configured interval.
     */
    @Unique
    private final int[] pipez_opt$penalty = new int[36];
    @Unique
    private final int[] pipez_opt$lastSlot = new int[36];
    /**
     * Filled once in onInit; keys compare by identity, so only the exact PipeType instances the
     * tile was built with hit the cache.
     */
    @Unique
    private final IdentityHashMap<PipeType<?, ?>, Integer> pipez_opt$indexCache = new IdentityHashMap<>();
    // Lazy-allocated: only created when a destination penalty is first recorded
    @Unique
    private Object2LongOpenHashMap<BlockPos>[] pipez_opt$destSleep;
    @Unique
    private Object2IntOpenHashMap<BlockPos>[] pipez_opt$destPenalty;

    /**
     * Creates all six per-type maps together, so after this call every index 0..5 is non-null;
     * markDestSuccess and isDestAwake test the field instead, so reads never allocate.
     */
    @Unique
    private Object2LongOpenHashMap<BlockPos>[] pipez_opt$destSleepMaps() {
        if (pipez_opt$destSleep == null) {
            @SuppressWarnings("unchecked")
            Object2LongOpenHashMap<BlockPos>[] arr = new Object2LongOpenHashMap[6];
            for (int i = 0; i < 6; i++) arr[i] = new Object2LongOpenHashMap<>();
            pipez_opt$destSleep = arr;
        }
        return pipez_opt$destSleep;
    }

    @Unique
    private Object2IntOpenHashMap<BlockPos>[] pipez_opt$destPenaltyMaps() {
        if (pipez_opt$destPenalty == null) {
            @SuppressWarnings("unchecked")
            Object2IntOpenHashMap<BlockPos>[] arr = new Object2IntOpenHashMap[6];
            for (int i = 0; i < 6; i++) arr[i] = new Object2IntOpenHashMap<>();
            pipez_opt$destPenalty = arr;
        }
        return pipez_opt$destPenalty;
    }

    // 缓存 pipeType->index 映射，避免反复线性搜索所有类型
    // 构造函数初始化：计算各面的有效频率
    @Inject(method = "<init>", at = @At("TAIL"))
    private void onInit(BlockEntityType<?> tileEntityTypeIn, PipeType<?, ?>[] types, BlockPos pos, BlockState state, CallbackInfo ci) {
        // Runs at the end of the constructor, so getPipeTypes already returns the types; slots for
        // indices at or above types.length are not computed here.
        for (Direction side : Direction.values()) {
            for (int i = 0; i < types.length; i++) {
                pipez_opt$recalculateEffectiveFreq(side, i);
            }
        }
        for (int i = 0; i < types.length; i++) {
            pipez_opt$indexCache.put(types[i], i);
        }
    }

    @Unique
    private int pipez_opt$getIndexCached(PipeType<?, ?> pipeType) {
        Integer cached = pipez_opt$indexCache.get(pipeType);
        // A type not seen in the constructor falls back to the tile's own getIndex lookup.
        return cached != null ? cached : this.getIndex(pipeType);
    }

    @Unique
    private static int pipez_opt$slot(Direction side, int pipeIndex) {
        // Indices outside 0..5 return -1, which every caller treats as having no state. Example: a
        // side with 3D data value 2 and pipe index 3 maps to slot 15.
        if (pipeIndex < 0 || pipeIndex > 5) return -1;
        return side.get3DDataValue() * 6 + pipeIndex;
    }

    // 根据管道类型动态获取最大休眠时间，未知类型默认 40
    @Unique
    private int pipez_opt$getMaxSleep(int pipeIndex) {
        PipeType<?, ?>[] types = ((PipeLogicTileEntity) (Object) this).getPipeTypes();
        if (pipeIndex >= 0 && pipeIndex < types.length) {
            return OptimizerAPI.resolveMaxSleep(types[pipeIndex]);
        }
        return OptimizerAPI.DEFAULT_MAX_SLEEP;
    }

    // ===== IOptimizedPipe 实现 =====

    @Override
    public void pipez_opt$markSuccessful(Direction side, int pipeIndex) {
        int idx = pipez_opt$slot(side, pipeIndex);
        if (idx < 0 || this.level == null) return;
        pipez_opt$penalty[idx] = 0;
        pipez_opt$nextRunTime[idx] = this.level.getGameTime() + pipez_opt$getCustomFreq(side, pipeIndex);
    }

    @Override
    public void pipez_opt$addPenalty(Direction side, int pipeIndex) {
        int idx = pipez_opt$slot(side, pipeIndex);
        if (idx < 0) return;

        // With smart sleep off for this slot, or a non-positive maximum below, failures never grow
        // the wait; the slot retries after the configured interval, at least one tick.
        if (pipez_opt$isSmartSleepDisabled(side, pipeIndex)) {
            if (this.level != null)
                pipez_opt$nextRunTime[idx] = this.level.getGameTime() + Math.max(1, pipez_opt$getCustomFreq(side, pipeIndex));
            return;
        }

        int maxSleep = pipez_opt$getMaxSleep(pipeIndex);
        if (maxSleep <= 0) {
            if (this.level != null)
                pipez_opt$nextRunTime[idx] = this.level.getGameTime() + Math.max(1, pipez_opt$getCustomFreq(side, pipeIndex));
            return;
        }
        int customFreq = Math.max(1, pipez_opt$getCustomFreq(side, pipeIndex));

        // If the configured interval already reaches the maximum, that interval is the wait, so
        // the cap never shortens a slow custom frequency.
        if (customFreq >= maxSleep) {
            pipez_opt$penalty[idx] = customFreq;
            pipez_opt$nextRunTime[idx] = this.level.getGameTime() + customFreq;
            return;
        }
        int cur = pipez_opt$penalty[idx];
        if (cur >= maxSleep) {
            pipez_opt$nextRunTime[idx] = this.level.getGameTime() + maxSleep;
            return;
        }
        if (cur == 0) cur = customFreq;
        // Grows by 36% in integer math and forces at least +1 so small values still climb. Example
        // with interval 1 and maxSleep 40: 1→2→3→4→5→6→8→10→13→17→23→31→40, where 31*136/100 = 42
        // is clipped.
        int next = cur * 136 / 100;
        if (next < cur + 1) next = cur + 1;
        if (next > maxSleep) next = maxSleep;
        pipez_opt$penalty[idx] = next;
        pipez_opt$nextRunTime[idx] = this.level.getGameTime() + next;
    }

    @Override
    public void pipez_opt$markDestPenalty(Direction side, BlockPos destPos, int pipeIndex) {
        if (this.level == null) return;
        if (pipeIndex < 0 || pipeIndex > 5) return;

        if (pipez_opt$isSmartSleepDisabled(side, pipeIndex)) return;

        int maxPenalty = pipez_opt$getMaxSleep(pipeIndex);
        if (maxPenalty <= 0) return;

        Object2IntOpenHashMap<BlockPos> penaltyMap = pipez_opt$destPenaltyMaps()[pipeIndex];
        // getInt gives the map's default 0 for an unknown position, which selects the
        // first-failure step below.
        int cur = penaltyMap.getInt(destPos);
        if (cur >= maxPenalty) {
            pipez_opt$destSleepMaps()[pipeIndex].put(destPos, this.level.getGameTime() + maxPenalty);
            return;
        }
        // The first failure for a destination always waits 2 ticks whatever the interval is; later
        // steps use the same growth, so 2→3→4→5→6→8 and so on, up to maxPenalty.
        int next = cur == 0 ? 2 : cur * 136 / 100;
        if (next < cur + 1) next = cur + 1;
        if (next > maxPenalty) next = maxPenalty;
        penaltyMap.put(destPos, next);
        pipez_opt$destSleepMaps()[pipeIndex].put(destPos, this.level.getGameTime() + next);
    }

    @Override
    public void pipez_opt$markDestSuccess(Direction side, BlockPos destPos, int pipeIndex) {
        if (pipeIndex < 0 || pipeIndex > 5) return;
        // Removing both entries returns the destination to the awake, first-failure state.
        if (pipez_opt$destPenalty != null) pipez_opt$destPenalty[pipeIndex].removeInt(destPos);
        if (pipez_opt$destSleep != null) pipez_opt$destSleep[pipeIndex].removeLong(destPos);
    }

    @Override
    public boolean pipez_opt$isDestAwake(Direction side, BlockPos destPos, int pipeIndex) {
        if (this.level == null) return true;
        if (pipeIndex < 0 || pipeIndex > 5) return true;
        if (pipez_opt$isSmartSleepDisabled(side, pipeIndex)) return true;
        if (pipez_opt$destSleep == null) return true;
        // A position with no entry reads as wake tick 0 and so counts as awake.
        return this.level.getGameTime() >= pipez_opt$destSleep[pipeIndex].getLong(destPos);
    }

    @Override
    public void pipez_opt$clearSleepCache() {
        // Only the per-destination maps are emptied; the per-slot values in nextRunTime and
        // penalty are kept.
        if (pipez_opt$destSleep != null) for (var m : pipez_opt$destSleep) m.clear();
        if (pipez_opt$destPenalty != null) for (var m : pipez_opt$destPenalty) m.clear();
    }

    @Override
    public int pipez_opt$getLastSlot(Direction side, int pipeIndex) {
        int idx = pipez_opt$slot(side, pipeIndex);
        return idx < 0 ? 0 : pipez_opt$lastSlot[idx];
    }

    @Override
    public void pipez_opt$setLastSlot(Direction side, int pipeIndex, int slot) {
        int idx = pipez_opt$slot(side, pipeIndex);
        if (idx < 0) return;
        pipez_opt$lastSlot[idx] = slot;
    }

    // ===== Mixin 注入点 =====

    // 防卡死：休眠未结束时跳过本次工作
    @Inject(method = "shouldWork", at = @At("HEAD"), cancellable = true)
    private void onShouldWork(Direction side, PipeType<?, ?> pipeType, CallbackInfoReturnable<Boolean> cir) {
        if (level == null || level.isClientSide()) return;
        int idx = pipez_opt$slot(side, pipez_opt$getIndexCached(pipeType));
        // The injection only ever forces false; when the slot is due, the original shouldWork
        // decides.
        if (idx >= 0 && level.getGameTime() < pipez_opt$nextRunTime[idx]) {
            cir.setReturnValue(false);
        }
    }

    // isExtracting 设为 false 时只清空该管道块的局部临时休眠缓存
    @Inject(method = "setExtracting", at = @At("RETURN"))
    private void onSetExtracting(Direction side, boolean extracting, CallbackInfo ci) {
        if (!extracting) pipez_opt$clearSleepCache();
    }
}
