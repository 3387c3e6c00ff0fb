/*
 * Wires the mod into NeoForge at construction: it registers the server config, the upgrade items,
 * the static and instance event listeners, and one OptimizerAPI entry for each of the item, fluid,
 * energy and gas pipe types. Each entry supplies lambdas that read OptConfig when called, not when
 * the entry is built, so later config values are picked up. The payload handler later registers
 * three client-to-server packets on the mod's network channel.
 */
package com.cysaza.pipez_optimizer;

import com.mojang.logging.LogUtils;
import com.cysaza.pipez_optimizer.api.OptimizerAPI;
import com.cysaza.pipez_optimizer.config.OptConfig;
import com.cysaza.pipez_optimizer.network.SetFreqPayload;
import com.cysaza.pipez_optimizer.network.ToggleCorrectionPayload;
import com.cysaza.pipez_optimizer.network.ToggleSmartSleepPayload;
import com.cysaza.pipez_optimizer.registry.ModItems;

import de.maxhenkel.pipez.blocks.tileentity.types.EnergyPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.FluidPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.GasPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.ItemPipeType;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

@Mod(PipezOptimizerMod.MODID)
public class PipezOptimizerMod {
    public static final String MODID = "pipez_optimizer";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Part of the config file name, so changing it makes the server read and write a fresh file,
     * e.g. "pipez_optimizer-server_v2.toml".
     */
    public static final String CONFIG_VERSION = "_v2";
    public static final String CONFIG_FILE_NAME = "pipez_optimizer-server" + CONFIG_VERSION + ".toml";

    public PipezOptimizerMod(IEventBus modEventBus, ModContainer modContainer) {
        // SERVER type config; the values behind OptConfig's getters are read through the lambdas
        // below rather than here.
        modContainer.registerConfig(ModConfig.Type.SERVER, OptConfig.SPEC, CONFIG_FILE_NAME);
        ModItems.ITEMS.register(modEventBus);
        // Registering the class, not an instance, attaches only its static @SubscribeEvent methods
        // (registerPayloads); the instance method addCreative needs the separate addListener call
        // below.
        modEventBus.register(PipezOptimizerMod.class);
        modEventBus.addListener(this::addCreative);

        // Only the item entry derives its default frequency from the pipe type's own speed for the
        // upgrade; the other three always use 1.
        OptimizerAPI.register(ItemPipeType.INSTANCE, new OptimizerAPI.PipeExtensionData(
                () -> OptConfig.enableItemCustomFreq,
                ItemPipeType.INSTANCE::getSpeed,
                "tooltip." + MODID + ".rate.item",
                stack -> {
                    // Checks run in order and the first matching upgrade wins; -1 for any other
                    // stack tells OptimizerAPI to fall back to the default rate.
                    if (stack.is(ModItems.ATM_UPGRADE.get())) return OptConfig.ITEM_RATE_ATM.get();
                    if (stack.is(ModItems.VIBRANIUM_UPGRADE.get())) return OptConfig.ITEM_RATE_VIBRANIUM.get();
                    if (stack.is(ModItems.UNOBTAINIUM_UPGRADE.get())) return OptConfig.ITEM_RATE_UNOBTAINIUM.get();
                    if (stack.is(ModItems.STELLAR_UPGRADE.get())) return OptConfig.ITEM_RATE_STELLAR.get();
                    return -1;
                },
                null,
                () -> OptConfig.itemMaxSleep,
                true
        ));

        // Same shape as the item entry, but with a constant default frequency of 1 and
        // fluid-specific rate settings.
        OptimizerAPI.register(FluidPipeType.INSTANCE, new OptimizerAPI.PipeExtensionData(
                () -> OptConfig.enableFluidCustomFreq,
                upgrade -> 1,
                "tooltip." + MODID + ".rate.fluid",
                stack -> {
                    if (stack.is(ModItems.ATM_UPGRADE.get())) return OptConfig.FLUID_RATE_ATM.get();
                    if (stack.is(ModItems.VIBRANIUM_UPGRADE.get())) return OptConfig.FLUID_RATE_VIBRANIUM.get();
                    if (stack.is(ModItems.UNOBTAINIUM_UPGRADE.get())) return OptConfig.FLUID_RATE_UNOBTAINIUM.get();
                    if (stack.is(ModItems.STELLAR_UPGRADE.get())) return OptConfig.FLUID_RATE_STELLAR.get();
                    return -1;
                },
                null,
                () -> OptConfig.fluidMaxSleep,
                true
        ));

        // Energy is the only type registered with supportsCorrection set to false.
        OptimizerAPI.register(EnergyPipeType.INSTANCE, new OptimizerAPI.PipeExtensionData(
                () -> OptConfig.enableEnergyCustomFreq,
                upgrade -> 1,
                "tooltip." + MODID + ".rate.energy",
                stack -> {
                    if (stack.is(ModItems.ATM_UPGRADE.get())) return OptConfig.ENERGY_RATE_ATM.get();
                    if (stack.is(ModItems.VIBRANIUM_UPGRADE.get())) return OptConfig.ENERGY_RATE_VIBRANIUM.get();
                    if (stack.is(ModItems.UNOBTAINIUM_UPGRADE.get())) return OptConfig.ENERGY_RATE_UNOBTAINIUM.get();
                    if (stack.is(ModItems.STELLAR_UPGRADE.get())) return OptConfig.ENERGY_RATE_STELLAR.get();
                    return -1;
                },
                null,
                () -> OptConfig.energyMaxSleep,
                false
        ));

        // Gas mirrors the fluid entry, with its own config toggle, rates and max sleep.
        OptimizerAPI.register(GasPipeType.INSTANCE, new OptimizerAPI.PipeExtensionData(
                () -> OptConfig.enableGasCustomFreq,
                upgrade -> 1,
                "tooltip." + MODID + ".rate.gas",
                stack -> {
                    if (stack.is(ModItems.ATM_UPGRADE.get())) return OptConfig.GAS_RATE_ATM.get();
                    if (stack.is(ModItems.VIBRANIUM_UPGRADE.get())) return OptConfig.GAS_RATE_VIBRANIUM.get();
                    if (stack.is(ModItems.UNOBTAINIUM_UPGRADE.get())) return OptConfig.GAS_RATE_UNOBTAINIUM.get();
                    if (stack.is(ModItems.STELLAR_UPGRADE.get())) return OptConfig.GAS_RATE_STELLAR.get();
                    return -1;
                },
                null,
                () -> OptConfig.gasMaxSleep,
                true
        ));
    }

    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Adds the four upgrades only to the creative tab whose id is "pipez:pipez"; every other
        // tab is left untouched.
        if (event.getTabKey().location().equals(ResourceLocation.fromNamespaceAndPath("pipez", "pipez"))) {
            event.accept(ModItems.ATM_UPGRADE.get());
            event.accept(ModItems.VIBRANIUM_UPGRADE.get());
            event.accept(ModItems.UNOBTAINIUM_UPGRADE.get());
            event.accept(ModItems.STELLAR_UPGRADE.get());
        }
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The "1.0" version string is shared by all three payloads, so client and server must
        // register the same version for this channel.
        PayloadRegistrar registrar = event.registrar(MODID).versioned("1.0");
        // playToServer means these packets are only accepted when sent from client to server, and
        // each handle method runs on receipt.
        registrar.playToServer(SetFreqPayload.TYPE, SetFreqPayload.STREAM_CODEC, SetFreqPayload::handle);
        registrar.playToServer(ToggleCorrectionPayload.TYPE, ToggleCorrectionPayload.STREAM_CODEC, ToggleCorrectionPayload::handle);
        registrar.playToServer(ToggleSmartSleepPayload.TYPE, ToggleSmartSleepPayload.STREAM_CODEC, ToggleSmartSleepPayload::handle);
    }
}
