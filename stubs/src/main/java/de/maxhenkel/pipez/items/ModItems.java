// Stand-in of Pipez's ModItems: the upgrade items and the data components that hold an upgrade's settings.
package de.maxhenkel.pipez.items;

import de.maxhenkel.pipez.Main;
import de.maxhenkel.pipez.Upgrade;
import de.maxhenkel.pipez.datacomponents.PipeTypeData;

import java.util.function.Supplier;

import mekanism.api.chemical.Chemical;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems {
    public static final DeferredRegister.Items ITEM_REGISTER = DeferredRegister.createItems(Main.MODID);

    public static final DeferredItem<UpgradeItem> BASIC_UPGRADE = ITEM_REGISTER.register("basic_upgrade", () -> new UpgradeItem(Upgrade.BASIC));
    public static final DeferredItem<UpgradeItem> IMPROVED_UPGRADE = ITEM_REGISTER.register("improved_upgrade", () -> new UpgradeItem(Upgrade.IMPROVED));
    public static final DeferredItem<UpgradeItem> ADVANCED_UPGRADE = ITEM_REGISTER.register("advanced_upgrade", () -> new UpgradeItem(Upgrade.ADVANCED));
    public static final DeferredItem<UpgradeItem> ULTIMATE_UPGRADE = ITEM_REGISTER.register("ultimate_upgrade", () -> new UpgradeItem(Upgrade.ULTIMATE));

    public static final Supplier<DataComponentType<PipeTypeData<Item>>> ITEM_DATA_COMPONENT = component("item");
    public static final Supplier<DataComponentType<PipeTypeData<Fluid>>> FLUID_DATA_COMPONENT = component("fluid");
    public static final Supplier<DataComponentType<PipeTypeData<Chemical>>> GAS_DATA_COMPONENT = component("gas");
    public static final Supplier<DataComponentType<PipeTypeData<Void>>> ENERGY_DATA_COMPONENT = component("energy");

    private static <T> Supplier<DataComponentType<PipeTypeData<T>>> component(String name) {
        DataComponentType<PipeTypeData<T>> type = BuiltInRegistries.DATA_COMPONENT_TYPE.register(
                ResourceLocation.fromNamespaceAndPath(Main.MODID, name), new DataComponentType<>(null));
        return () -> type;
    }
}
