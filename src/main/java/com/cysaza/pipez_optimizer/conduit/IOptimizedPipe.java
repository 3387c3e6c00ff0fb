/*
 * Declares per-pipe state hooks keyed by a Direction side plus an int slot or index. They cover
 * success and penalty marking, a custom frequency with a recalculated effective frequency, and
 * per-destination sleep state that is also keyed by BlockPos. They also cover a last-used slot and
 * two per-connection booleans for transfer correction and disabled smart sleep. Getters and
 * setters pair up on the same side and index keys.
 */
package com.cysaza.pipez_optimizer.conduit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public interface IOptimizedPipe {
    void pipez_opt$markSuccessful(Direction side, int slot);

    void pipez_opt$addPenalty(Direction side, int slot);

    int pipez_opt$getCustomFreq(Direction side, int slot);

    void pipez_opt$setCustomFreq(Direction side, int slot, int freq);

    void pipez_opt$recalculateEffectiveFreq(Direction side, int slot);

    void pipez_opt$markDestPenalty(Direction side, BlockPos pos, int slot);

    void pipez_opt$markDestSuccess(Direction side, BlockPos pos, int slot);

    boolean pipez_opt$isDestAwake(Direction side, BlockPos pos, int slot);

    void pipez_opt$clearSleepCache();

    int pipez_opt$getLastSlot(Direction side, int index);

    void pipez_opt$setLastSlot(Direction side, int index, int slot);

    boolean pipez_opt$isTransferCorrectionEnabled(Direction side, int index);

    void pipez_opt$setTransferCorrectionEnabled(Direction side, int index, boolean enabled);

    boolean pipez_opt$isSmartSleepDisabled(Direction side, int index);

    void pipez_opt$setSmartSleepDisabled(Direction side, int index, boolean disabled);
}
