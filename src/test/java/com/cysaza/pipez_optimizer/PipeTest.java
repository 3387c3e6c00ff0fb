/*
 * Runs the optimizer's pipe behaviour in a private server level, using storage blocks that hold
 * items, fluid, energy and chemicals in one block. Helpers build a source, an extracting pipe and
 * destinations, and make basic upgrades that carry the same filter mode and distribution for all
 * four types. Tests tick the level and read the destinations to check pacing, sleep back-off and
 * wake-up, ordered and round-robin distribution, remainders, correction, filters, tank skipping,
 * saved settings and the connection cache. Static config changed by a test is restored in finally
 * blocks, since later tests expect defaults such as an item max sleep of 40.
 */
package com.cysaza.pipez_optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaza.pipez_optimizer.api.OptimizerAPI;
import com.cysaza.pipez_optimizer.conduit.IOptimizedFilter;
import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;
import com.cysaza.pipez_optimizer.config.OptConfig;
import com.cysaza.pipez_optimizer.util.FilterMatchingHelper;

import de.maxhenkel.pipez.Filter;
import de.maxhenkel.pipez.FluidFilter;
import de.maxhenkel.pipez.GasFilter;
import de.maxhenkel.pipez.ItemFilter;
import de.maxhenkel.pipez.blocks.ModBlocks;
import de.maxhenkel.pipez.blocks.PipeBlock;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.UpgradeTileEntity.Distribution;
import de.maxhenkel.pipez.blocks.tileentity.UpgradeTileEntity.FilterMode;
import de.maxhenkel.pipez.blocks.tileentity.types.ItemPipeType;
import de.maxhenkel.pipez.datacomponents.PipeTypeData;
import de.maxhenkel.pipez.items.ModItems;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.Action;
import mekanism.api.chemical.BasicChemicalTank;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.StorageBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

import org.junit.jupiter.api.Test;

class PipeTest {
    private static final Direction WEST = Direction.WEST;
    /**
     * JUnit makes a new instance for each test, so rows and positions reused across tests never
     * collide.
     */
    private final ServerLevel level = new ServerLevel(Level.OVERWORLD);

    record Line(StorageBlockEntity source, PipeLogicTileEntity pipe, StorageBlockEntity dest) {
        /**
         * Casts the pipe to the optimizer interface so the pipez_opt$ calls can be made on it.
         */
        IOptimizedPipe opt() {
            return (IOptimizedPipe) pipe;
        }
    }

    /** A storage, a pipe extracting from it, and a storage behind the pipe, on row z. */
    private Line line(int z, PipeBlock block) {
        // The pipe at x 1 extracts from its west side, which faces the source at x 0. The
        // destination at x 2 sits on its east side.
        StorageBlockEntity source = TestGame.storage(level, new BlockPos(0, 0, z));
        PipeLogicTileEntity pipe = TestGame.pipe(level, new BlockPos(1, 0, z), block);
        pipe.setExtracting(WEST, true);
        return new Line(source, pipe, TestGame.storage(level, new BlockPos(2, 0, z)));
    }

    /** An extracting universal pipe with a storage next to it (distance 1) and one behind a second pipe (distance 2). */
    private StorageBlockEntity[] network(int x, ItemStack upgrade) {
        // Laid out along x: the source at x-1, the extracting pipe at x, a second pipe at x+1 and
        // the far storage at x+2, with the near storage at z 1 beside the first pipe. The source
        // is filled with all four resources, so one tick exercises every pipe type.
        StorageBlockEntity source = TestGame.storage(level, new BlockPos(x - 1, 0, 0));
        PipeLogicTileEntity pipe = TestGame.pipe(level, new BlockPos(x, 0, 0), ModBlocks.UNIVERSAL_PIPE);
        TestGame.pipe(level, new BlockPos(x + 1, 0, 0), ModBlocks.UNIVERSAL_PIPE);
        StorageBlockEntity[] dests = {TestGame.storage(level, new BlockPos(x, 0, 1)), TestGame.storage(level, new BlockPos(x + 2, 0, 0))};
        pipe.setExtracting(WEST, true);
        pipe.setUpgradeItem(WEST, upgrade);
        source.items.setStackInSlot(0, new ItemStack(Items.STONE, 64));
        source.fluid.fill(new FluidStack(Fluids.WATER, 8000), FluidAction.EXECUTE);
        source.energy.receiveEnergy(50000, false);
        source.chemical.insertChemical(new ChemicalStack(Chemical.HYDROGEN, 8000), Action.EXECUTE);
        return dests;
    }

    /**
     * The same mode and distribution are written for all four types, and only items get filters.
     * The stack is a basic upgrade, so the basic rates apply.
     */
    private static ItemStack upgrade(Distribution distribution, FilterMode mode, List<Filter<?, Item>> itemFilters) {
        ItemStack stack = new ItemStack(ModItems.BASIC_UPGRADE.get());
        stack.set(ModItems.ITEM_DATA_COMPONENT.get(), new PipeTypeData<>(mode, distribution, itemFilters));
        stack.set(ModItems.FLUID_DATA_COMPONENT.get(), new PipeTypeData<>(mode, distribution, List.of()));
        stack.set(ModItems.ENERGY_DATA_COMPONENT.get(), new PipeTypeData<>(mode, distribution, List.of()));
        stack.set(ModItems.GAS_DATA_COMPONENT.get(), new PipeTypeData<>(mode, distribution, List.of()));
        return stack;
    }

    /**
     * The order is items, fluid, energy, chemical, each widened to long to match the chemical
     * amount.
     */
    private static List<Long> contents(StorageBlockEntity storage) {
        return List.of((long) storage.items.getStackInSlot(0).getCount(), (long) storage.fluid.getFluid().getAmount(),
                (long) storage.energy.getEnergyStored(), storage.chemical.getStack().getAmount());
    }

    /**
     * Sets the damage and, only when it is positive, a repair cost, so items that differ only in
     * metadata can be built from one item.
     */
    private static ItemStack stack(Item item, int damage, int repairCost) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.DAMAGE, damage);
        if (repairCost > 0) stack.set(DataComponents.REPAIR_COST, repairCost);
        return stack;
    }

    @Test
    void customFrequencyPacesASideAndFailuresBackOff() {
        Line items = line(0, ModBlocks.ITEM_PIPE);
        // Frequency 5 with 4 items per run puts runs on ticks 0, 5 and 10, so the count steps from
        // 4 to 8 to 12.
        items.opt().pipez_opt$setCustomFreq(WEST, 0, 5);
        items.source().items.setStackInSlot(0, new ItemStack(Items.STONE, 64));
        List<Integer> moved = new ArrayList<>();
        for (int t = 0; t < 12; t++) {
            level.tick();
            moved.add(items.dest().items.getStackInSlot(0).getCount());
        }
        assertEquals(List.of(4, 4, 4, 4, 4, 8, 8, 8, 8, 8, 12, 12), moved);

        Line sleepy = line(2, ModBlocks.FLUID_PIPE);
        Line awake = line(4, ModBlocks.FLUID_PIPE);
        // One side has smart sleep off. Both sides then sit empty for 200 ticks, which builds up
        // penalties only on the other side.
        awake.opt().pipez_opt$setSmartSleepDisabled(WEST, 0, true);
        TestGame.tick(level, 200);
        sleepy.source().fluid.fill(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE);
        awake.source().fluid.fill(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE);
        level.tick();
        // On the first tick after refilling, the sleeping side moves nothing, while the awake side
        // moves its 50 mB at once. Within 40 more ticks the sleeping side wakes and moves fluid.
        assertEquals(0, sleepy.dest().fluid.getFluid().getAmount());
        assertEquals(50, awake.dest().fluid.getFluid().getAmount());
        TestGame.tick(level, 40);
        assertTrue(sleepy.dest().fluid.getFluid().getAmount() > 0);
    }

    @Test
    void anUpgradePutIntoAPlacedPipeSetsTheSidesPace() {
        for (boolean customFreq : List.of(true, false)) {
            // Runs once with custom frequency on and once with it off, using rows 0 and 2 so the
            // two lines stay apart in the shared level.
            OptConfig.enableItemCustomFreq = customFreq;
            try {
                Line line = line(customFreq ? 0 : 2, ModBlocks.ITEM_PIPE);
                line.source().items.setStackInSlot(0, new ItemStack(Items.STONE, 64));
                line.pipe().setUpgradeItem(WEST, new ItemStack(ModItems.BASIC_UPGRADE.get()));
                // A basic upgrade sets frequency 15 in both cases, so items arrive on ticks 0, 15
                // and 30 out of 40.
                assertEquals(15, OptimizerAPI.getEffectiveFreq(line.pipe(), WEST, 0));
                List<Integer> runs = new ArrayList<>();
                for (int t = 0, moved = 0; t < 40; t++) {
                    level.tick();
                    int count = line.dest().items.getStackInSlot(0).getCount();
                    // A tick counts as a run when the destination count grew since the previous
                    // tick.
                    if (count > moved) runs.add(t);
                    moved = count;
                }
                assertEquals(List.of(0, 15, 30), runs, "custom frequency " + customFreq);
            } finally {
                OptConfig.enableItemCustomFreq = true;
            }
        }
    }

    @Test
    void everyPipeTypeMovesTheRateInOrderOrRoundRobin() {
        // Two networks share the level, at x 0 and x 10. The first one gets no upgrade.
        StorageBlockEntity[] ordered = network(0, ItemStack.EMPTY);
        StorageBlockEntity[] roundRobin = network(10, upgrade(Distribution.ROUND_ROBIN, FilterMode.WHITELIST, List.of()));
        StorageBlockEntity orderedSource = (StorageBlockEntity) level.getBlockEntity(new BlockPos(-1, 0, 0));
        // Moves the source's stone from slot 0 to slot 8, so items must be found beyond the first
        // slot.
        orderedSource.items.setStackInSlot(8, orderedSource.items.extractItem(0, 64, false));
        level.tick();
        // Without an upgrade everything goes to the nearer storage (4 items, 50 mB, 256 FE and 200
        // of gas), and the far storage gets nothing. Round robin with the basic upgrade splits its
        // rates of 8, 100, 1024 and 400 evenly, giving 4, 50, 512 and 200 to each destination.
        assertEquals(List.of(4L, 50L, 256L, 200L), contents(ordered[0]));
        assertEquals(List.of(0L, 0L, 0L, 0L), contents(ordered[1]));
        // The far destination received nothing, yet it is not put to sleep.
        assertTrue(((IOptimizedPipe) level.getBlockEntity(BlockPos.of(0))).pipez_opt$isDestAwake(WEST, new BlockPos(2, 0, 0), 0));
        assertEquals(List.of(4L, 50L, 512L, 200L), contents(roundRobin[0]));
        assertEquals(List.of(4L, 50L, 512L, 200L), contents(roundRobin[1]));
    }

    @Test
    void remainderRotatesScanResumesAndCorrectionRepeatsPasses() {
        StorageBlockEntity[] dests = network(0, upgrade(Distribution.ROUND_ROBIN, FilterMode.WHITELIST, List.of()));
        StorageBlockEntity source = (StorageBlockEntity) level.getBlockEntity(new BlockPos(-1, 0, 0));
        source.items.setStackInSlot(0, new ItemStack(Items.STONE, 3));
        level.tick();
        // Three items split over two destinations give one each, plus a remainder of one to the
        // first, ending at 2 and 1. After refilling, the next run gives the remainder to the
        // second destination, so both end at 3.
        assertEquals(List.of(2, 1), List.of(dests[0].items.getStackInSlot(0).getCount(), dests[1].items.getStackInSlot(0).getCount()));
        source.items.setStackInSlot(0, new ItemStack(Items.STONE, 3));
        // Twenty ticks are enough to cover the next run at the basic upgrade's 15-tick frequency.
        TestGame.tick(level, 20);
        assertEquals(List.of(3, 3), List.of(dests[0].items.getStackInSlot(0).getCount(), dests[1].items.getStackInSlot(0).getCount()));

        Line line = line(4, ModBlocks.ITEM_PIPE);
        line.pipe().setUpgradeItem(WEST, upgrade(Distribution.ROUND_ROBIN, FilterMode.WHITELIST, List.of()));
        line.source().items.setStackInSlot(0, new ItemStack(Items.STONE, 2));
        line.source().items.setStackInSlot(1, new ItemStack(Items.DIRT, 64));
        level.tick();
        line.source().items.setStackInSlot(0, new ItemStack(Items.STONE, 64));
        TestGame.tick(level, 20);
        // Two runs of 8 items give 2 stone and 6 dirt first, then 8 dirt, ending at 2 stone and 14
        // dirt. The second run therefore resumed at the dirt slot rather than the refilled stone
        // slot.
        assertEquals(List.of(2, 14), List.of(line.dest().items.getStackInSlot(0).getCount(), line.dest().items.getStackInSlot(1).getCount()));

        for (boolean correction : List.of(false, true)) {
            StorageBlockEntity[] fluid = network(correction ? 20 : 30, upgrade(Distribution.ROUND_ROBIN, FilterMode.WHITELIST, List.of()));
            // The near storage gets a 10 mB tank, so it can take only 10 of its 50 mB share.
            // Correction is then set on type index 1, the fluid type in this universal pipe.
            fluid[0].fluid = new FluidTank(10);
            ((IOptimizedPipe) level.getBlockEntity(new BlockPos(correction ? 20 : 30, 0, 0))).pipez_opt$setTransferCorrectionEnabled(WEST, 1, correction);
            level.tick();
            // Without correction the far storage gets its own 50 mB. With correction the 40 mB the
            // near tank refused goes round again, so the far storage gets 90 and the total still
            // adds up to 100.
            assertEquals(correction ? 90 : 50, fluid[1].fluid.getFluid().getAmount());
        }
    }

    @Test
    void filtersWhitelistBlacklistAndInvertedEntries() {
        ItemFilter stone = new ItemFilter();
        // Each filter's tag is a predicate on the item. Inverting the dirt match on notDirt turns
        // it into "anything but dirt".
        stone.setTag(item -> item == Items.STONE);
        ItemFilter notDirt = new ItemFilter();
        notDirt.setTag(item -> item == Items.DIRT);
        notDirt.setInvert(true);
        List<ItemStack> upgrades = List.of(upgrade(Distribution.NEAREST, FilterMode.WHITELIST, List.of(stone)),
                upgrade(Distribution.NEAREST, FilterMode.BLACKLIST, List.of(stone)),
                upgrade(Distribution.NEAREST, FilterMode.WHITELIST, List.of(notDirt)));
        // Each source holds dirt in slot 0 and stone in slot 1. Whitelisting stone takes stone,
        // blacklisting stone takes dirt, and the inverted dirt whitelist skips dirt and takes
        // stone, 8 items in each case.
        List<Item> expected = List.of(Items.STONE, Items.DIRT, Items.STONE);
        for (int i = 0; i < 3; i++) {
            Line line = line(i * 2, ModBlocks.ITEM_PIPE);
            line.pipe().setUpgradeItem(WEST, upgrades.get(i));
            line.source().items.setStackInSlot(0, new ItemStack(Items.DIRT, 64));
            line.source().items.setStackInSlot(1, new ItemStack(Items.STONE, 64));
        }
        level.tick();
        for (int i = 0; i < 3; i++) {
            ItemStack moved = ((StorageBlockEntity) level.getBlockEntity(new BlockPos(2, 0, i * 2))).items.getStackInSlot(0);
            assertEquals(expected.get(i), moved.getItem(), "filter " + i);
            assertEquals(8, moved.getCount());
        }
    }

    /** A machine with two fluid tanks and two chemical tanks that only gives out. */
    static class TwoTanks extends BlockEntity implements IFluidHandler, IChemicalHandler {
        /**
         * Two tanks of each kind, where fill and insert refuse everything, so the block can only
         * be drained.
         */
        final FluidTank[] fluids = {new FluidTank(1000), new FluidTank(1000)};
        final BasicChemicalTank[] chemicals = {new BasicChemicalTank(1000), new BasicChemicalTank(1000)};

        TwoTanks(BlockPos pos, BlockState state) {
            super(new BlockEntityType<>(), pos, state);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T, C> T getCapability(BlockCapability<T, C> capability, C context) {
            // Exposes itself only for the fluid and chemical block capabilities and returns null
            // for any other capability.
            return capability == Capabilities.FluidHandler.BLOCK || capability == Capabilities.ChemicalHandler.BLOCK ? (T) this : null;
        }

        @Override
        public int getTanks() {
            return 2;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return fluids[tank].getFluid();
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            return 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            // A drain or extract that names a resource tries the first tank and falls back to the
            // second. The amount-only forms reach just the first tank.
            FluidStack drained = fluids[0].drain(resource, action);
            return drained.isEmpty() ? fluids[1].drain(resource, action) : drained;
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            return fluids[0].drain(maxDrain, action);
        }

        @Override
        public int getChemicalTanks() {
            return 2;
        }

        @Override
        public ChemicalStack getChemicalInTank(int tank) {
            return chemicals[tank].getStack();
        }

        @Override
        public ChemicalStack insertChemical(ChemicalStack stack, Action action) {
            return stack;
        }

        @Override
        public ChemicalStack extractChemical(ChemicalStack stack, Action action) {
            ChemicalStack extracted = chemicals[0].extractChemical(stack, action);
            return extracted.isEmpty() ? chemicals[1].extractChemical(stack, action) : extracted;
        }

        @Override
        public ChemicalStack extractChemical(long amount, Action action) {
            return chemicals[0].extractChemical(amount, action);
        }
    }

    @Test
    void roundRobinFilterOrDestinationRefusingOneTankStillTakesTheNext() {
        // A fresh fluid and a fresh chemical, distinct from water and hydrogen, fill the first
        // tanks.
        Fluid lava = new Fluid();
        Chemical oxygen = new Chemical();
        // In the filtered run, whitelists for water and hydrogen refuse the first tanks. In the
        // unfiltered run, the destination is pre-filled with 1 unit of water and hydrogen so that
        // it refuses the other fluid and chemical. Either way the pipe must move on to the second
        // tank.
        for (boolean filtered : List.of(true, false)) {
            int z = filtered ? 0 : 2;
            level.setBlockAndUpdate(new BlockPos(0, 0, z), new Block() {
                @Override
                public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                    return new TwoTanks(pos, state);
                }
            }.defaultBlockState());
            TwoTanks source = (TwoTanks) level.getBlockEntity(new BlockPos(0, 0, z));
            source.fluids[0].fill(new FluidStack(lava, 1000), FluidAction.EXECUTE);
            source.fluids[1].fill(new FluidStack(Fluids.WATER, 1000), FluidAction.EXECUTE);
            source.chemicals[0].insertChemical(new ChemicalStack(oxygen, 1000), Action.EXECUTE);
            source.chemicals[1].insertChemical(new ChemicalStack(Chemical.HYDROGEN, 1000), Action.EXECUTE);
            FluidFilter water = new FluidFilter();
            water.setTag(fluid -> fluid == Fluids.WATER);
            GasFilter hydrogen = new GasFilter();
            hydrogen.setTag(chemical -> chemical == Chemical.HYDROGEN);
            ItemStack upgrade = new ItemStack(ModItems.BASIC_UPGRADE.get());
            upgrade.set(ModItems.FLUID_DATA_COMPONENT.get(), new PipeTypeData<>(FilterMode.WHITELIST, Distribution.ROUND_ROBIN, filtered ? List.of(water) : List.of()));
            upgrade.set(ModItems.GAS_DATA_COMPONENT.get(), new PipeTypeData<>(FilterMode.WHITELIST, Distribution.ROUND_ROBIN, filtered ? List.of(hydrogen) : List.of()));
            PipeLogicTileEntity pipe = TestGame.pipe(level, new BlockPos(1, 0, z), ModBlocks.UNIVERSAL_PIPE);
            pipe.setExtracting(WEST, true);
            pipe.setUpgradeItem(WEST, upgrade);
            StorageBlockEntity dest = TestGame.storage(level, new BlockPos(2, 0, z));
            if (!filtered) {
                dest.fluid.fill(new FluidStack(Fluids.WATER, 1), FluidAction.EXECUTE);
                dest.chemical.insertChemical(new ChemicalStack(Chemical.HYDROGEN, 1), Action.EXECUTE);
            }
            TestGame.tick(level, 5);
            assertSame(Fluids.WATER, dest.fluid.getFluid().getFluid());
            // Five ticks at the basic 100 mB per tick drain 500 of the 1000 water. At 400 per
            // tick, the 1000 hydrogen is gone within those ticks.
            assertEquals(500, source.fluids[1].getFluid().getAmount(), "filtered " + filtered);
            assertSame(Chemical.HYDROGEN, dest.chemical.getStack().getChemical());
            assertEquals(0, source.chemicals[1].getStack().getAmount(), "filtered " + filtered);
        }
    }

    @Test
    void exactAndFuzzyMetadataFilters() {
        ItemStack stack = stack(Items.IRON_SWORD, 5, 2);
        ItemFilter filter = new ItemFilter();
        List<Boolean> results = new ArrayList<>();
        // A sword with damage 5 and repair cost 2 is matched against metadata taken from damage 5
        // alone, damage 6 alone and the stack itself, each first fuzzy and then exact.
        for (ItemStack meta : List.of(stack(Items.IRON_SWORD, 5, 0), stack(Items.IRON_SWORD, 6, 0), stack)) {
            for (boolean exact : List.of(false, true)) {
                filter.setExactMetadata(exact);
                filter.setMetadata(FilterMatchingHelper.getTag(RegistryAccess.BUILTIN, meta));
                results.add(FilterMatchingHelper.matchesItem(RegistryAccess.BUILTIN, ItemPipeType.INSTANCE, filter, stack));
            }
        }
        // Damage 5 alone matches fuzzily but not exactly, because the repair cost is missing.
        // Damage 6 fails both modes, and the full stack passes both.
        assertEquals(List.of(true, false, false, false, true, true), results);
        filter.setTag(item -> item == Items.DIRT);
        // Setting the metadata again drops the cached result, so the new dirt tag decides and the
        // sword no longer matches.
        filter.setMetadata(filter.getMetadata().copy());
        assertFalse(FilterMatchingHelper.matchesItem(RegistryAccess.BUILTIN, ItemPipeType.INSTANCE, filter, stack));
    }

    @Test
    void filterCacheKeepsTheLastResultUntilSetMetadata() {
        ItemStack damaged = stack(Items.IRON_SWORD, 5, 0);
        ItemFilter filter = new ItemFilter();
        filter.setMetadata(FilterMatchingHelper.getTag(RegistryAccess.BUILTIN, damaged));
        assertTrue(FilterMatchingHelper.matchesItem(RegistryAccess.BUILTIN, ItemPipeType.INSTANCE, filter, damaged));
        // Changing the metadata tag in place does not reach the cached match. Only a later
        // setMetadata drops the cache, and then the changed damage fails.
        filter.getMetadata().putInt("minecraft:damage", 6);
        assertTrue(FilterMatchingHelper.matchesItem(RegistryAccess.BUILTIN, ItemPipeType.INSTANCE, filter, damaged));
        filter.setMetadata(filter.getMetadata());
        assertFalse(FilterMatchingHelper.matchesItem(RegistryAccess.BUILTIN, ItemPipeType.INSTANCE, filter, damaged));

        filter.setExactMetadata(true);
        filter.setMetadata(FilterMatchingHelper.getTag(RegistryAccess.BUILTIN, damaged));
        // In exact mode the filter keeps the stack's component patch, and a copy of the filter
        // shares that same patch object.
        Object patch = ((IOptimizedFilter) filter).pipez_opt$getExactPatch();
        assertEquals(damaged.getComponentsPatch(), patch);
        assertSame(patch, ((IOptimizedFilter) filter.copy()).pipez_opt$getExactPatch());
    }

    @Test
    void penaltiesGrowToTheMaxSleepAndDestinationsWake() {
        PipeLogicTileEntity pipe = TestGame.pipe(level, BlockPos.of(0), ModBlocks.ITEM_PIPE);
        IOptimizedPipe opt = (IOptimizedPipe) pipe;
        // Frequency 1 makes the measured sleep length show the penalty alone.
        opt.pipez_opt$setCustomFreq(WEST, 0, 1);
        List<Integer> sleeps = new ArrayList<>();
        for (int i = 0; i < 13; i++) {
            opt.pipez_opt$addPenalty(WEST, 0);
            sleeps.add(sleepTicks(pipe));
        }
        // Each penalty lengthens the sleep until it reaches the item max sleep of 40, where it
        // stays.
        assertEquals(List.of(2, 3, 4, 5, 6, 8, 10, 13, 17, 23, 31, 40, 40), sleeps);
        opt.pipez_opt$setCustomFreq(WEST, 0, 50);
        opt.pipez_opt$addPenalty(WEST, 0);
        // A frequency above the cap takes precedence: the side sleeps 50 ticks, not 40.
        assertEquals(50, sleepTicks(pipe));
        opt.pipez_opt$setCustomFreq(WEST, 0, 3);
        // A max sleep of 0 turns sleeping off and leaves just the frequency of 3. The field is
        // static, so it is reset in finally.
        OptConfig.itemMaxSleep = 0;
        try {
            opt.pipez_opt$addPenalty(WEST, 0);
            assertEquals(3, sleepTicks(pipe));
        } finally {
            OptConfig.itemMaxSleep = 40;
        }

        BlockPos dest = new BlockPos(5, 5, 5);
        List<Integer> destSleeps = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            opt.pipez_opt$markDestPenalty(WEST, dest, 0);
            int t = 0;
            // Counts ticks until the destination wakes, which takes 2, 3 and then 4 ticks after
            // successive penalties.
            for (; !opt.pipez_opt$isDestAwake(WEST, dest, 0); t++) level.tick();
            destSleeps.add(t);
        }
        assertEquals(List.of(2, 3, 4), destSleeps);
        opt.pipez_opt$markDestPenalty(WEST, dest, 0);
        // A success wakes a sleeping destination at once, and so does stopping extraction on the
        // side.
        opt.pipez_opt$markDestSuccess(WEST, dest, 0);
        assertTrue(opt.pipez_opt$isDestAwake(WEST, dest, 0));
        opt.pipez_opt$markDestPenalty(WEST, dest, 0);
        pipe.setExtracting(WEST, false);
        assertTrue(opt.pipez_opt$isDestAwake(WEST, dest, 0));
        // With smart sleep off, a destination penalty is ignored and a side penalty leaves only
        // the frequency of 3.
        opt.pipez_opt$setSmartSleepDisabled(WEST, 0, true);
        opt.pipez_opt$markDestPenalty(WEST, dest, 0);
        assertTrue(opt.pipez_opt$isDestAwake(WEST, dest, 0));
        opt.pipez_opt$addPenalty(WEST, 0);
        assertEquals(3, sleepTicks(pipe));
    }

    private int sleepTicks(PipeLogicTileEntity pipe) {
        // Ticks the level until the item type may work on the west side. The count is the sleep
        // length, and waiting it out leaves the side awake before the next penalty.
        int ticks = 0;
        for (; !pipe.shouldWork(WEST, ItemPipeType.INSTANCE); ticks++) level.tick();
        return ticks;
    }

    @Test
    void energyPushedIntoAnExtractingSideIsPassedOnOnce() {
        Line line = line(0, ModBlocks.ENERGY_PIPE);
        // The capability on the extracting west face accepts pushed energy and passes it straight
        // on to the destination.
        var input = level.getCapability(Capabilities.EnergyStorage.BLOCK, line.pipe().getBlockPos(), WEST);
        assertEquals(1000, input.receiveEnergy(1000, false));
        assertEquals(1000, line.dest().energy.getEnergyStored());
        // While a recursion level is pushed, the same face accepts nothing, so energy cannot loop
        // back through the pipe. The pop call restores the count.
        line.pipe().pushRecursion();
        assertEquals(0, input.receiveEnergy(1000, false));
        line.pipe().popRecursion();
    }

    @Test
    void settingsAreSavedOnlyWhenSetAndReadBack() {
        PipeLogicTileEntity pipe = TestGame.pipe(level, BlockPos.of(0), ModBlocks.UNIVERSAL_PIPE);
        // A new pipe writes none of the optimizer's tags.
        assertFalse(pipe.saveWithoutMetadata(RegistryAccess.BUILTIN).contains("PipezOptCustomFreqs"));
        IOptimizedPipe opt = (IOptimizedPipe) pipe;
        opt.pipez_opt$setCustomFreq(WEST, 1, 7);
        opt.pipez_opt$setTransferCorrectionEnabled(WEST, 0, true);
        opt.pipez_opt$setSmartSleepDisabled(Direction.UP, 3, true);
        // An upgrade on the east side gives that side frequency 15 after loading.
        pipe.setUpgradeItem(Direction.EAST, new ItemStack(ModItems.BASIC_UPGRADE.get()));
        CompoundTag saved = pipe.saveWithoutMetadata(RegistryAccess.BUILTIN);
        assertTrue(saved.contains("PipezOptCustomFreqs") && saved.contains("PipezOptTransferCorrections") && saved.contains("PipezOptSmartSleepDisabled"));

        PipeLogicTileEntity loaded = TestGame.pipe(level, BlockPos.of(0), ModBlocks.UNIVERSAL_PIPE);
        // Replaces the saved sides with a three-entry byte list. The true entry at index 2 maps to
        // NORTH by its 3D data value.
        ListTag oldExtracting = new ListTag();
        for (int i = 0; i < 3; i++) oldExtracting.add(ByteTag.valueOf(i == 2));
        saved.put("ExtractingSides", oldExtracting);
        loaded.loadWithComponents(saved, RegistryAccess.BUILTIN);
        IOptimizedPipe loadedOpt = (IOptimizedPipe) loaded;
        assertEquals(7, loadedOpt.pipez_opt$getCustomFreq(WEST, 1));
        assertTrue(loadedOpt.pipez_opt$isTransferCorrectionEnabled(WEST, 0));
        assertTrue(loadedOpt.pipez_opt$isSmartSleepDisabled(Direction.UP, 3));
        assertEquals(15, loadedOpt.pipez_opt$getCustomFreq(Direction.EAST, 0));
        assertTrue(loaded.isExtracting(Direction.NORTH));
    }

    @Test
    void connectionCacheFindsEachDestinationOnceAndFollowsBlockChanges() {
        StorageBlockEntity source = TestGame.storage(level, new BlockPos(-1, 0, 0));
        PipeLogicTileEntity start = TestGame.pipe(level, new BlockPos(0, 0, 0), ModBlocks.ITEM_PIPE);
        // Two pipe paths, through (1,0,0) or through (0,0,1), lead to (1,0,1) and on to the
        // storage at (2,0,1). The storage must be listed once, at distance 3.
        for (BlockPos pos : List.of(new BlockPos(1, 0, 0), new BlockPos(0, 0, 1), new BlockPos(1, 0, 1))) {
            TestGame.pipe(level, pos, ModBlocks.ITEM_PIPE);
        }
        TestGame.storage(level, new BlockPos(2, 0, 1));
        start.setExtracting(WEST, true);
        List<PipeTileEntity.Connection> connections = start.getConnections();
        assertEquals(1, connections.size());
        assertEquals(new BlockPos(2, 0, 1), connections.get(0).getPos());
        assertEquals(3, connections.get(0).getDistance());
        // With a single destination, the sorted list for the item type equals the plain connection
        // list.
        assertEquals(connections, OptimizerAPI.getSortedConnections(start, WEST, ItemPipeType.INSTANCE, null));

        // Removing one path keeps the storage reachable through the other. Removing the second
        // empties both lists with no manual refresh.
        level.removeBlock(new BlockPos(1, 0, 0));
        assertEquals(1, start.getConnections().size());
        level.removeBlock(new BlockPos(0, 0, 1));
        assertTrue(start.getConnections().isEmpty());
        assertTrue(OptimizerAPI.getSortedConnections(start, WEST, ItemPipeType.INSTANCE, null).isEmpty());
        // Removing the source block turns extraction off on that side.
        level.removeBlock(source.getBlockPos());
        assertFalse(start.isExtracting(WEST));
    }
}
