/*
 * Checks what mod loading and server start leave on the shared test server. It covers the upgrade
 * items and their creative tab placement, the three server-bound payloads, the built-in pipe types
 * in the optimizer API, the filter interface and pipe speed, and config values read from the file
 * on disk.
 */
package com.cysaza.pipez_optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaza.pipez_optimizer.api.OptimizerAPI;
import com.cysaza.pipez_optimizer.conduit.IOptimizedFilter;
import com.cysaza.pipez_optimizer.config.OptConfig;
import com.cysaza.pipez_optimizer.registry.ModItems;

import de.maxhenkel.pipez.ItemFilter;
import de.maxhenkel.pipez.blocks.ModBlocks;
import de.maxhenkel.pipez.blocks.tileentity.types.EnergyPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.FluidPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.GasPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.ItemPipeType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class LoadingTest {
    /**
     * This shared server is restarted at the end of the config test, so later tests see the
     * default config again.
     */
    private static final MinecraftServer SERVER = TestGame.SERVER;

    @Test
    void loadingRegistersItemsTabPayloadsApiDataAndMixins() {
        List<String> names = List.of("atm_upgrade", "vibranium_upgrade", "unobtainium_upgrade", "stellar_upgrade");
        for (String name : names) {
            assertNotNull(BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("pipez_optimizer", name)), name);
        }
        List<String> inPipezTab = BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.fromNamespaceAndPath("pipez", "pipez"))
                .getDisplayItems().stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).getPath()).toList();
        // The four upgrades appear in the base mod's tab in this order and are the only items
        // there, while the vanilla tools tab stays empty.
        assertEquals(names, inPipezTab);
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.get(ResourceLocation.withDefaultNamespace("tools_and_utilities")).getDisplayItems().isEmpty());

        for (String id : List.of("set_freq", "toggle_correction", "toggle_smart_sleep")) {
            // Each settings payload is registered under the mod namespace with version "1.0".
            assertEquals("1.0", PayloadRegistrar.TO_SERVER.get(ResourceLocation.fromNamespaceAndPath("pipez_optimizer", id)).version(), id);
        }
        // The four built-in types fill the first four registration slots in this order, and any
        // other type comes after them.
        assertEquals(List.of(ItemPipeType.INSTANCE, FluidPipeType.INSTANCE, EnergyPipeType.INSTANCE, GasPipeType.INSTANCE),
                OptimizerAPI.getRegisteredPipes().subList(0, 4));
        assertEquals(OptConfig.ITEM_RATE_ATM.get(), OptimizerAPI.getData(ItemPipeType.INSTANCE).customRate().apply(new ItemStack(ModItems.ATM_UPGRADE.get())));

        assertTrue(new ItemFilter() instanceof IOptimizedFilter);
        // An item pipe without an upgrade reports speed 1.
        assertEquals(1, ItemPipeType.INSTANCE.getSpeed(TestGame.pipe(SERVER.overworld(), new BlockPos(0, 90, 0), ModBlocks.ITEM_PIPE), Direction.UP));
    }

    @Test
    void serverStartLoadsTheConfigFile() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve(PipezOptimizerMod.CONFIG_FILE_NAME);
        // The defaults file is edited by plain string replacement, so each search string must
        // match a line of the defaults exactly.
        String defaults = Files.readString(file);
        assertTrue(defaults.contains("# Max sleep ticks for Item Pipes"));
        try {
            Files.writeString(file, defaults.replace("enableFluidCustomFrequency = true", "enableFluidCustomFrequency = false")
                    .replace("energyMaxSleep = 5", "energyMaxSleep = 0")
                    .replace("gasMaxSleep = 40", "gasMaxSleep = 5000")
                    .replace("itemRateAtm = 4096", "itemRateAtm = 100"));
            // A fresh server start rereads the file. Setting energyMaxSleep to 0 switches energy
            // sleep off, and the API's max sleep follows it. The out-of-range 5000 for gas ends up
            // as 40.
            new MinecraftServer().start();
            assertFalse(OptConfig.enableFluidCustomFreq);
            assertEquals(0, OptConfig.energyMaxSleep);
            assertFalse(OptConfig.energySleepEnabled);
            assertEquals(0, OptimizerAPI.resolveMaxSleep(EnergyPipeType.INSTANCE));
            assertEquals(40, OptConfig.gasMaxSleep);
            assertEquals(100, OptConfig.ITEM_RATE_ATM.get());
        } finally {
            // Restoring the file and restarting the shared server reloads the defaults for later
            // tests, as the checks after the block confirm.
            Files.writeString(file, defaults);
            SERVER.start();
        }
        assertTrue(OptConfig.enableFluidCustomFreq);
        assertEquals(5, OptConfig.energyMaxSleep);
    }
}
