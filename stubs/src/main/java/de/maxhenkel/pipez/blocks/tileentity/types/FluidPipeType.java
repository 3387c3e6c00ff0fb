// Stand-in of Pipez's FluidPipeType.
package de.maxhenkel.pipez.blocks.tileentity.types;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.datacomponents.PipeTypeData;
import de.maxhenkel.pipez.items.ModItems;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class FluidPipeType extends PipeType<Fluid, PipeTypeData<Fluid>> {
    public static final FluidPipeType INSTANCE = new FluidPipeType();

    private FluidPipeType() {
        super(50, 100, 500, 2000, 10000, Integer.MAX_VALUE);
    }

    @Override
    public DataComponentType<PipeTypeData<Fluid>> getDataComponent() {
        return ModItems.FLUID_DATA_COMPONENT.get();
    }

    @Override
    public boolean canInsert(Level level, PipeTileEntity.Connection connection) {
        return connection.getFluidHandler() != null;
    }

    @Override
    protected void transfer(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, boolean equally) {
        IFluidHandler handler = tileEntity.getLevel().getCapability(Capabilities.FluidHandler.BLOCK, tileEntity.getBlockPos().relative(side), side.getOpposite());
        if (handler == null) return;
        if (equally) {
            insertEqually(tileEntity, side, connections, handler);
        } else {
            insertOrdered(tileEntity, side, connections, handler);
        }
    }

    /**
     * Round robin falls back to the ordered fill here, unlike Pipez, which shares fluid evenly.
     */
    protected void insertEqually(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IFluidHandler fluidHandler) {
        insertOrdered(tileEntity, side, connections, fluidHandler);
    }

    /**
     * No filters are checked here, though Pipez applies each side's fluid filters.
     */
    protected void insertOrdered(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IFluidHandler fluidHandler) {
        int left = getRate(tileEntity, side);
        for (PipeTileEntity.Connection connection : connections) {
            IFluidHandler destination = connection.getFluidHandler();
            FluidStack available = fluidHandler.drain(left, IFluidHandler.FluidAction.SIMULATE);
            if (destination == null || available.isEmpty()) continue;
            int moved = destination.fill(fluidHandler.drain(destination.fill(available, IFluidHandler.FluidAction.SIMULATE), IFluidHandler.FluidAction.EXECUTE), IFluidHandler.FluidAction.EXECUTE);
            left -= moved;
        }
    }
}
