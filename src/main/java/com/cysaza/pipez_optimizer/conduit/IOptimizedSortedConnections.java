/*
 * Declares a single lookup returning a list of PipeTileEntity connections for one side and one
 * PipeType.
 */
package com.cysaza.pipez_optimizer.conduit;

import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import java.util.List;

import net.minecraft.core.Direction;

public interface IOptimizedSortedConnections {
    List<PipeTileEntity.Connection> pipez_opt$getSortedConnections(Direction side, PipeType<?, ?> type);
}
