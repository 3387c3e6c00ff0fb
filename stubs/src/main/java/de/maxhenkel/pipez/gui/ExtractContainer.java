// Stand-in of Pipez's ExtractContainer: the menu of a pipe's extracting side.
package de.maxhenkel.pipez.gui;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;

import net.minecraft.core.Direction;

public class ExtractContainer {
    private final PipeLogicTileEntity pipe;
    private final Direction side;
    private final int index;

    /** index is the pipe type tab to open on, -1 for none in particular. */
    public ExtractContainer(PipeLogicTileEntity pipe, Direction side, int index) {
        this.pipe = pipe;
        this.side = side;
        this.index = index;
    }

    public PipeLogicTileEntity getPipe() {
        return pipe;
    }

    public Direction getSide() {
        return side;
    }

    public int getIndex() {
        return index;
    }
}
