/*
 * Checks the optimizer's public API against a pipe type from outside the base mod, along with
 * upgrade crafting and the per-type rates of the new upgrades. A private server level hosts the
 * pipes. ExtraPipeType is registered into OptimizerAPI and then reached through tooltips,
 * frequency and sleep queries, Jade server data and the extract screen. Registration changes
 * shared API state, and registering the same type a second time replaces the tooltip set by the
 * first registration.
 */
package com.cysaza.pipez_optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaza.pipez_optimizer.api.OptimizerAPI;
import com.cysaza.pipez_optimizer.config.OptConfig;
import com.cysaza.pipez_optimizer.registry.ModItems;

import de.maxhenkel.pipez.blocks.PipeBlock;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.UpgradeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.EnergyPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.FluidPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.GasPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.ItemPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;
import de.maxhenkel.pipez.datacomponents.PipeTypeData;

import de.maxhenkel.pipez.gui.ExtractContainer;
import de.maxhenkel.pipez.gui.ExtractScreen;
import de.maxhenkel.pipez.integration.waila.HUDHandlerPipes;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.StorageBlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import snownee.jade.impl.BlockAccessorImpl;

class ApiAndCraftingTest {
    private static final Direction WEST = Direction.WEST;
    /**
     * JUnit makes a new instance for each test, so every test gets its own level even when it
     * reuses the origin position.
     */
    private final ServerLevel level = new ServerLevel(Level.OVERWORLD);

    /** A pipe type of another mod. */
    static final class ExtraPipeType extends PipeType<Item, PipeTypeData<Item>> {
        /**
         * This single instance is both registered with OptimizerAPI and placed in the pipe block,
         * so every lookup passes the same object.
         */
        static final ExtraPipeType INSTANCE = new ExtraPipeType();

        private ExtraPipeType() {
            super(1, 2, 3, 4, 5, 6);
        }

        @Override
        public DataComponentType<PipeTypeData<Item>> getDataComponent() {
            // Borrows the base mod's item data component instead of defining one of its own.
            return de.maxhenkel.pipez.items.ModItems.ITEM_DATA_COMPONENT.get();
        }

        @Override
        public boolean canInsert(Level level, PipeTileEntity.Connection connection) {
            // Refuses every connection and has an empty transfer, so this type never moves
            // anything; only its settings and queries are exercised.
            return false;
        }

        @Override
        protected void transfer(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, boolean equally) {
        }
    }

    @Test
    void craftedUpgradeInheritsTheConsumedUpgradesSettings() {
        ItemStack ultimate = new ItemStack(de.maxhenkel.pipez.items.ModItems.ULTIMATE_UPGRADE.get());
        // The settings object whose identity the crafted result must keep.
        PipeTypeData<Item> settings = new PipeTypeData<>(UpgradeTileEntity.FilterMode.BLACKLIST, UpgradeTileEntity.Distribution.ROUND_ROBIN, List.of());
        ultimate.set(de.maxhenkel.pipez.items.ModItems.ITEM_DATA_COMPONENT.get(), settings);
        CraftingInput grid = CraftingInput.of(3, 3, List.of(new ItemStack(Items.STONE), ultimate, ItemStack.EMPTY));

        // The ATM recipe assembled from a grid that holds the ultimate upgrade must hand over the
        // very same settings instance: assertSame, not mere equality. The stellar result from the
        // same grid must carry no item settings at all.
        ItemStack atm = new ShapedRecipe(new ItemStack(ModItems.ATM_UPGRADE.get())).assemble(grid, RegistryAccess.BUILTIN);
        assertSame(settings, atm.get(de.maxhenkel.pipez.items.ModItems.ITEM_DATA_COMPONENT.get()));
        ItemStack stellar = new ShapedRecipe(new ItemStack(ModItems.STELLAR_UPGRADE.get())).assemble(grid, RegistryAccess.BUILTIN);
        assertFalse(stellar.has(de.maxhenkel.pipez.items.ModItems.ITEM_DATA_COMPONENT.get()));
    }

    @Test
    void newUpgradesUseTheirConfiguredRates() {
        // Rows of expected follow the order of types and columns the order of upgrades, so
        // expected.get(t).get(u) is the rate of type t under upgrade u.
        List<PipeType<?, ?>> types = List.of(ItemPipeType.INSTANCE, FluidPipeType.INSTANCE, EnergyPipeType.INSTANCE, GasPipeType.INSTANCE);
        List<List<Integer>> expected = List.of(
                List.of(OptConfig.ITEM_RATE_ATM.get(), OptConfig.ITEM_RATE_VIBRANIUM.get(), OptConfig.ITEM_RATE_UNOBTAINIUM.get(), OptConfig.ITEM_RATE_STELLAR.get()),
                List.of(OptConfig.FLUID_RATE_ATM.get(), OptConfig.FLUID_RATE_VIBRANIUM.get(), OptConfig.FLUID_RATE_UNOBTAINIUM.get(), OptConfig.FLUID_RATE_STELLAR.get()),
                List.of(OptConfig.ENERGY_RATE_ATM.get(), OptConfig.ENERGY_RATE_VIBRANIUM.get(), OptConfig.ENERGY_RATE_UNOBTAINIUM.get(), OptConfig.ENERGY_RATE_STELLAR.get()),
                List.of(OptConfig.GAS_RATE_ATM.get(), OptConfig.GAS_RATE_VIBRANIUM.get(), OptConfig.GAS_RATE_UNOBTAINIUM.get(), OptConfig.GAS_RATE_STELLAR.get()));
        List<Item> upgrades = List.of(ModItems.ATM_UPGRADE.get(), ModItems.VIBRANIUM_UPGRADE.get(), ModItems.UNOBTAINIUM_UPGRADE.get(), ModItems.STELLAR_UPGRADE.get());
        // A universal pipe accepts all four types, so a single side can be queried for each of
        // them.
        PipeLogicTileEntity pipe = TestGame.pipe(level, BlockPos.of(0), de.maxhenkel.pipez.blocks.ModBlocks.UNIVERSAL_PIPE);
        for (int u = 0; u < 4; u++) {
            pipe.setUpgradeItem(WEST, new ItemStack(upgrades.get(u)));
            for (int t = 0; t < 4; t++) assertEquals(expected.get(t).get(u), types.get(t).getRate(pipe, WEST));
        }
        // The base mod's own ultimate upgrade keeps its item rate of 64, which shows that only the
        // new upgrades read the config.
        pipe.setUpgradeItem(WEST, new ItemStack(de.maxhenkel.pipez.items.ModItems.ULTIMATE_UPGRADE.get()));
        assertEquals(64, ItemPipeType.INSTANCE.getRate(pipe, WEST));
    }

    @Test
    void anotherModsPipeTypeAndTheQueryCalls() {
        // The first registration has no tooltip function (the last argument is null). The sixth
        // tooltip line, after the name and the four built-in types, is then built from the given
        // translation key, with frequency 3 from the upgrade function.
        OptimizerAPI.register(ExtraPipeType.INSTANCE, new OptimizerAPI.PipeExtensionData(() -> true, upgrade -> 3,
                "tooltip.pipez_optimizer.rate.unknown", stack -> -1, null));
        assertEquals("Rate: 6 every 3 ticks", new ItemStack(ModItems.ATM_UPGRADE.get()).getTooltipLines().get(5).getString());
        // Registering the same type again replaces its data, and the tooltip function now supplies
        // that line.
        OptimizerAPI.register(ExtraPipeType.INSTANCE, new OptimizerAPI.PipeExtensionData(() -> true, upgrade -> 3,
                "tooltip.pipez_optimizer.rate.unknown", stack -> -1, stack -> Component.literal("Extra pipe")));
        List<Component> tooltip = new ItemStack(ModItems.ATM_UPGRADE.get()).getTooltipLines();
        assertEquals("Extra pipe", tooltip.get(5).getString());
        // Neither registration gives a max sleep, so the API default applies.
        assertEquals(OptimizerAPI.DEFAULT_MAX_SLEEP, OptimizerAPI.resolveMaxSleep(ExtraPipeType.INSTANCE));

        // Block types are indexed in constructor order: index 0 is the item type and index 1 the
        // extra type, which is the index the calls below use.
        PipeLogicTileEntity pipe = TestGame.pipe(level, BlockPos.of(0), new PipeBlock(ItemPipeType.INSTANCE, ExtraPipeType.INSTANCE));
        StorageBlockEntity storage = TestGame.storage(level, new BlockPos(5, 0, 0));
        BlockPos dest = new BlockPos(9, 9, 9);
        // The frequency of 3 comes from the registered upgrade function, which ignores its
        // argument, so no upgrade is needed. A storage block is not a pipe and gets -1.
        assertEquals(3, OptimizerAPI.getEffectiveFreq(pipe, WEST, 1));
        assertEquals(-1, OptimizerAPI.getEffectiveFreq(storage, WEST, 1));
        // Destination sleep is kept per side, destination and type index. A penalty puts the
        // destination to sleep and a success wakes it, while a non-pipe always reports awake.
        OptimizerAPI.markDestPenalty(pipe, WEST, dest, 1);
        assertFalse(OptimizerAPI.isDestAwake(pipe, WEST, dest, 1));
        OptimizerAPI.markDestSuccess(pipe, WEST, dest, 1);
        assertTrue(OptimizerAPI.isDestAwake(pipe, WEST, dest, 1));
        assertTrue(OptimizerAPI.isDestAwake(storage, WEST, dest, 1));
        // A penalty on type index 1 stops only the extra type on that side; the item type at index
        // 0 keeps working.
        OptimizerAPI.addPenalty(pipe, WEST, 1);
        assertFalse(pipe.shouldWork(WEST, ExtraPipeType.INSTANCE));
        assertTrue(pipe.shouldWork(WEST, ItemPipeType.INSTANCE));
        // Non-pipes get the query defaults: correction is off, and the caller's fallback list
        // comes back as the same object.
        assertFalse(OptimizerAPI.isTransferCorrectionEnabled(storage, WEST, 1));
        List<PipeTileEntity.Connection> fallback = List.of();
        assertSame(fallback, OptimizerAPI.getSortedConnections(storage, WEST, ExtraPipeType.INSTANCE, fallback));

        // Only an extracting side produces a Jade line. The hit at x 0.05 lies on the west face of
        // the block at the origin.
        pipe.setExtracting(WEST, true);
        CompoundTag jade = new CompoundTag();
        HUDHandlerPipes.INSTANCE.appendServerData(jade, new BlockAccessorImpl(level, new BlockHitResult(new Vec3(0.05, 0.5, 0.5), BlockPos.of(0))));
        // Entry 1 of the server tooltip list belongs to the type at index 1.
        assertTrue(jade.getList("Tooltips", Tag.TAG_STRING).get(1).toString().contains("Extra pipe"));
        // Opening the screen on type index 1 must prefill the frequency box with the effective
        // frequency of 3. The screen is closed afterwards so later code starts with no screen
        // open.
        ExtractScreen screen = new ExtractScreen(new ExtractContainer(pipe, WEST, 1), new Inventory(), Component.empty());
        Minecraft.getInstance().setScreen(screen);
        assertEquals("3", screen.children().stream().filter(w -> w instanceof EditBox).map(w -> ((EditBox) w).getValue()).findFirst().orElseThrow());
        Minecraft.getInstance().setScreen(null);
    }
}
