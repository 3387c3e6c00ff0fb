// Stand-in of Pipez's GasPipeType (Mekanism chemicals).
package de.maxhenkel.pipez.blocks.tileentity.types;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.datacomponents.PipeTypeData;
import de.maxhenkel.pipez.items.ModItems;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;

public class GasPipeType extends PipeType<Chemical, PipeTypeData<Chemical>> {
    public static final GasPipeType INSTANCE = new GasPipeType();

    private GasPipeType() {
        super(200, 400, 2000, 8000, 40000, Integer.MAX_VALUE);
    }

    @Override
    public DataComponentType<PipeTypeData<Chemical>> getDataComponent() {
        return ModItems.GAS_DATA_COMPONENT.get();
    }

    @Override
    public boolean canInsert(Level level, PipeTileEntity.Connection connection) {
        return connection.getChemicalHandler() != null;
    }

    @Override
    protected void transfer(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, boolean equally) {
        IChemicalHandler handler = tileEntity.getLevel().getCapability(Capabilities.ChemicalHandler.BLOCK, tileEntity.getBlockPos().relative(side), side.getOpposite());
        if (handler == null) return;
        if (equally) {
            insertEqually(tileEntity, side, connections, handler);
        } else {
            insertOrdered(tileEntity, side, connections, handler);
        }
    }

    /**
     * Round robin is not split evenly here as it is in Pipez; it just runs the ordered pass.
     */
    protected void insertEqually(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IChemicalHandler chemicalHandler) {
        insertOrdered(tileEntity, side, connections, chemicalHandler);
    }

    /**
     * Filters are ignored in this stub, while Pipez checks each side's chemical filters before
     * moving anything.
     */
    protected void insertOrdered(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IChemicalHandler chemicalHandler) {
        long left = getRate(tileEntity, side);
        for (PipeTileEntity.Connection connection : connections) {
            IChemicalHandler destination = connection.getChemicalHandler();
            ChemicalStack available = chemicalHandler.extractChemical(left, Action.SIMULATE);
            if (destination == null || available.isEmpty()) continue;
            long accepted = available.getAmount() - destination.insertChemical(available, Action.SIMULATE).getAmount();
            destination.insertChemical(chemicalHandler.extractChemical(accepted, Action.EXECUTE), Action.EXECUTE);
            left -= accepted;
        }
    }
}
