// Stand-in of Minecraft's Items: a few of the game's items, for the stand-in level's containers.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item AIR = register("air", new Item());
    public static final Item STONE = register("stone", new Item());
    public static final Item DIRT = register("dirt", new Item());
    public static final Item IRON_SWORD = register("iron_sword", new Item(1));

    private static Item register(String name, Item item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), item);
    }
}
