/*
 * Keeps settings for each side and pipe type in 36-slot arrays: a custom interval, a
 * transfer-correction flag and a smart-sleep-disable flag. It resolves the effective interval that
 * PipeLogicTileEntityMixin's throttling reads and saves these settings in the block entity's NBT.
 * It also replaces two Pipez routines. markPipesDirty now drops extraction on sides facing a
 * loaded neighbour that has no block entity, then invalidates connection caches across the
 * connected network in one breadth-first pass. updateConnectionCache rebuilds this pipe's insert
 * targets by breadth-first search, keeping the shortest distance for each target face. Each
 * rebuild first clears destination sleep state and the cached sorted lists.
 */
package com.cysaza.pipez_optimizer.mixin;

import com.cysaza.pipez_optimizer.api.OptimizerAPI;
import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;
import com.cysaza.pipez_optimizer.conduit.IOptimizedSortedConnections;
import com.cysaza.pipez_optimizer.config.OptConfig;

import de.maxhenkel.pipez.DirectionalPosition;
import de.maxhenkel.pipez.blocks.PipeBlock;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = PipeTileEntity.class, remap = false)
public abstract class PipeTileEntityMixin extends BlockEntity implements IOptimizedPipe, IOptimizedSortedConnections {

    /**
     * Mixin never instantiates this class; the constructor only satisfies Java's rule that a
     * superclass constructor be called.
     */
    public PipeTileEntityMixin() {
        super(null, null, null);
    }

    /**
     * onMarkPipesDirty writes connectionCache on other pipes by casting them to this mixin class.
     */
    @Shadow @Nullable protected List<PipeTileEntity.Connection> connectionCache;
    @Shadow protected boolean[] extractingSides;
    @Shadow protected boolean[] disconnectedSides;
    @Shadow public abstract boolean isExtracting();
    @Shadow public abstract boolean canInsert(Level world, PipeTileEntity.Connection connection);
    @Shadow protected abstract boolean isExtracting(Level world, BlockPos start, Direction facing);
    @Shadow public abstract void syncData();
    @Shadow public abstract boolean isExtracting(Direction side);
    @Shadow public abstract void setExtracting(Direction side, boolean extracting);
    @Shadow public abstract boolean hasReasonToStay();

    // slot = side_3DDataValue * 6 + pipeIndex；使用 side_3DDataValue 而非 ordinal
    @Unique private final int[] pipez_opt$customFreqs = new int[36];
    /**
     * customFreqs holds the raw user value (0 means unset, clamped to 0..200); effectiveFreqs
     * holds the resolved interval returned by pipez_opt$getCustomFreq and stays 0 until the slot
     * has been recalculated.
     */
    @Unique private final int[] pipez_opt$effectiveFreqs = new int[36];
    @Unique private final boolean[] pipez_opt$transferCorrections = new boolean[36];
    @SuppressWarnings("unchecked")
    @Unique private final List<PipeTileEntity.Connection>[] pipez_opt$sortedConnections = new List[36];

    @Unique
    private static int pipez_opt$slot(Direction side, int pipeIndex) {
        if (pipeIndex < 0 || pipeIndex > 5) return -1;
        return side.get3DDataValue() * 6 + pipeIndex;
    }

    @Override
    public int pipez_opt$getCustomFreq(Direction side, int pipeIndex) {
        int idx = pipez_opt$slot(side, pipeIndex);
        return idx < 0 ? 1 : pipez_opt$effectiveFreqs[idx];
    }

    @Override
    public void pipez_opt$setCustomFreq(Direction side, int pipeIndex, int freq) {
        int idx = pipez_opt$slot(side, pipeIndex);
        if (idx < 0) return;
        // Out-of-range values are clamped, e.g. 250 becomes 200 and -5 becomes 0, and the
        // effective value is recomputed at once.
        if (freq < 0) freq = 0;
        if (freq > 200) freq = 200;
        pipez_opt$customFreqs[idx] = freq;
        pipez_opt$recalculateEffectiveFreq(side, pipeIndex);
    }

    @Override
    public void pipez_opt$recalculateEffectiveFreq(Direction side, int pipeIndex) {
        int idx = pipez_opt$slot(side, pipeIndex);
        if (idx < 0) return;
        int customFreq = pipez_opt$customFreqs[idx];
        int defaultFreq = 1;
        boolean isCustomFreqEnabled = false;

        // Only logic tiles have pipe types and upgrades; for any other tile, or a type without
        // OptimizerAPI extension data, the default stays 1 and custom values are ignored.
        if ((Object) this instanceof PipeLogicTileEntity logicTile) {
            PipeType<?, ?>[] pipeTypes = logicTile.getPipeTypes();
            if (pipeIndex < pipeTypes.length) {
                PipeType<?, ?> pipeType = pipeTypes[pipeIndex];
                OptimizerAPI.PipeExtensionData extData = OptimizerAPI.getData(pipeType);
                if (extData != null) {
                    // The default depends on the upgrade on this side at the moment of
                    // recalculation; a later upgrade change is seen only after the next
                    // recalculation.
                    defaultFreq = extData.defaultFreq().apply(logicTile.getUpgrade(side));
                    isCustomFreqEnabled = extData.isCustomFreqEnabled().get();
                }
            }
        }

        // 配置未开启自定义频率、未设置频率 或 频率等于默认值 → 使用默认频率
        if (!isCustomFreqEnabled || customFreq <= 0 || customFreq == defaultFreq) {
            // Example: with a default of 20 and custom frequency enabled, a custom value of 5
            // yields 5, while 0 or 20 yield 20.
            pipez_opt$effectiveFreqs[idx] = defaultFreq;
        } else {
            pipez_opt$effectiveFreqs[idx] = customFreq;
        }
    }

    // 按距离排序的连接列表，连接缓存重建时清空
    @Override
    public List<PipeTileEntity.Connection> pipez_opt$getSortedConnections(Direction side, PipeType<?, ?> pipeType) {
        // Returns null for non-logic tiles and for indices outside 0..5; the first call for a slot
        // asks the tile for its sorted list and reuses that list until the connection cache is
        // rebuilt.
        if (!((Object) this instanceof PipeLogicTileEntity logicTile)) return null;
        int idx = pipez_opt$slot(side, logicTile.getIndex(pipeType));
        if (idx < 0) return null;
        if (pipez_opt$sortedConnections[idx] == null) {
            pipez_opt$sortedConnections[idx] = logicTile.getSortedConnections(side, pipeType);
        }
        return pipez_opt$sortedConnections[idx];
    }

    @Override
    public boolean pipez_opt$isTransferCorrectionEnabled(Direction side, int pipeIndex) {
        int idx = pipez_opt$slot(side, pipeIndex);
        return idx >= 0 && pipez_opt$transferCorrections[idx];
    }

    @Override
    public void pipez_opt$setTransferCorrectionEnabled(Direction side, int pipeIndex, boolean enabled) {
        int idx = pipez_opt$slot(side, pipeIndex);
        if (idx < 0) return;
        pipez_opt$transferCorrections[idx] = enabled;
    }

    @Unique
    private final boolean[] pipez_opt$smartSleepDisabled = new boolean[36];

    @Override
    public boolean pipez_opt$isSmartSleepDisabled(Direction side, int pipeIndex) {
        // The global config switch gates the per-slot flags: while it is off, every slot reports
        // smart sleep as enabled, yet the stored flags are kept and saved.
        if (!OptConfig.smartSleepToggleEnabled) return false;
        int idx = pipez_opt$slot(side, pipeIndex);
        return idx >= 0 && pipez_opt$smartSleepDisabled[idx];
    }

    @Override
    public void pipez_opt$setSmartSleepDisabled(Direction side, int pipeIndex, boolean disabled) {
        int idx = pipez_opt$slot(side, pipeIndex);
        if (idx < 0) return;
        pipez_opt$smartSleepDisabled[idx] = disabled;
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void onSaveAdditional(CompoundTag compound, HolderLookup.Provider provider, CallbackInfo ci) {
        // Each tag is written only when some slot differs from its default, so pipes that were
        // never configured add nothing to their NBT; booleans are stored as bytes 0 or 1.
        boolean hasCustomFreq = false;
        for (int f : pipez_opt$customFreqs) {
            if (f > 0) { hasCustomFreq = true; break; }
        }
        if (hasCustomFreq) {
            compound.putIntArray("PipezOptCustomFreqs", pipez_opt$customFreqs);
        }

        boolean hasCorrection = false;
        byte[] corrections = new byte[36];
        for (int i = 0; i < 36; i++) {
            if (pipez_opt$transferCorrections[i]) {
                corrections[i] = 1;
                hasCorrection = true;
            }
        }
        if (hasCorrection) {
            compound.putByteArray("PipezOptTransferCorrections", corrections);
        }

        boolean hasSleepDisabled = false;
        for (boolean b : pipez_opt$smartSleepDisabled) { if (b) { hasSleepDisabled = true; break; } }
        if (hasSleepDisabled) {
            byte[] sleepFlags = new byte[36];
            for (int i = 0; i < 36; i++) sleepFlags[i] = pipez_opt$smartSleepDisabled[i] ? (byte) 1 : 0;
            compound.putByteArray("PipezOptSmartSleepDisabled", sleepFlags);
        }
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void onLoadAdditional(CompoundTag compound, HolderLookup.Provider provider, CallbackInfo ci) {
        pipez_opt$loadSideFlags(compound, "ExtractingSides", extractingSides);
        pipez_opt$loadSideFlags(compound, "DisconnectedSides", disconnectedSides);

        // Each array is reset before reading, so a missing tag restores defaults instead of
        // keeping earlier values; at most 36 entries are copied, and a shorter array leaves the
        // remaining slots at their defaults.
        Arrays.fill(pipez_opt$customFreqs, 0);
        if (compound.contains("PipezOptCustomFreqs")) {
            int[] loaded = compound.getIntArray("PipezOptCustomFreqs");
            if (loaded.length > 0) {
                System.arraycopy(loaded, 0, pipez_opt$customFreqs, 0, Math.min(loaded.length, 36));
            }
        }

        Arrays.fill(pipez_opt$transferCorrections, false);
        if (compound.contains("PipezOptTransferCorrections")) {
            byte[] loaded = compound.getByteArray("PipezOptTransferCorrections");
            int n = Math.min(loaded.length, 36);
            // Only a positive byte counts as set.
            for (int i = 0; i < n; i++) pipez_opt$transferCorrections[i] = loaded[i] > 0;
        }

        Arrays.fill(pipez_opt$smartSleepDisabled, false);
        if (compound.contains("PipezOptSmartSleepDisabled")) {
            byte[] loaded = compound.getByteArray("PipezOptSmartSleepDisabled");
            int n = Math.min(loaded.length, 36);
            for (int i = 0; i < n; i++) pipez_opt$smartSleepDisabled[i] = loaded[i] > 0;
        }

        // Recomputes all 36 effective intervals from the custom values just loaded.
        for (Direction side : Direction.values()) {
            for (int i = 0; i < 6; i++) pipez_opt$recalculateEffectiveFreq(side, i);
        }
    }

    // 只补读短于 dest 的侧面标志列表，完整长度的列表直接跳过
    @Unique
    private static void pipez_opt$loadSideFlags(CompoundTag compound, String key, boolean[] dest) {
        // getList yields an empty list when the key is absent or holds another type, so nothing
        // changes then; non-byte entries are skipped and slots past the list's end keep their
        // value.
        ListTag list = compound.getList(key, Tag.TAG_BYTE);
        if (list.size() >= dest.length) return;
        int n = Math.min(list.size(), dest.length);
        for (int i = 0; i < n; i++) {
            if (list.get(i) instanceof ByteTag b) dest[i] = b.getAsByte() != 0;
        }
    }

    @Inject(method = "markPipesDirty", at = @At("HEAD"), cancellable = true)
    private static void onMarkPipesDirty(Level world, BlockPos pos, CallbackInfo ci) {
        // The original routine is always cancelled, and nothing happens unless the block at pos is
        // a pipe.
        ci.cancel();

        Block blockInWorld = world.getBlockState(pos).getBlock();
        if (blockInWorld instanceof PipeBlock pipeBlock) {
            PipeTileEntity pipeTileEntity = pipeBlock.getTileEntity(world, pos);
            if (pipeTileEntity != null) {
                for (Direction side : Direction.values()) {
                    if (pipeTileEntity.isExtracting(side)) {
                        BlockPos neighborPos = pos.relative(side);
                        // Extraction is switched off only for a side whose neighbour is loaded,
                        // cannot be connected to and has no block entity. The block then loses its
                        // has-data state if the pipe has no other reason to keep it, and the pipe
                        // is synced.
                        if (world.isLoaded(neighborPos) && !pipeBlock.canConnectTo(world, pos, side)) {
                            if (world.getBlockEntity(neighborPos) == null) {
                                pipeTileEntity.setExtracting(side, false);
                                if (!pipeTileEntity.hasReasonToStay()) { pipeBlock.setHasData(world, pos, false); }
                                pipeTileEntity.syncData();
                            }
                        }
                    }
                }
            }

            // 单次 BFS 收集受影响范围，每位置最多访问一次。
            Set<BlockPos> visited = new HashSet<>();
            List<BlockPos> travelPositions = new ArrayList<>();
            ArrayDeque<BlockPos> queue = new ArrayDeque<>();
            visited.add(pos); travelPositions.add(pos); queue.add(pos);

            // Only pipe blocks are expanded; a connected non-pipe neighbour is recorded, but its
            // sides are not followed.
            while (!queue.isEmpty()) {
                BlockPos currentPos = queue.pollFirst();
                Block currentBlock = world.getBlockState(currentPos).getBlock();
                if (currentBlock instanceof PipeBlock currentPipeBlock) {
                    for (Direction direction : Direction.values()) {
                        if (currentPipeBlock.isConnected(world, currentPos, direction)) {
                            BlockPos p = currentPos.relative(direction);
                            if (visited.add(p)) { travelPositions.add(p); queue.add(p); }
                        }
                    }
                }
            }

            // 使连通范围内所有管道的 connectionCache 失效
            for (BlockPos p : travelPositions) {
                BlockEntity te = world.getBlockEntity(p);
                // Nulling the field marks the cache stale for each pipe reached; other block
                // entities are ignored.
                if (te instanceof PipeTileEntity pipe) {
                    ((PipeTileEntityMixin) (Object) pipe).connectionCache = null;
                }
            }
        }
    }

    @Inject(method = "updateConnectionCache", at = @At("HEAD"), cancellable = true)
    private void onUpdateConnectionCache(CallbackInfo ci) {
        ci.cancel();
        // Clearing destination sleep state and sorted lists first means no stale per-target state
        // survives, even when the branches below leave the cache null.
        pipez_opt$clearSleepCache();
        Arrays.fill(pipez_opt$sortedConnections, null);
        // Only a server-side pipe that extracts on some side gets a list; in every other case the
        // cache becomes null.
        if (this.level instanceof ServerLevel serverLevel) {
            BlockState blockState = this.getBlockState();
            if (blockState.getBlock() instanceof PipeBlock && this.isExtracting()) {
                Map<DirectionalPosition, PipeTileEntity.Connection> connections = new HashMap<>();
                ArrayDeque<BlockPos> queue = new ArrayDeque<>();
                Map<BlockPos, Integer> distances = new HashMap<>();
                Set<BlockPos> visited = new HashSet<>();
                BlockPos startPos = this.getBlockPos();
                // Distances start at 1: a target beside this pipe gets 1, and a target beside a
                // pipe two steps away gets 3.
                queue.add(startPos); distances.put(startPos, 1); visited.add(startPos);

                while (!queue.isEmpty()) {
                    BlockPos current = queue.pollFirst();
                    int distance = distances.get(current);
                    Block block = serverLevel.getBlockState(current).getBlock();
                    if (block instanceof PipeBlock pipeBlock) {
                        for (Direction direction : Direction.values()) {
                            if (pipeBlock.isConnected(serverLevel, current, direction)) {
                                BlockPos p = current.relative(direction);
                                // A target is its position plus the face pointing back at the
                                // current pipe, so one block reached through two faces yields two
                                // connections.
                                DirectionalPosition dp = new DirectionalPosition(p, direction.getOpposite());
                                PipeTileEntity.Connection connection = new PipeTileEntity.Connection(serverLevel, dp.getPos(), dp.getDirection(), distance);
                                // A side is a target only if the current pipe does not extract
                                // through it and canInsert accepts it; every other connected
                                // neighbour is queued once, at one more than the current distance.
                                if (!isExtracting(serverLevel, current, direction) && canInsert(serverLevel, connection)) {
                                    PipeTileEntity.Connection existing = connections.get(dp);
                                    // Keeps the closer connection when several pipes reach the
                                    // same face; on a tie the first one found stays.
                                    if (existing == null || existing.getDistance() > distance) {
                                        connections.put(dp, connection);
                                    }
                                } else {
                                    if (visited.add(p)) {
                                        queue.add(p); distances.put(p, distance + 1);
                                    }
                                }
                            }
                        }
                    }
                }
                // The list follows HashMap iteration order and is not sorted.
                this.connectionCache = new ArrayList<>(connections.values());
            } else {
                this.connectionCache = null;
            }
        } else {
            this.connectionCache = null;
        }
    }
}
