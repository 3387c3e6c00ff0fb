/*
 * Replaces the gas pipe's equal and ordered insertion routines. Each injection runs at the head of
 * the original method, swaps in the tile's own sorted connection list when there is one, runs a
 * reimplementation, then cancels the original body. Both routines take the pipe's rate as a budget
 * and scan the source's chemical tanks. They simulate extraction and insertion before executing,
 * then report per-destination and per-side success or penalty through IOptimizedPipe, which the
 * tile entity is cast to. When gas sleep is on in config, destinations the tile reports as not
 * awake are skipped. With transfer correction on, passes repeat while gas still moves, up to 1000
 * passes.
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
import de.maxhenkel.pipez.blocks.tileentity.types.GasPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.Direction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GasPipeType.class, remap = false)
public abstract class GasPipeTypeMixin {

    /**
     * Returns the tile's own sorted list for this side and pipe type when the tile implements
     * IOptimizedSortedConnections and gives a non-null list; otherwise it returns the caller's
     * list unchanged.
     */
    @Unique
    private static List<PipeTileEntity.Connection> pipez_opt$selfSorted(
            PipeLogicTileEntity tileEntity, Direction side,
            List<PipeTileEntity.Connection> fallback, GasPipeType pipeType) {
        if (tileEntity instanceof IOptimizedSortedConnections sorted) {
            List<PipeTileEntity.Connection> self = sorted.pipez_opt$getSortedConnections(side, (PipeType) pipeType);
            if (self != null) return self;
        }
        return fallback;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // insertEqually — splits each tank's extract evenly across valid targets
    // ═══════════════════════════════════════════════════════════════════════
    @Inject(method = "insertEqually", at = @At("HEAD"), cancellable = true)
    private void pipez_opt$insertEqually(PipeLogicTileEntity tileEntity, Direction side,
                                          List<PipeTileEntity.Connection> connections,
                                          IChemicalHandler gasHandler, CallbackInfo ci) {
        // Only the local parameter is reassigned; the caller's list object is left as it was.
        connections = pipez_opt$selfSorted(tileEntity, side, connections, (GasPipeType)(Object)this);
        pipez_opt$doInsertEqually(tileEntity, side, connections, gasHandler);
        // Cancelling at HEAD skips the whole original body, so the replacement is the only
        // transfer this call makes.
        ci.cancel();
    }

    @Unique
    private void pipez_opt$doInsertEqually(PipeLogicTileEntity tileEntity, Direction side,
                                            List<PipeTileEntity.Connection> connections,
                                            IChemicalHandler gasHandler) {
        // This index keys every per-type value kept in IOptimizedPipe: penalties, last slot,
        // correction flag and destination state.
        int pipeIndex = tileEntity.getIndex((PipeType) (Object) this);
        IOptimizedPipe optPipe = (IOptimizedPipe) tileEntity;

        int targetCount = connections.size();
        // With no destinations the attempt counts as a failure for this side, so it gets a
        // penalty.
        if (targetCount == 0) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        // The full rate is also kept in completeAmount, so the end of the method can tell whether
        // any gas moved.
        long completeAmount = ((GasPipeType)(Object)this).getRate(tileEntity, side);
        long mbToTransfer = completeAmount;
        // A zero or negative rate returns with neither a success mark nor a penalty.
        if (mbToTransfer <= 0) return;

        int totalTanks = gasHandler.getChemicalTanks();
        if (totalTanks <= 0) return;

        List<Filter<?, ?>> filters = tileEntity.getFilters(
                side, (PipeType) (Object) this);
        boolean isBlacklist = tileEntity.getFilterMode(side, (PipeType) (Object) this)
                .equals(UpgradeTileEntity.FilterMode.BLACKLIST);

        boolean isCorrectionEnabled = optPipe.pipez_opt$isTransferCorrectionEnabled(side, pipeIndex);
        // connectionsFull[i][j] records that destination j refused tank i's gas. It lasts across
        // correction passes, so that pair is not tried again during this call.
        boolean[][] connectionsFull = new boolean[totalTanks][targetCount];

        // Scratch arrays reused for every tank; only the first validTargets entries hold current
        // data.
        IChemicalHandler[] validHandlers = new IChemicalHandler[targetCount];
        PipeTileEntity.Connection[] validConns = new PipeTileEntity.Connection[targetCount];
        
        boolean sleepEnabled = OptConfig.gasSleepEnabled;
        boolean[] asleep = new boolean[targetCount];
        // Sleep state is read once per call, so a destination that wakes during the transfer is
        // still skipped until the next call.
        for (int j = 0; j < targetCount; j++) asleep[j] = sleepEnabled && !optPipe.pipez_opt$isDestAwake(side, connections.get(j).getPos(), pipeIndex);

        // Scanning resumes at the last tank that moved gas. The modulo keeps the index in range if
        // the handler now has fewer tanks.
        int startTank = optPipe.pipez_opt$getLastSlot(side, pipeIndex) % totalTanks;
        boolean keepTrying = true;
        int loopCount = 0;
        while (keepTrying && mbToTransfer > 0) {
            // Hard cap on passes, so a handler that keeps reporting progress cannot loop forever.
            if (++loopCount > 1000) break;
            boolean madeProgressThisPass = false;
            
            // Wraps around the tanks. For example, startTank 2 with 3 tanks visits 2, 0, 1.
            for (int scanned = 0; scanned < totalTanks && mbToTransfer > 0; scanned++) {
                int i = (startTank + scanned) % totalTanks;
                ChemicalStack gasInTank = gasHandler.getChemicalInTank(i);
                ChemicalStack simulatedExtract = ChemicalStack.EMPTY;
                
                if (!gasInTank.isEmpty()) {
                    // Simulates draining up to the remaining budget of the chemical currently in
                    // this tank.
                    ChemicalStack drainTarget = new ChemicalStack(
                            gasInTank.getChemical(), mbToTransfer);
                    simulatedExtract = gasHandler.extractChemical(drainTarget, Action.SIMULATE);
                }
                
                // Only for tank 0: if the typed request gave nothing, an untyped extraction of the
                // remaining budget is simulated instead.
                if (simulatedExtract.isEmpty() && i == 0) {
                    simulatedExtract = gasHandler.extractChemical(mbToTransfer, Action.SIMULATE);
                }

                if (simulatedExtract.isEmpty()) continue;

                int validTargets = 0;
                for (int j = 0; j < targetCount; j++) {
                    // Destinations that refused this tank earlier, or are asleep, take no share.
                    if (connectionsFull[i][j] || asleep[j]) continue;
                    
                    PipeTileEntity.Connection conn = connections.get(j);

                    // A target is rejected when the filter result equals isBlacklist. In whitelist
                    // mode a non-match rejects; in blacklist mode a match rejects.
                    if (FilterMatchingHelper.canInsertGas((PipeType) (Object) this, conn, simulatedExtract, filters) == isBlacklist) {
                        continue;
                    }
                    
                    IChemicalHandler dest = conn.getChemicalHandler();
                    // A null handler is dropped without a penalty, unlike in ordered mode.
                    if (dest != null) {
                        validHandlers[validTargets] = dest;
                        validConns[validTargets] = conn;
                        validTargets++;
                    }
                }

                if (validTargets == 0) continue;

                long totalAmt = simulatedExtract.getAmount();
                // Example: 10 mB across 3 targets gives base 3 and remainder 1, so one target gets
                // 4 and the other two get 3.
                long baseAmount = totalAmt / validTargets;
                long remainder = totalAmt % validTargets;
                long successfullyExtracted = 0;

                int roundRobinIndex = tileEntity.getRoundRobinIndex(side, (PipeType) (Object) this);
                int startIndex = roundRobinIndex % validTargets;

                for (int j = 0; j < validTargets; j++) {
                    int targetIndex = (startIndex + j) % validTargets;
                    // The extra units go to the first remainder positions counted from startIndex,
                    // which shifts with the round-robin index.
                    long amountToSend = baseAmount + (j < remainder ? 1 : 0);

                    if (amountToSend > 0) {
                        // When a single target takes everything, the simulated stack is reused
                        // instead of building a new one.
                        ChemicalStack insertStack = (amountToSend == totalAmt) ? simulatedExtract : 
                                new ChemicalStack(simulatedExtract.getChemical(), amountToSend);
                        
                        ChemicalStack leftOverSim = validHandlers[targetIndex].insertChemical(insertStack, Action.SIMULATE);
                        long canInsert = amountToSend - leftOverSim.getAmount();
                        
                        // The refusing destination is penalized and marked full for this tank. It
                        // is found again by identity in the original list to get its column k. The
                        // share it refused is not handed to the others during this pass.
                        if (canInsert <= 0) {
                            optPipe.pipez_opt$markDestPenalty(side, validConns[targetIndex].getPos(), pipeIndex);
                            for (int k = 0; k < targetCount; k++) {
                                if (connections.get(k) == validConns[targetIndex]) {
                                    connectionsFull[i][k] = true;
                                    break;
                                }
                            }
                            continue;
                        }

                        // Only the amount the simulated insert accepted is extracted for real, and
                        // the stack actually extracted is what gets inserted.
                        ChemicalStack actualDrainTarget = new ChemicalStack(simulatedExtract.getChemical(), canInsert);
                        ChemicalStack actuallyExtracted = gasHandler.extractChemical(actualDrainTarget, Action.EXECUTE);
                        
                        if (!actuallyExtracted.isEmpty()) {
                            validHandlers[targetIndex].insertChemical(actuallyExtracted, Action.EXECUTE);
                            successfullyExtracted += actuallyExtracted.getAmount();
                            optPipe.pipez_opt$markDestSuccess(side, validConns[targetIndex].getPos(), pipeIndex);
                        }
                    }
                }
                
                // Advances the rotation by the remainder, so the extra units move to other targets
                // next time. For example, start 0, remainder 1 and 3 targets give a next start of
                // 1.
                tileEntity.setRoundRobinIndex(side, (PipeType) (Object) this, 
                        (startIndex + (int)remainder) % validTargets);
                
                if (successfullyExtracted > 0) {
                    mbToTransfer -= successfullyExtracted;
                    madeProgressThisPass = true;
                    // Remembers this tank so the next call starts scanning here.
                    optPipe.pipez_opt$setLastSlot(side, pipeIndex, i);
                }
            }
            
            // A new pass only runs when correction is on and this pass moved gas; otherwise the
            // loop ends after a single pass.
            if (madeProgressThisPass && isCorrectionEnabled) {
                continue;
            }
            keepTrying = false;
        }

        // Any movement at all counts as success, even well below the rate.
        if (mbToTransfer < completeAmount) {
            optPipe.pipez_opt$markSuccessful(side, pipeIndex);
        } else {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // insertOrdered — fills each destination in order before the next one
    // ═══════════════════════════════════════════════════════════════════════
    @Inject(method = "insertOrdered", at = @At("HEAD"), cancellable = true)
    private void pipez_opt$insertOrdered(PipeLogicTileEntity tileEntity, Direction side,
                                          List<PipeTileEntity.Connection> connections,
                                          IChemicalHandler gasHandler, CallbackInfo ci) {
        connections = pipez_opt$selfSorted(tileEntity, side, connections, (GasPipeType)(Object)this);
        pipez_opt$doInsertOrdered(tileEntity, side, connections, gasHandler);
        // Skips the original ordered routine so gas is not moved twice.
        ci.cancel();
    }

    @Unique
    private void pipez_opt$doInsertOrdered(PipeLogicTileEntity tileEntity, Direction side,
                                            List<PipeTileEntity.Connection> connections,
                                            IChemicalHandler gasHandler) {
        int pipeIndex = tileEntity.getIndex((PipeType) (Object) this);
        IOptimizedPipe optPipe = (IOptimizedPipe) tileEntity;

        // An empty connection list is penalized before the rate is read.
        if (connections.isEmpty()) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        long mbToTransfer = ((GasPipeType)(Object)this).getRate(tileEntity, side);
        // A zero or negative rate returns with neither a success mark nor a penalty.
        if (mbToTransfer <= 0) return;

        long initialTransfer = mbToTransfer;

        int totalTanks = gasHandler.getChemicalTanks();
        if (totalTanks <= 0) return;

        List<Filter<?, ?>> filters = tileEntity.getFilters(
                side, (PipeType) (Object) this);
        boolean isBlacklist = tileEntity.getFilterMode(side, (PipeType) (Object) this)
                .equals(UpgradeTileEntity.FilterMode.BLACKLIST);

        boolean isCorrectionEnabled = optPipe.pipez_opt$isTransferCorrectionEnabled(side, pipeIndex);
        boolean sleepEnabled = OptConfig.gasSleepEnabled;

        // The label lets the tank loop stop all remaining destinations once the budget runs out.
        connectionLoop:
        for (PipeTileEntity.Connection connection : connections) {
            // Asleep destinations are skipped without a penalty.
            if (sleepEnabled && !optPipe.pipez_opt$isDestAwake(side, connection.getPos(), pipeIndex)) {
                continue;
            }

            IChemicalHandler destination = connection.getChemicalHandler();

            // A destination with no chemical handler is penalized right away.
            if (destination == null) {
                optPipe.pipez_opt$markDestPenalty(side, connection.getPos(), pipeIndex);
                continue;
            }

            boolean hasInsertedIntoDest = false;
            // Set when the filter or a simulated insert refuses some tank's gas. The destination
            // is penalized at the end only if nothing went into it at all.
            boolean destRejected = false;
            
            boolean keepTrying = true;
            int loopCount = 0;
            while (keepTrying && mbToTransfer > 0) {
                if (++loopCount > 1000) break;
                boolean madeProgressThisPass = false;

                // Tanks are always scanned from 0 here; the remembered last slot is not used in
                // this mode.
                for (int i = 0; i < totalTanks; i++) {
                    // Rate used up: stop handling all remaining connections
                    if (mbToTransfer <= 0) break connectionLoop;

                    ChemicalStack gasInTank = gasHandler.getChemicalInTank(i);
                    ChemicalStack simulatedExtract = ChemicalStack.EMPTY;
                    
                    if (!gasInTank.isEmpty()) {
                        ChemicalStack drainTarget = new ChemicalStack(
                                gasInTank.getChemical(), mbToTransfer);
                        simulatedExtract = gasHandler.extractChemical(drainTarget, Action.SIMULATE);
                    }
                    
                    if (simulatedExtract.isEmpty() && i == 0) {
                        simulatedExtract = gasHandler.extractChemical(mbToTransfer, Action.SIMULATE);
                    }

                    if (simulatedExtract.isEmpty()) continue;

                    if (FilterMatchingHelper.canInsertGas((PipeType) (Object) this, connection, simulatedExtract, filters) == isBlacklist) {
                        destRejected = true;
                        continue;
                    }

                    // The whole simulated extract is offered to this one destination, which is
                    // filled before the next destination is tried.
                    ChemicalStack leftOverSim = destination.insertChemical(simulatedExtract, Action.SIMULATE);
                    long canInsert = simulatedExtract.getAmount() - leftOverSim.getAmount();
                    
                    if (canInsert <= 0) {
                        destRejected = true;
                        continue;
                    }

                    ChemicalStack actualDrainTarget = new ChemicalStack(simulatedExtract.getChemical(), canInsert);
                    ChemicalStack actuallyExtracted = gasHandler.extractChemical(actualDrainTarget, Action.EXECUTE);
                    
                    if (!actuallyExtracted.isEmpty()) {
                        destination.insertChemical(actuallyExtracted, Action.EXECUTE);
                        mbToTransfer -= actuallyExtracted.getAmount();
                        hasInsertedIntoDest = true;
                        madeProgressThisPass = true;
                        
                        optPipe.pipez_opt$markDestSuccess(side, connection.getPos(), pipeIndex);
                    }
                }

                // With correction on, this destination is tried again while gas keeps moving into
                // it.
                if (madeProgressThisPass && isCorrectionEnabled) {
                    continue;
                }

                keepTrying = false;
            }
            
            // A destination that took gas is not penalized, even if some tanks were refused.
            if (!hasInsertedIntoDest && destRejected) {
                optPipe.pipez_opt$markDestPenalty(side, connection.getPos(), pipeIndex);
            }
        }

        // The side counts as successful if any destination took any gas.
        if (mbToTransfer < initialTransfer) {
            optPipe.pipez_opt$markSuccessful(side, pipeIndex);
        } else {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
        }
    }
}
