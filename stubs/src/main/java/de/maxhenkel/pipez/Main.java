// Stand-in of Pipez's main class: registers its upgrade items and its creative tab.
package de.maxhenkel.pipez;

import de.maxhenkel.pipez.items.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(Main.MODID)
public class Main {
    public static final String MODID = "pipez";

    public Main(IEventBus eventBus) {
        ModItems.ITEM_REGISTER.register(eventBus);
        BuiltInRegistries.CREATIVE_MODE_TAB.register(ResourceLocation.fromNamespaceAndPath(MODID, "pipez"), new CreativeModeTab());
    }
}
