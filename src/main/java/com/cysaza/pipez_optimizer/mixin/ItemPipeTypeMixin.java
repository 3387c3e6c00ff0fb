/*
 * Replaces the item pipe's speed lookup and its equal and ordered insertion routines. Both
 * insertion paths first swap in a connection list cached by the tile entity when one is available.
 * They then skip destinations that are asleep (when enabled in OptConfig), missing or full, and
 * move items slot by slot from the source handler, subject to the side's filters. Results go back
 * through IOptimizedPipe, which the tile entity is cast to without a check: success or penalty per
 * destination position, and success or penalty per side and pipe index. With transfer correction
 * on, slot scans repeat while a pass still moves items, up to 1000 passes.
 */
package com.cysaza.pipez_optimizer.mixin;

import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;
import com.cysaza.pipez_optimizer.conduit.IOptimizedSortedConnections;
import com.cysaza.pipez_optimizer.config.OptConfig;
import com.cysaza.pipez_optimizer.util.FilterMatchingHelper;

import de.maxhenkel.pipez.Filter;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.UpgradeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.ItemPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;
import de.maxhenkel.pipez.corelib.item.ItemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ItemPipeType.class, remap = false)
public abstract class ItemPipeTypeMixin {

    /**
     * Mixin links this to the target class's own isFull at runtime, so this placeholder body never
     * runs.
     */
    @Shadow
    private boolean isFull(IItemHandler itemHandler) {
        return false;
    }

    @Inject(method = "getSpeed(Lde/maxhenkel/pipez/blocks/tileentity/PipeLogicTileEntity;Lnet/minecraft/core/Direction;)I",
            at = @At("HEAD"), cancellable = true)
    private void onGetSpeed(PipeLogicTileEntity tileEntity, Direction direction,
                            CallbackInfoReturnable<Integer> cir) {
        // Returns 1 on every call and cancels the original body, so no upgrade or configuration
        // can change the speed.
        cir.setReturnValue(1);
    }

    // ==================== insertEqually ====================

    @Unique
    private static final ThreadLocal<IItemHandler[]> HANDLER_BUFFER = ThreadLocal.withInitial(() -> new IItemHandler[128]);

    /**
     * Per-thread scratch arrays start at 128 entries and are replaced by larger ones when a call
     * needs more, so steady-state calls allocate nothing. Entries left by earlier calls may
     * remain; code only reads indices written in the current call. CONN_BUFFER runs parallel to
     * HANDLER_BUFFER: the same index holds a handler and the connection it came from.
     */
    @Unique
    private static final ThreadLocal<PipeTileEntity.Connection[]> CONN_BUFFER = ThreadLocal.withInitial(() -> new PipeTileEntity.Connection[128]);

    /**
     * A true entry means the connection at that index is excluded from this call's distribution.
     */
    @Unique
    private static final ThreadLocal<boolean[]> MASK_BUFFER = ThreadLocal.withInitial(() -> new boolean[128]);

    /**
     * Runs the replacement and then cancels, so the original insertEqually body never executes.
     */
    @Inject(method = "insertEqually", at = @At("HEAD"), cancellable = true)
    private void pipez_opt$insertEqually(PipeLogicTileEntity tileEntity, Direction side,
                                         List<PipeTileEntity.Connection> connections,
                                         IItemHandler itemHandler, CallbackInfo ci) {
        connections = pipez_opt$selfSorted(tileEntity, side, connections,
                (PipeType) (Object) this);
        pipez_opt$doInsertEqually(tileEntity, side, connections, itemHandler);
        ci.cancel();
    }

    @Unique
    private static List<PipeTileEntity.Connection> pipez_opt$selfSorted(PipeLogicTileEntity tileEntity,
                                                                         Direction side,
                                                                         List<PipeTileEntity.Connection> fallback,
                                                                         PipeType<?, ?> pipeType) {
        // Falls back to the caller's list when the tile entity lacks the sorted-connections
        // interface or returns null for this side and type.
        if (tileEntity instanceof IOptimizedSortedConnections sorted) {
            List<PipeTileEntity.Connection> self = sorted.pipez_opt$getSortedConnections(side, pipeType);
            if (self != null) return self;
        }
        return fallback;
    }

    @Unique
    private void pipez_opt$doInsertEqually(PipeLogicTileEntity tileEntity, Direction side,
                                           List<PipeTileEntity.Connection> connections,
                                           IItemHandler itemHandler) {
        int pipeIndex = tileEntity.getIndex((PipeType) (Object) this);
        IOptimizedPipe optPipe = (IOptimizedPipe) tileEntity;

        int targetCount = connections.size();
        // No connections at all counts as a failed attempt for the whole side.
        if (targetCount == 0) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        int itemsToTransfer = ((ItemPipeType) (Object) this).getRate(tileEntity, side);
        // A zero or negative rate returns without recording either success or penalty.
        if (itemsToTransfer <= 0) return;

        int initialTransfer = itemsToTransfer;

        int totalSlots = itemHandler.getSlots();
        if (totalSlots <= 0) return;

        boolean[] fallbackMask = MASK_BUFFER.get();
        if (fallbackMask.length < targetCount) {
            fallbackMask = new boolean[targetCount];
            MASK_BUFFER.set(fallbackMask);
        }
        // Only the first targetCount entries are cleared, because the reused buffer may be longer
        // and hold stale flags.
        Arrays.fill(fallbackMask, 0, targetCount, false);
        boolean sleepEnabled = OptConfig.itemSleepEnabled;
        int validDestCount = 0;

        // This pre-pass excludes asleep, missing or full destinations once per call, so the slot
        // loop below only checks filters.
        for (int i = 0; i < targetCount; i++) {
            PipeTileEntity.Connection conn = connections.get(i);
            if (sleepEnabled && !optPipe.pipez_opt$isDestAwake(side, conn.getPos(), pipeIndex)) {
                fallbackMask[i] = true;
            } else {
                IItemHandler dest = conn.getItemHandler();
                if (dest == null || isFull(dest)) {
                    fallbackMask[i] = true;
                } else {
                    validDestCount++;
                }
            }
        }

        // If every destination was excluded, the side is penalised and no slot is touched.
        if (validDestCount == 0) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        List<Filter<?, ?>> filters = tileEntity.getFilters(side, (PipeType) (Object) this);
        boolean isBlacklist = tileEntity.getFilterMode(side, (PipeType) (Object) this)
                .equals(UpgradeTileEntity.FilterMode.BLACKLIST);
        HolderLookup.Provider provider = tileEntity.getLevel().registryAccess();

        boolean isCorrectionEnabled = optPipe.pipez_opt$isTransferCorrectionEnabled(side, pipeIndex);

        IItemHandler[] validHandlers = HANDLER_BUFFER.get();
        if (validHandlers.length < targetCount) {
            validHandlers = new IItemHandler[targetCount];
            HANDLER_BUFFER.set(validHandlers);
        }

        PipeTileEntity.Connection[] validConns = CONN_BUFFER.get();
        if (validConns.length < targetCount) {
            validConns = new PipeTileEntity.Connection[targetCount];
            CONN_BUFFER.set(validConns);
        }

        // Resumes at the slot that last moved items. The modulo keeps it in range if the source
        // now has fewer slots.
        int startSlot = optPipe.pipez_opt$getLastSlot(side, pipeIndex) % totalSlots;
        boolean keepTrying = true;
        int loopCount = 0;

        while (keepTrying && itemsToTransfer > 0 && ++loopCount <= 1000) {
            boolean madeProgressThisPass = false;

            // Each pass visits every slot at most once, wrapping from startSlot; for example, with
            // 5 slots and startSlot 3 it visits 3, 4, 0, 1, 2.
            for (int scanned = 0; scanned < totalSlots && itemsToTransfer > 0; scanned++) {
                int currentSlot = (startSlot + scanned) % totalSlots;

                // This is a simulation sized to the remaining budget; nothing leaves the source
                // until the real extract below.
                ItemStack simulatedExtract = itemHandler.extractItem(currentSlot, itemsToTransfer, true);
                if (simulatedExtract.isEmpty()) continue;

                int validTargets = 0;
                for (int j = 0; j < targetCount; j++) {
                    if (fallbackMask[j]) continue;
                    PipeTileEntity.Connection conn = connections.get(j);
                    // Keeps a target only when its filter result differs from the blacklist flag:
                    // a true result is needed in whitelist mode, and a false result in blacklist
                    // mode.
                    if (FilterMatchingHelper.canInsert((PipeType) (Object) this,
                            provider, conn, simulatedExtract, filters) != isBlacklist) {
                        validHandlers[validTargets] = conn.getItemHandler();
                        validConns[validTargets] = conn;
                        validTargets++;
                    }
                }

                if (validTargets == 0) continue;

                int totalAmt = simulatedExtract.getCount();
                // This splits the stack evenly and hands the leftover items one each to the first
                // targets in rotation order. For example, 10 items over 3 targets gives base 3 and
                // remainder 1, so the first target in rotation gets 4 and the other two get 3.
                int baseAmount = totalAmt / validTargets;
                int remainder = totalAmt % validTargets;
                int successfullyExtracted = 0;

                int roundRobinIndex = tileEntity.getRoundRobinIndex(side, (PipeType) (Object) this);
                int startIndex = roundRobinIndex % validTargets;

                for (int j = 0; j < validTargets; j++) {
                    int targetIndex = (startIndex + j) % validTargets;
                    int amountToSend = baseAmount + (j < remainder ? 1 : 0);
                    // Shares are zero when there are fewer items than targets; 2 items over 3
                    // targets leaves the third target with nothing.
                    if (amountToSend <= 0) continue;

                    // The simulated stack is reused when one target receives the whole amount,
                    // which avoids a copy.
                    ItemStack insertStack = (amountToSend == totalAmt)
                            ? simulatedExtract
                            : simulatedExtract.copyWithCount(amountToSend);

                    // Simulating the insert first means the real extraction takes only what this
                    // target reports it can accept.
                    ItemStack notInsertedSim = ItemHandlerHelper.insertItem(validHandlers[targetIndex], insertStack, true);
                    int canInsert = amountToSend - notInsertedSim.getCount();

                    if (canInsert > 0) {
                        ItemStack actuallyExtracted = itemHandler.extractItem(currentSlot, canInsert, false);
                        if (!actuallyExtracted.isEmpty()) {
                            ItemHandlerHelper.insertItem(validHandlers[targetIndex], actuallyExtracted, false);
                            successfullyExtracted += actuallyExtracted.getCount();
                            optPipe.pipez_opt$markDestSuccess(side, validConns[targetIndex].getPos(), pipeIndex);
                        }
                    } else {
                        // A target that accepts nothing from its share is penalised by position,
                        // even if other targets succeeded.
                        optPipe.pipez_opt$markDestPenalty(side, validConns[targetIndex].getPos(), pipeIndex);
                    }
                }

                // The rotation advances by the remainder, so the targets that got an extra item
                // lead less often next time. For example, start 0 with remainder 1 over 3 targets
                // gives 1, and a remainder of 0 leaves the start unchanged. The stored index is
                // reduced modulo the current target count, since that count can differ from slot
                // to slot.
                tileEntity.setRoundRobinIndex(side, (PipeType) (Object) this,
                        (startIndex + remainder) % validTargets);

                if (successfullyExtracted > 0) {
                    itemsToTransfer -= successfullyExtracted;
                    madeProgressThisPass = true;
                    // Remembers the latest productive slot so the next call starts its scan there.
                    optPipe.pipez_opt$setLastSlot(side, pipeIndex, currentSlot);
                }
            }

            // Without correction only one pass runs. With it, passes repeat until one moves
            // nothing or the budget is spent.
            if (!madeProgressThisPass || !isCorrectionEnabled) {
                keepTrying = false;
            }
        }

        // Moving any item at all counts as success for the side; otherwise the side is penalised.
        if (itemsToTransfer < initialTransfer) {
            optPipe.pipez_opt$markSuccessful(side, pipeIndex);
        } else {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
        }
    }

    // ==================== insertOrdered ====================

    @Inject(method = "insertOrdered", at = @At("HEAD"), cancellable = true)
    private void pipez_opt$insertOrdered(PipeLogicTileEntity tileEntity, Direction side,
                                         List<PipeTileEntity.Connection> connections,
                                         IItemHandler itemHandler, CallbackInfo ci) {
        connections = pipez_opt$selfSorted(tileEntity, side, connections,
                (PipeType) (Object) this);
        // Same pattern as insertEqually: the sorted list is swapped in, the replacement runs, and
        // the original is cancelled.
        pipez_opt$doInsertOrdered(tileEntity, side, connections, itemHandler);
        ci.cancel();
    }

    @Unique
    private void pipez_opt$doInsertOrdered(PipeLogicTileEntity tileEntity, Direction side,
                                           List<PipeTileEntity.Connection> connections,
                                           IItemHandler itemHandler) {
        int pipeIndex = tileEntity.getIndex((PipeType) (Object) this);
        IOptimizedPipe optPipe = (IOptimizedPipe) tileEntity;

        // An empty connection list is penalised before the rate is even read.
        if (connections.isEmpty()) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        int itemsToTransfer = ((ItemPipeType) (Object) this).getRate(tileEntity, side);
        if (itemsToTransfer <= 0) return;

        int initialTransfer = itemsToTransfer;

        int totalSlots = itemHandler.getSlots();
        if (totalSlots <= 0) return;

        // Holds stacks the current destination refused, so later slots with stackable items can
        // skip that destination without another simulated insert. It is cleared for each
        // connection.
        ArrayList<ItemStack> nonFittingItems = new ArrayList<>();

        List<Filter<?, ?>> filters = tileEntity.getFilters(side, (PipeType) (Object) this);
        boolean isBlacklist = tileEntity.getFilterMode(side, (PipeType) (Object) this)
                .equals(UpgradeTileEntity.FilterMode.BLACKLIST);
        HolderLookup.Provider provider = tileEntity.getLevel().registryAccess();

        boolean isCorrectionEnabled = optPipe.pipez_opt$isTransferCorrectionEnabled(side, pipeIndex);
        boolean sleepEnabled = OptConfig.itemSleepEnabled;

        connectionLoop:
        for (PipeTileEntity.Connection connection : connections) {
            if (itemsToTransfer <= 0) break;
            // Asleep destinations are skipped without a penalty, unlike missing or full ones
            // below.
            if (sleepEnabled && !optPipe.pipez_opt$isDestAwake(side, connection.getPos(), pipeIndex)) {
                continue;
            }

            nonFittingItems.clear();
            IItemHandler destination = connection.getItemHandler();

            if (destination == null || isFull(destination)) {
                optPipe.pipez_opt$markDestPenalty(side, connection.getPos(), pipeIndex);
                continue;
            }

            boolean hasInsertedIntoDest = false;
            boolean keepTrying = true;
            int loopCount = 0;

            while (keepTrying && itemsToTransfer > 0 && ++loopCount <= 1000) {
                boolean madeProgressThisPass = false;

                // Unlike the equal mode, each scan starts at slot 0 and this mode never reads or
                // records a last slot.
                for (int i = 0; i < totalSlots; i++) {
                    // Rate used up before the last slot: skip all remaining connections
                    if (itemsToTransfer <= 0) break connectionLoop;

                    ItemStack simulatedExtract = itemHandler.extractItem(i, itemsToTransfer, true);
                    if (simulatedExtract.isEmpty()) continue;

                    boolean nonFitting = false;
                    for (int k = 0; k < nonFittingItems.size(); k++) {
                        if (ItemUtils.isStackable(nonFittingItems.get(k), simulatedExtract)) {
                            nonFitting = true;
                            break;
                        }
                    }
                    // A stackable match with a refused stack means this destination already
                    // rejected that item, so the slot is skipped.
                    if (nonFitting) continue;

                    // Skips the slot when the filter result equals the blacklist flag, the inverse
                    // of the condition used in insertEqually.
                    if (FilterMatchingHelper.canInsert((PipeType) (Object) this,
                            provider, connection, simulatedExtract, filters) == isBlacklist) continue;

                    ItemStack notInsertedSim = ItemHandlerHelper.insertItem(destination, simulatedExtract, true);
                    // canInsert is the part of the simulated stack the destination would take; for
                    // example, 16 offered with 6 returned gives 10.
                    int canInsert = simulatedExtract.getCount() - notInsertedSim.getCount();

                    if (canInsert > 0) {
                        ItemStack actuallyExtracted = itemHandler.extractItem(i, canInsert, false);
                        if (!actuallyExtracted.isEmpty()) {
                            ItemHandlerHelper.insertItem(destination, actuallyExtracted, false);
                            itemsToTransfer -= actuallyExtracted.getCount();
                            hasInsertedIntoDest = true;
                            madeProgressThisPass = true;
                            optPipe.pipez_opt$markDestSuccess(side, connection.getPos(), pipeIndex);
                        }
                    } else {
                        // A full refusal is recorded so stackable items in later slots are skipped
                        // for this destination.
                        nonFittingItems.add(simulatedExtract);
                    }
                }

                if (!madeProgressThisPass || !isCorrectionEnabled) {
                    keepTrying = false;
                }
            }

            // Penalises a destination that took nothing across all of its passes, even when it was
            // neither missing nor full.
            if (!hasInsertedIntoDest) {
                optPipe.pipez_opt$markDestPenalty(side, connection.getPos(), pipeIndex);
            }
        }

        // The outcome for the side is judged on the whole call: any item moved to any destination
        // counts as success.
        if (itemsToTransfer < initialTransfer) {
            optPipe.pipez_opt$markSuccessful(side, pipeIndex);
        } else {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
        }
    }

}
