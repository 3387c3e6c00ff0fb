/*
 * Replaces the fluid pipe's two distribution modes, equal split and ordered fill, by cancelling
 * each original method at its head and running its own loop. Each mode first swaps in the tile's
 * priority-sorted connection list when the tile supplies one. It then draws up to the pipe's rate
 * in mb from the source handler, one tank at a time, tests each destination against the side's
 * filters in whitelist or blacklist mode, and drains only what a simulated fill accepts.
 * Per-destination success and penalty marks, plus an optional sleep check, feed the tile's
 * scheduling state, and a final mark records whether any fluid moved. With transfer correction on,
 * passes repeat while they keep moving fluid, up to 1000.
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
import de.maxhenkel.pipez.blocks.tileentity.types.FluidPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin on {@link FluidPipeType}.
 *
 * <ol>
 *   <li><strong>Sorted connections</strong>: replaces the connection list passed to
 *       insertEqually / insertOrdered with our cached, priority-sorted list.</li>
 *   <li><strong>Sleep / proportional multi-tank / transfer correction</strong>: replaces both
 *       methods at HEAD with the Opt implementations.</li>
 * </ol>
 */
@Mixin(value = FluidPipeType.class, remap = false)
public abstract class FluidPipeTypeMixin {

    // ── Sorted connections ────────────────────────────────────────────────────

    @Unique
    private static List<PipeTileEntity.Connection> pipez_opt$selfSorted(
            PipeLogicTileEntity tileEntity, Direction side,
            List<PipeTileEntity.Connection> fallback,
            FluidPipeType pipeType
    ) {
        // A tile without the interface, or one that returns null for this side and pipe type,
        // keeps the list that pipez passed in.
        if (tileEntity instanceof IOptimizedSortedConnections sorted) {
            List<PipeTileEntity.Connection> self = sorted.pipez_opt$getSortedConnections(side, pipeType);
            if (self != null) return self;
        }
        return fallback;
    }

    // ── Sleep / proportional / transfer correction overrides ──────────────────
    // Cancel and fully replace the original methods.

    @Inject(method = "insertEqually", at = @At("HEAD"), cancellable = true)
    private void pipez_opt$insertEqually(
            PipeLogicTileEntity tileEntity, Direction side,
            List<PipeTileEntity.Connection> connections, IFluidHandler fluidHandler,
            CallbackInfo ci
    ) {
        // The replacement runs before cancel, and cancel skips the original body so fluid is not
        // moved twice.
        connections = pipez_opt$selfSorted(tileEntity, side, connections, (FluidPipeType) (Object) this);
        pipez_opt$doInsertEqually(tileEntity, side, connections, fluidHandler);
        ci.cancel();
    }

    @Unique
    private void pipez_opt$doInsertEqually(
            PipeLogicTileEntity tileEntity, Direction side,
            List<PipeTileEntity.Connection> connections, IFluidHandler fluidHandler
    ) {
        // pipeIndex keys all per-side tile state for this pipe type: penalties, last slot, and
        // destination marks.
        int pipeIndex = tileEntity.getIndex((PipeType) (Object) this);
        IOptimizedPipe optPipe = (IOptimizedPipe) tileEntity;

        int targetCount = connections.size();
        // Having no destinations counts as a failed attempt and adds a penalty; a non-positive
        // rate or a handler with no tanks returns without any mark.
        if (targetCount == 0) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        int mbToTransfer = ((FluidPipeType)(Object) this).getRate(tileEntity, side);
        if (mbToTransfer <= 0) return;
        int initialTransfer = mbToTransfer;

        int totalTanks = fluidHandler.getTanks();
        if (totalTanks <= 0) return;

        List<Filter<?, ?>> filters = tileEntity.getFilters(side, (PipeType) (Object) this);
        // Read once. Below, a destination is skipped when canInsert equals isBlacklist, that is,
        // when it returns false under whitelist mode or true under blacklist mode.
        boolean isBlacklist = tileEntity.getFilterMode(side, (PipeType) (Object) this).equals(UpgradeTileEntity.FilterMode.BLACKLIST);
        HolderLookup.Provider provider = tileEntity.getLevel().registryAccess();
        boolean isCorrectionEnabled = optPipe.pipez_opt$isTransferCorrectionEnabled(side, pipeIndex);

        // connectionsFull[tank][j] is set once destination j refuses a simulated fill from that
        // tank, and keeps j away from that tank for the rest of this call, across all passes.
        boolean[][] connectionsFull = new boolean[totalTanks][targetCount];
        
        // Cache to avoid re-fetching IFluidHandler repeatedly in the inner loops
        IFluidHandler[] validHandlers = new IFluidHandler[targetCount];
        // Both arrays are refilled from index 0 for each tank; entries at or beyond validTargets
        // are leftovers from earlier tanks and are never read.
        PipeTileEntity.Connection[] validConns = new PipeTileEntity.Connection[targetCount];

        boolean sleepEnabled = OptConfig.fluidSleepEnabled;
        boolean[] asleep = new boolean[targetCount];
        // Sleep is sampled once per call, so a destination asleep here is skipped for every tank
        // and every pass.
        for (int j = 0; j < targetCount; j++) asleep[j] = sleepEnabled && !optPipe.pipez_opt$isDestAwake(side, connections.get(j).getPos(), pipeIndex);

        // Resumes at the tank that last moved fluid. The modulo keeps a stored slot usable when
        // the handler now has fewer tanks: a last slot of 5 with 3 tanks starts at 2.
        int startTank = optPipe.pipez_opt$getLastSlot(side, pipeIndex) % totalTanks;
        
        boolean keepTrying = true;
        int loopCount = 0;
        // The pre-increment caps the loop at 1000 passes even if correction keeps succeeding.
        while (keepTrying && mbToTransfer > 0 && ++loopCount <= 1000) {
            boolean madeProgressThisPass = false;

            // Probe one tank at a time with a rate-capped simulate, starting from the
            // last tank that transferred, until mbToTransfer mb have been moved.
            int scanned = 0;
            while (scanned < totalTanks && mbToTransfer > 0) {
                // Wraps around: with startTank 2 and 3 tanks, the tanks are visited in the order
                // 2, 0, 1.
                int currentTank = (startTank + scanned) % totalTanks;

                FluidStack fluidInTank = fluidHandler.getFluidInTank(currentTank);
                FluidStack simulatedExtract = FluidStack.EMPTY;
                
                if (!fluidInTank.isEmpty()) {
                    // The request is capped at the remaining budget, so the simulated drain
                    // returns at most mbToTransfer.
                    FluidStack copy = fluidInTank.copy();
                    copy.setAmount(mbToTransfer);
                    simulatedExtract = fluidHandler.drain(copy, IFluidHandler.FluidAction.SIMULATE);
                }
                
                // This amount-only drain is simulated only at tank 0, so at most once per pass,
                // for handlers whose fluid-matched drain returned nothing.
                if (simulatedExtract.isEmpty() && currentTank == 0) {
                    simulatedExtract = fluidHandler.drain(mbToTransfer, IFluidHandler.FluidAction.SIMULATE);
                }
                
                if (simulatedExtract.isEmpty()) {
                    scanned++;
                    continue;
                }

                int validTargets = 0;
                for (int j = 0; j < targetCount; j++) {
                    // Refused and asleep destinations are ruled out before the filter is evaluated
                    // for them.
                    if (connectionsFull[currentTank][j] || asleep[j]) continue;
                    PipeTileEntity.Connection conn = connections.get(j);
                    if (FilterMatchingHelper.canInsert((PipeType) (Object) this, provider, conn, simulatedExtract, filters) == isBlacklist) {
                        continue;
                    }
                    var dest = conn.getFluidHandler();
                    // A connection without a fluid handler is left out here with no mark, unlike
                    // insertOrdered, which penalizes it.
                    if (dest != null) {
                        validHandlers[validTargets] = dest;
                        validConns[validTargets] = conn;
                        validTargets++;
                    }
                }

                if (validTargets == 0) {
                    scanned++;
                    continue;
                }

                int totalAmt = simulatedExtract.getAmount();
                // Even split with a leftover: 100 mb over 3 targets gives a base of 33 and a
                // remainder of 1.
                int baseAmount = totalAmt / validTargets;
                int remainder = totalAmt % validTargets;

                int successfullyExtracted = 0;
                
                int roundRobinIndex = tileEntity.getRoundRobinIndex(side, (PipeType) (Object) this);
                int startIndex = roundRobinIndex % validTargets;

                for (int j = 0; j < validTargets; j++) {
                    int targetIndex = (startIndex + j) % validTargets;
                    
                    // The first remainder targets visited get 1 mb extra. With 100 mb, 3 targets
                    // and startIndex 1, target 1 gets 34, and targets 2 and 0 get 33 each.
                    int amountToSend = baseAmount + (j < remainder ? 1 : 0);
                    if (amountToSend > 0) {
                        // The full amount can only be sent when there is a single target, and then
                        // the simulated stack itself is passed rather than a copy.
                        FluidStack insertStack = (amountToSend == totalAmt) ? simulatedExtract : simulatedExtract.copyWithAmount(amountToSend);
                        int canInsert = validHandlers[targetIndex].fill(insertStack, IFluidHandler.FluidAction.SIMULATE);

                        // On refusal, the destination is penalized and its position in the
                        // original list is found by identity, so it can be flagged full for this
                        // tank.
                        if (canInsert <= 0) {
                            optPipe.pipez_opt$markDestPenalty(side, validConns[targetIndex].getPos(), pipeIndex);
                            for (int k = 0; k < targetCount; k++) {
                                if (connections.get(k) == validConns[targetIndex]) {
                                    connectionsFull[currentTank][k] = true;
                                    break;
                                }
                            }
                        } else {
                            // Drains only what the destination said it would accept, then fills
                            // exactly what was drained, so a source that gives less than simulated
                            // still moves matching amounts.
                            FluidStack actualDrainTarget = simulatedExtract.copyWithAmount(canInsert);
                            FluidStack actuallyExtracted = fluidHandler.drain(actualDrainTarget, IFluidHandler.FluidAction.EXECUTE);
                            if (!actuallyExtracted.isEmpty()) {
                                validHandlers[targetIndex].fill(actuallyExtracted, IFluidHandler.FluidAction.EXECUTE);
                                successfullyExtracted += actuallyExtracted.getAmount();
                                optPipe.pipez_opt$markDestSuccess(side, validConns[targetIndex].getPos(), pipeIndex);
                            }
                        }
                    }
                }
                
                // Advances by the remainder, so the next split's extra mb starts after the last
                // target that got one: with start 1, remainder 1 and 3 targets, the next start is
                // 2.
                tileEntity.setRoundRobinIndex(side, (PipeType) (Object) this, (startIndex + remainder) % validTargets);

                if (successfullyExtracted > 0) {
                    mbToTransfer -= successfullyExtracted;
                    madeProgressThisPass = true;
                    // Recorded so the next call's scan starts at this tank.
                    optPipe.pipez_opt$setLastSlot(side, pipeIndex, currentTank);
                }
                scanned++;
            }
            
            // Without correction only one pass runs, even if budget remains.
            if (madeProgressThisPass && isCorrectionEnabled) {
                // Another pass over the tanks while transfers keep succeeding.
                continue;
            }
            keepTrying = false;
        }

        // Any mb moved counts as success; a call that moved nothing adds a penalty.
        if (mbToTransfer < initialTransfer) {
            optPipe.pipez_opt$markSuccessful(side, pipeIndex);
        } else {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
        }
    }

    @Inject(method = "insertOrdered", at = @At("HEAD"), cancellable = true)
    private void pipez_opt$insertOrdered(
            PipeLogicTileEntity tileEntity, Direction side,
            List<PipeTileEntity.Connection> connections, IFluidHandler fluidHandler,
            CallbackInfo ci
    ) {
        // Same list substitution and cancel as in insertEqually.
        connections = pipez_opt$selfSorted(tileEntity, side, connections, (FluidPipeType) (Object) this);
        pipez_opt$doInsertOrdered(tileEntity, side, connections, fluidHandler);
        ci.cancel();
    }

    @Unique
    private void pipez_opt$doInsertOrdered(
            PipeLogicTileEntity tileEntity, Direction side,
            List<PipeTileEntity.Connection> connections, IFluidHandler fluidHandler
    ) {
        int pipeIndex = tileEntity.getIndex((PipeType) (Object) this);
        IOptimizedPipe optPipe = (IOptimizedPipe) tileEntity;

        if (connections.isEmpty()) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        int mbToTransfer = ((FluidPipeType)(Object) this).getRate(tileEntity, side);
        if (mbToTransfer <= 0) return;
        int initialTransfer = mbToTransfer;

        int totalTanks = fluidHandler.getTanks();
        if (totalTanks <= 0) return;

        List<Filter<?, ?>> filters = tileEntity.getFilters(side, (PipeType) (Object) this);
        boolean isBlacklist = tileEntity.getFilterMode(side, (PipeType) (Object) this).equals(UpgradeTileEntity.FilterMode.BLACKLIST);
        HolderLookup.Provider provider = tileEntity.getLevel().registryAccess();
        boolean isCorrectionEnabled = optPipe.pipez_opt$isTransferCorrectionEnabled(side, pipeIndex);

        boolean sleepEnabled = OptConfig.fluidSleepEnabled;

        mainLoop:
        for (PipeTileEntity.Connection connection : connections) {
            // Connections are served in list order; each takes all it accepts before the next gets
            // any. Sleeping destinations are skipped without a mark.
            if (sleepEnabled && !optPipe.pipez_opt$isDestAwake(side, connection.getPos(), pipeIndex)) continue;

            IFluidHandler destination = connection.getFluidHandler();
            // A missing handler penalizes that destination straight away.
            if (destination == null) {
                optPipe.pipez_opt$markDestPenalty(side, connection.getPos(), pipeIndex);
                continue;
            }

            boolean hasInsertedIntoDest = false;
            boolean destRejected = false;
            
            boolean keepTrying = true;
            int loopCount = 0;
            // The 1000-pass cap applies to each destination separately here.
            while (keepTrying && mbToTransfer > 0 && ++loopCount <= 1000) {
                boolean madeProgressThisPass = false;
                for (int i = 0; i < totalTanks; i++) {
                    // Once the budget is spent, every loop ends, and the destRejected check for
                    // the current destination is skipped.
                    if (mbToTransfer <= 0) break mainLoop;

                    FluidStack fluidInTank = fluidHandler.getFluidInTank(i);
                    FluidStack simulatedExtract = FluidStack.EMPTY;
                    
                    if (!fluidInTank.isEmpty()) {
                        FluidStack copy = fluidInTank.copy();
                        copy.setAmount(mbToTransfer);
                        simulatedExtract = fluidHandler.drain(copy, IFluidHandler.FluidAction.SIMULATE);
                    }
                    
                    if (simulatedExtract.isEmpty() && i == 0) {
                        simulatedExtract = fluidHandler.drain(mbToTransfer, IFluidHandler.FluidAction.SIMULATE);
                    }
                    
                    if (simulatedExtract.isEmpty()) continue;

                    // A filter rejection sets destRejected, but a later tank may still insert into
                    // the same destination.
                    if (FilterMatchingHelper.canInsert((PipeType) (Object) this, provider, connection, simulatedExtract, filters) == isBlacklist) {
                        destRejected = true;
                        continue;
                    }

                    // Unlike equal mode, there is no refusal table, so the fill is simulated again
                    // for every tank on every pass.
                    int canInsert = destination.fill(simulatedExtract, IFluidHandler.FluidAction.SIMULATE);
                    if (canInsert <= 0) {
                        destRejected = true;
                        continue;
                    }

                    FluidStack actualDrainTarget = simulatedExtract.copyWithAmount(canInsert);
                    FluidStack actuallyExtracted = fluidHandler.drain(actualDrainTarget, IFluidHandler.FluidAction.EXECUTE);

                    if (!actuallyExtracted.isEmpty()) {
                        destination.fill(actuallyExtracted, IFluidHandler.FluidAction.EXECUTE);
                        mbToTransfer -= actuallyExtracted.getAmount();
                        hasInsertedIntoDest = true;
                        madeProgressThisPass = true;
                        optPipe.pipez_opt$markDestSuccess(side, connection.getPos(), pipeIndex);
                    }
                }
                
                // Another pass runs only if this pass moved fluid, correction is on, and budget
                // remains.
                if (madeProgressThisPass && isCorrectionEnabled && mbToTransfer > 0) {
                    // Another pass over the tanks for this destination.
                } else {
                    keepTrying = false;
                }
            }

            // Penalized only if the destination refused something and received nothing; if every
            // tank was empty, there is no penalty.
            if (!hasInsertedIntoDest && destRejected) {
                optPipe.pipez_opt$markDestPenalty(side, connection.getPos(), pipeIndex);
            }
        }

        if (mbToTransfer < initialTransfer) {
            optPipe.pipez_opt$markSuccessful(side, pipeIndex);
        } else {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
        }
    }
}
