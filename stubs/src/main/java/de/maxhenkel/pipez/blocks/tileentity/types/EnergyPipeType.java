// Stand-in of Pipez's EnergyPipeType: pulls from the extracting side, and passes on energy pushed into it.
package de.maxhenkel.pipez.blocks.tileentity.types;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.UpgradeTileEntity;
import de.maxhenkel.pipez.datacomponents.PipeTypeData;
import de.maxhenkel.pipez.items.ModItems;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class EnergyPipeType extends PipeType<Void, PipeTypeData<Void>> {
    public static final EnergyPipeType INSTANCE = new EnergyPipeType();

    private EnergyPipeType() {
        // The rates are fixed here; Pipez takes each tier's amount from its server config.
        super(256, 1024, 8192, 32768, 131072, Integer.MAX_VALUE);
    }

    @Override
    public DataComponentType<PipeTypeData<Void>> getDataComponent() {
        return ModItems.ENERGY_DATA_COMPONENT.get();
    }

    @Override
    public boolean canInsert(Level level, PipeTileEntity.Connection connection) {
        return connection.getEnergyHandler() != null;
    }

    @Override
    protected void transfer(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, boolean equally) {
        IEnergyStorage handler = tileEntity.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, tileEntity.getBlockPos().relative(side), side.getOpposite());
        if (handler == null) return;
        if (equally) {
            insertEqually(tileEntity, side, connections, handler);
        } else {
            insertOrdered(tileEntity, side, connections, handler);
        }
    }

    /** Energy pushed into the pipe's extracting side. */
    public int receive(PipeLogicTileEntity tileEntity, Direction side, int amount, boolean simulate) {
        List<PipeTileEntity.Connection> connections = tileEntity.getSortedConnections(side, this);
        if (tileEntity.getDistribution(side, this) == UpgradeTileEntity.Distribution.ROUND_ROBIN) {
            return receiveEqually(tileEntity, side, connections, amount, simulate);
        }
        return receiveOrdered(tileEntity, side, connections, amount, simulate);
    }

    /**
     * Here round robin just runs the ordered fill, while Pipez splits the energy evenly among the
     * connections.
     */
    protected void insertEqually(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IEnergyStorage energyStorage) {
        insertOrdered(tileEntity, side, connections, energyStorage);
    }

    protected void insertOrdered(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IEnergyStorage energyStorage) {
        int available = energyStorage.extractEnergy(getRate(tileEntity, side), true);
        energyStorage.extractEnergy(receiveOrdered(tileEntity, side, connections, available, false), false);
    }

    /**
     * Energy pushed in is not split evenly either, unlike in Pipez.
     */
    protected int receiveEqually(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, int maxReceive, boolean simulate) {
        return receiveOrdered(tileEntity, side, connections, maxReceive, simulate);
    }

    protected int receiveOrdered(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, int maxReceive, boolean simulate) {
        int received = 0;
        for (PipeTileEntity.Connection connection : connections) {
            IEnergyStorage destination = connection.getEnergyHandler();
            if (destination != null) received += destination.receiveEnergy(maxReceive - received, simulate);
        }
        return received;
    }
}
