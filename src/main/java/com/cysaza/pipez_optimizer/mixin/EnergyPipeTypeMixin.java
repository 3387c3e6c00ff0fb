/*
 * Cancels the energy pipe's four distribution methods at their head and runs replacements instead.
 * Two push energy from a source storage into connections, and two accept offered energy and spread
 * it, returning the amount taken; each comes in an even-split and an in-order form. All of them
 * skip destinations the tile reports asleep when energy sleep is enabled. They report
 * per-destination and per-side success or penalty to the same tile, cast to IOptimizedPipe, so
 * that tile must implement it. The even forms read and advance the tile's round-robin index for
 * the side, and the receive forms bracket their work with the tile's recursion push and pop.
 */
package com.cysaza.pipez_optimizer.mixin;

import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;
import com.cysaza.pipez_optimizer.conduit.IOptimizedSortedConnections;
import com.cysaza.pipez_optimizer.config.OptConfig;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.EnergyPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the energy pipe's insert and receive logic. Insertion uses the pipe's own sorted connections
 * when the tile provides them (via {@link IOptimizedSortedConnections}), otherwise the caller's list.
 * Destinations may be skipped while asleep, and successes and penalties are reported to the
 * {@link IOptimizedPipe}.
 */
@Mixin(value = EnergyPipeType.class, remap = false)
public abstract class EnergyPipeTypeMixin {

    /**
     * Returns the pipe's self-sorted connections when the tile provides them, otherwise the caller's own list.
     */
    @Unique
    private static List<PipeTileEntity.Connection> pipez_opt$selfSorted(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> fallback, EnergyPipeType pipeType) {
        // Used for both insert modes; the caller's list is kept when the tile lacks the interface
        // or returns null for this side.
        if (tileEntity instanceof IOptimizedSortedConnections sorted) {
            List<PipeTileEntity.Connection> self = sorted.pipez_opt$getSortedConnections(side, pipeType);
            if (self != null) {
                return self;
            }
        }
        return fallback;
    }

    /**
     * Cancelling at HEAD means the original method body never runs.
     */
    @Inject(method = "insertEqually", at = @At("HEAD"), cancellable = true)
    private void pipez_opt$insertEqually(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IEnergyStorage energyStorage, CallbackInfo ci) {
        // Only the local parameter is replaced; the caller's list is untouched.
        connections = pipez_opt$selfSorted(tileEntity, side, connections, (EnergyPipeType) (Object) this);
        pipez_opt$doInsertEqually(tileEntity, side, connections, energyStorage);
        ci.cancel();
    }

    @Unique
    private void pipez_opt$doInsertEqually(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IEnergyStorage energyStorage) {
        // This index keys every sleep and penalty call below, keeping state separate per pipe type
        // on the same tile.
        int pipeIndex = tileEntity.getIndex((PipeType) (Object) this);
        IOptimizedPipe optPipe = (IOptimizedPipe) tileEntity;

        List<PipeTileEntity.Connection> awakeConnections = new ArrayList<>(connections.size());
        for (PipeTileEntity.Connection conn : connections) {
            // With sleep disabled every connection passes, and the awake list is just a copy.
            if (OptConfig.energySleepEnabled && !optPipe.pipez_opt$isDestAwake(side, conn.getPos(), pipeIndex)) {
                continue;
            }
            awakeConnections.add(conn);
        }

        // All destinations asleep counts as a side penalty, whereas a zero rate just below returns
        // without one.
        if (awakeConnections.isEmpty()) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        int energyToTransfer = ((EnergyPipeType) (Object) this).getRate(tileEntity, side);
        if (energyToTransfer <= 0) {
            return;
        }

        // Simulating first caps the budget at what the source can actually give, so the split
        // below never promises more than exists.
        int simulatedExtract = energyStorage.extractEnergy(energyToTransfer, true);
        if (simulatedExtract <= 0) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        int targetCount = awakeConnections.size();
        IEnergyStorage[] validHandlers = new IEnergyStorage[targetCount];
        PipeTileEntity.Connection[] validConns = new PipeTileEntity.Connection[targetCount];
        int validTargets = 0;

        // Handlers that are missing or refuse energy are dropped silently, with no per-destination
        // penalty, and the rest are packed to the front of the arrays.
        for (int j = 0; j < targetCount; j++) {
            PipeTileEntity.Connection conn = awakeConnections.get(j);
            IEnergyStorage dest = conn.getEnergyHandler();
            if (dest != null && dest.canReceive()) {
                validHandlers[validTargets] = dest;
                validConns[validTargets] = conn;
                validTargets++;
            }
        }

        if (validTargets == 0) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        // Example: 10 energy over 3 targets gives base 3 and remainder 1, so the first target in
        // rotation is offered 4 and the other two 3 each.
        int baseAmount = simulatedExtract / validTargets;
        int remainder = simulatedExtract % validTargets;
        int successfullyExtracted = 0;

        int roundRobinIndex = tileEntity.getRoundRobinIndex(side, (PipeType) (Object) this);
        // The modulo keeps a stored index valid when the number of valid targets has changed since
        // it was saved.
        int startIndex = roundRobinIndex % validTargets;

        for (int j = 0; j < validTargets; j++) {
            int targetIndex = (startIndex + j) % validTargets;
            // The extra unit goes by rotation position j, not array slot, so the first remainder
            // targets counted from startIndex get it.
            int amountToSend = baseAmount + ((j < remainder) ? 1 : 0);
            if (amountToSend > 0) {
                // Each target is probed, then only what it accepted is extracted and delivered; a
                // shortfall at one target is not offered to the others.
                int canInsert = validHandlers[targetIndex].receiveEnergy(amountToSend, true);
                if (canInsert > 0) {
                    int actuallyExtracted = energyStorage.extractEnergy(canInsert, false);
                    if (actuallyExtracted > 0) {
                        validHandlers[targetIndex].receiveEnergy(actuallyExtracted, false);
                        successfullyExtracted += actuallyExtracted;
                        optPipe.pipez_opt$markDestSuccess(side, validConns[targetIndex].getPos(), pipeIndex);
                    } else {
                        optPipe.pipez_opt$markDestPenalty(side, validConns[targetIndex].getPos(), pipeIndex);
                    }
                } else {
                    optPipe.pipez_opt$markDestPenalty(side, validConns[targetIndex].getPos(), pipeIndex);
                }
            }
        }

        // Example: start 2, remainder 1, 3 targets gives a next start of 0; when the remainder is
        // 0 the start stays put, since every target got the same amount.
        tileEntity.setRoundRobinIndex(side, (PipeType) (Object) this, (startIndex + remainder) % validTargets);

        // Any amount delivered to any target counts as success for the side.
        if (successfullyExtracted > 0) {
            optPipe.pipez_opt$markSuccessful(side, pipeIndex);
        } else {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
        }
    }

    /**
     * Same self-sorted substitution and cancellation as the even insert.
     */
    @Inject(method = "insertOrdered", at = @At("HEAD"), cancellable = true)
    private void pipez_opt$insertOrdered(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IEnergyStorage energyStorage, CallbackInfo ci) {
        connections = pipez_opt$selfSorted(tileEntity, side, connections, (EnergyPipeType) (Object) this);
        pipez_opt$doInsertOrdered(tileEntity, side, connections, energyStorage);
        ci.cancel();
    }

    @Unique
    private void pipez_opt$doInsertOrdered(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IEnergyStorage energyStorage) {
        int pipeIndex = tileEntity.getIndex((PipeType) (Object) this);
        IOptimizedPipe optPipe = (IOptimizedPipe) tileEntity;

        List<PipeTileEntity.Connection> awakeConnections = new ArrayList<>(connections.size());
        for (PipeTileEntity.Connection conn : connections) {
            if (OptConfig.energySleepEnabled && !optPipe.pipez_opt$isDestAwake(side, conn.getPos(), pipeIndex)) {
                continue;
            }
            awakeConnections.add(conn);
        }

        if (awakeConnections.isEmpty()) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        int energyToTransfer = ((EnergyPipeType) (Object) this).getRate(tileEntity, side);
        if (energyToTransfer <= 0) {
            return;
        }

        int simulatedExtract = energyStorage.extractEnergy(energyToTransfer, true);
        if (simulatedExtract <= 0) {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
            return;
        }

        // The budget shrinks as each connection takes energy, so earlier connections are filled
        // first.
        boolean hasInsertedAny = false;
        int remainingToInsert = simulatedExtract;

        for (PipeTileEntity.Connection conn : awakeConnections) {
            // Connections after the budget runs out are neither marked successful nor penalised.
            if (remainingToInsert <= 0) break;
            IEnergyStorage dest = conn.getEnergyHandler();
            if (dest != null && dest.canReceive()) {
                int canInsert = dest.receiveEnergy(remainingToInsert, true);
                if (canInsert > 0) {
                    int actuallyExtracted = energyStorage.extractEnergy(canInsert, false);
                    if (actuallyExtracted > 0) {
                        dest.receiveEnergy(actuallyExtracted, false);
                        remainingToInsert -= actuallyExtracted;
                        hasInsertedAny = true;
                        optPipe.pipez_opt$markDestSuccess(side, conn.getPos(), pipeIndex);
                    } else {
                        optPipe.pipez_opt$markDestPenalty(side, conn.getPos(), pipeIndex);
                    }
                } else {
                    optPipe.pipez_opt$markDestPenalty(side, conn.getPos(), pipeIndex);
                }
            } else {
                // Unlike the even insert, a missing or refusing handler is penalised here.
                optPipe.pipez_opt$markDestPenalty(side, conn.getPos(), pipeIndex);
            }
        }

        if (hasInsertedAny) {
            optPipe.pipez_opt$markSuccessful(side, pipeIndex);
        } else {
            optPipe.pipez_opt$addPenalty(side, pipeIndex);
        }
    }

    @Inject(method = "receiveEqually", at = @At("HEAD"), cancellable = true)
    private void pipez_opt$receiveEqually(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, int maxReceive, boolean simulate, CallbackInfoReturnable<Integer> cir) {
        // Setting the return value also cancels the original method.
        cir.setReturnValue(pipez_opt$doReceiveEqually(tileEntity, side, connections, maxReceive, simulate));
    }

    @Unique
    private int pipez_opt$doReceiveEqually(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, int maxReceive, boolean simulate) {
        int pipeIndex = tileEntity.getIndex((PipeType) (Object) this);
        IOptimizedPipe optPipe = (IOptimizedPipe) tileEntity;

        // Penalties and marks are recorded only on real transfers; simulated calls leave sleep and
        // penalty state as it was.
        if (connections.isEmpty() || maxReceive <= 0) {
            if (!simulate) {
                optPipe.pipez_opt$addPenalty(side, pipeIndex);
            }
            return 0;
        }

        // When pushRecursion reports true, the method returns 0 at once, skipping the popRecursion
        // calls made on the later paths.
        if (tileEntity.pushRecursion()) {
            return 0;
        }

        int targetCount = connections.size();
        IEnergyStorage[] validHandlers = new IEnergyStorage[targetCount];
        PipeTileEntity.Connection[] validConns = new PipeTileEntity.Connection[targetCount];
        int validTargets = 0;

        for (int i = 0; i < targetCount; i++) {
            PipeTileEntity.Connection conn = connections.get(i);
            if (OptConfig.energySleepEnabled && !optPipe.pipez_opt$isDestAwake(side, conn.getPos(), pipeIndex)) {
                continue;
            }
            IEnergyStorage dest = conn.getEnergyHandler();
            // Each candidate is probed with the full offer, and only destinations that would
            // accept something are kept.
            if (dest != null && dest.canReceive() && dest.receiveEnergy(maxReceive, true) > 0) {
                validHandlers[validTargets] = dest;
                validConns[validTargets] = conn;
                validTargets++;
            }
        }

        if (validTargets == 0) {
            // Every return after a successful push pops first, keeping push and pop paired.
            tileEntity.popRecursion();
            if (!simulate) {
                optPipe.pipez_opt$addPenalty(side, pipeIndex);
            }
            return 0;
        }

        int actuallyTransferred = 0;
        // The caller's offer is split directly, since here energy is being offered rather than
        // drawn from a source; e.g. 7 over 2 targets gives 4 and 3.
        int baseAmount = maxReceive / validTargets;
        int remainder = maxReceive % validTargets;

        int roundRobinIndex = tileEntity.getRoundRobinIndex(side, (PipeType) (Object) this);
        int startIndex = roundRobinIndex % validTargets;

        for (int i = 0; i < validTargets; i++) {
            int targetIndex = (startIndex + i) % validTargets;
            int amountToSend = baseAmount + ((i < remainder) ? 1 : 0);
            if (amountToSend > 0) {
                // Simulated and real calls run the same split, so a simulated total is computed
                // the same way as a real one.
                int received = validHandlers[targetIndex].receiveEnergy(amountToSend, simulate);
                actuallyTransferred += received;
                if (!simulate) {
                    if (received > 0) {
                        optPipe.pipez_opt$markDestSuccess(side, validConns[targetIndex].getPos(), pipeIndex);
                    } else {
                        optPipe.pipez_opt$markDestPenalty(side, validConns[targetIndex].getPos(), pipeIndex);
                    }
                }
            }
        }

        tileEntity.popRecursion();

        if (!simulate) {
            // The rotation advances only on real transfers, so simulating does not shift which
            // target gets the remainder.
            tileEntity.setRoundRobinIndex(side, (PipeType) (Object) this, (startIndex + remainder) % validTargets);
            if (actuallyTransferred > 0) {
                optPipe.pipez_opt$markSuccessful(side, pipeIndex);
            } else {
                optPipe.pipez_opt$addPenalty(side, pipeIndex);
            }
        }
        return actuallyTransferred;
    }

    @Inject(method = "receiveOrdered", at = @At("HEAD"), cancellable = true)
    private void pipez_opt$receiveOrdered(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, int maxReceive, boolean simulate, CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(pipez_opt$doReceiveOrdered(tileEntity, side, connections, maxReceive, simulate));
    }

    @Unique
    private int pipez_opt$doReceiveOrdered(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, int maxReceive, boolean simulate) {
        int pipeIndex = tileEntity.getIndex((PipeType) (Object) this);
        IOptimizedPipe optPipe = (IOptimizedPipe) tileEntity;

        if (connections.isEmpty() || maxReceive <= 0) {
            if (!simulate) {
                optPipe.pipez_opt$addPenalty(side, pipeIndex);
            }
            return 0;
        }

        if (tileEntity.pushRecursion()) {
            return 0;
        }

        int actuallyTransferred = 0;
        int energyToTransfer = maxReceive;

        for (PipeTileEntity.Connection connection : connections) {
            if (energyToTransfer <= 0) break;

            if (OptConfig.energySleepEnabled && !optPipe.pipez_opt$isDestAwake(side, connection.getPos(), pipeIndex)) {
                continue;
            }

            IEnergyStorage destination = connection.getEnergyHandler();
            if (destination != null && destination.canReceive()) {
                // energyToTransfer never exceeds maxReceive, so each connection is offered what is
                // left, e.g. 100 offered, the first takes 60, the next is offered 40.
                int extracted = destination.receiveEnergy(Math.min(energyToTransfer, maxReceive), simulate);
                if (extracted > 0) {
                    energyToTransfer -= extracted;
                    actuallyTransferred += extracted;
                    if (!simulate) {
                        optPipe.pipez_opt$markDestSuccess(side, connection.getPos(), pipeIndex);
                    }
                } else {
                    if (!simulate) {
                        optPipe.pipez_opt$markDestPenalty(side, connection.getPos(), pipeIndex);
                    }
                }
            } else {
                if (!simulate) {
                    optPipe.pipez_opt$markDestPenalty(side, connection.getPos(), pipeIndex);
                }
            }
        }

        // Popped once on the single exit after the loop.
        tileEntity.popRecursion();

        if (!simulate) {
            if (actuallyTransferred > 0) {
                optPipe.pipez_opt$markSuccessful(side, pipeIndex);
            } else {
                optPipe.pipez_opt$addPenalty(side, pipeIndex);
            }
        }
        // The sum of what destinations accepted is at most maxReceive, because each offer is
        // bounded by the remaining amount.
        return actuallyTransferred;
    }
}
