// Stand-in game: a storage block entity offering an item, fluid, energy and chemical store on every side.
package net.minecraft.world.level.block.entity;

import mekanism.api.chemical.BasicChemicalTank;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;

public class StorageBlockEntity extends BlockEntity {
    public ItemStackHandler items = new ItemStackHandler(9);
    public FluidTank fluid = new FluidTank(16000);
    public EnergyStorage energy = new EnergyStorage(100000);
    public BasicChemicalTank chemical = new BasicChemicalTank(16000);

    public StorageBlockEntity(BlockPos pos, BlockState state) {
        super(new BlockEntityType<>(), pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, C> T getCapability(BlockCapability<T, C> capability, C context) {
        Object handler = capability == Capabilities.ItemHandler.BLOCK ? items
                : capability == Capabilities.FluidHandler.BLOCK ? fluid
                : capability == Capabilities.EnergyStorage.BLOCK ? energy
                : capability == Capabilities.ChemicalHandler.BLOCK ? chemical : null;
        return (T) handler;
    }
}
