// Stand-in of Minecraft's server main: loads the mods, starts a server with a small level of pipes between storages,
// ticks it and prints what moved.
package net.minecraft.server;

import de.maxhenkel.pipez.blocks.ModBlocks;
import de.maxhenkel.pipez.blocks.PipeBlock;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;

import java.nio.file.Path;

import mekanism.api.Action;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.StorageBlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public class Main {
    /**
     * Unlike Minecraft's server main, which reads its settings and starts a server that runs until
     * stopped, this builds a test level, ticks it 100 times, prints what moved and stops.
     */
    public static void main(String[] args) {
        FMLPaths.loadAbsolutePaths(Path.of(args.length > 0 ? args[0] : "run"));
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer();
        server.start();
        ServerLevel level = server.overworld();

        PipeBlock[] pipes = {ModBlocks.ITEM_PIPE, ModBlocks.FLUID_PIPE, ModBlocks.ENERGY_PIPE, ModBlocks.GAS_PIPE};
        StorageBlockEntity[] sources = new StorageBlockEntity[4];
        StorageBlockEntity[] targets = new StorageBlockEntity[4];
        // Rows at z = 0, 2, 4 and 6 each put a storage at x = 0 and x = 3 with two pipes between;
        // extraction is switched on here only for the pipe at x = 1.
        for (int row = 0; row < 4; row++) {
            int z = row * 2;
            level.setBlockAndUpdate(new BlockPos(0, 0, z), Blocks.STORAGE.defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(1, 0, z), pipes[row].defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(2, 0, z), pipes[row].defaultBlockState());
            level.setBlockAndUpdate(new BlockPos(3, 0, z), Blocks.STORAGE.defaultBlockState());
            sources[row] = (StorageBlockEntity) level.getBlockEntity(new BlockPos(0, 0, z));
            targets[row] = (StorageBlockEntity) level.getBlockEntity(new BlockPos(3, 0, z));
            ((PipeLogicTileEntity) level.getBlockEntity(new BlockPos(1, 0, z))).setExtracting(Direction.WEST, true);
        }
        sources[0].items.setStackInSlot(0, new ItemStack(Items.STONE, 64));
        sources[1].fluid.fill(new FluidStack(Fluids.WATER, 8000), IFluidHandler.FluidAction.EXECUTE);
        sources[2].energy.receiveEnergy(50000, false);
        sources[3].chemical.insertChemical(new ChemicalStack(Chemical.HYDROGEN, 8000), Action.EXECUTE);

        int ticks = 100;
        for (int i = 0; i < ticks; i++) server.tick();

        System.out.println("After " + ticks + " ticks, from a storage through two pipes into another storage:");
        System.out.println("  item pipe:   " + targets[0].items.getStackInSlot(0).getCount() + " stone moved, "
                + sources[0].items.getStackInSlot(0).getCount() + " left");
        System.out.println("  fluid pipe:  " + targets[1].fluid.getFluid().getAmount() + " mB water moved, "
                + sources[1].fluid.getFluid().getAmount() + " left");
        System.out.println("  energy pipe: " + targets[2].energy.getEnergyStored() + " FE moved, "
                + sources[2].energy.getEnergyStored() + " left");
        System.out.println("  gas pipe:    " + targets[3].chemical.getStack().getAmount() + " mB hydrogen moved, "
                + sources[3].chemical.getStack().getAmount() + " left");
        server.stop();
    }
}
