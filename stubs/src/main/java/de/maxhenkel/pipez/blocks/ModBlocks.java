// Stand-in of Pipez's ModBlocks: the five pipes.
package de.maxhenkel.pipez.blocks;

import de.maxhenkel.pipez.blocks.tileentity.types.EnergyPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.FluidPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.GasPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.ItemPipeType;

public class ModBlocks {
    public static final PipeBlock ITEM_PIPE = new PipeBlock(ItemPipeType.INSTANCE);
    public static final PipeBlock FLUID_PIPE = new PipeBlock(FluidPipeType.INSTANCE);
    public static final PipeBlock ENERGY_PIPE = new PipeBlock(EnergyPipeType.INSTANCE);
    public static final PipeBlock GAS_PIPE = new PipeBlock(GasPipeType.INSTANCE);
    public static final PipeBlock UNIVERSAL_PIPE = new PipeBlock(ItemPipeType.INSTANCE, FluidPipeType.INSTANCE, EnergyPipeType.INSTANCE, GasPipeType.INSTANCE);
}
