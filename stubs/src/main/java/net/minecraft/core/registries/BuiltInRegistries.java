// Stand-in of Minecraft's BuiltInRegistries: the registries the mod and its hosts use.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;

public class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>();
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>();

    static {
        // Only this one creative tab is registered, unlike Minecraft, which registers all of its
        // built-in tabs.
        CREATIVE_MODE_TAB.register(ResourceLocation.withDefaultNamespace("tools_and_utilities"), new CreativeModeTab());
    }
}
