// Stand-in of Minecraft's DataComponents: two of the game's item components.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class DataComponents {
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<Integer> REPAIR_COST = register("repair_cost");

    private static DataComponentType<Integer> register(String name) {
        // Plain Codec.INT accepts negative values; Minecraft's codecs for these two components
        // reject them.
        return BuiltInRegistries.DATA_COMPONENT_TYPE.register(ResourceLocation.withDefaultNamespace(name), new DataComponentType<>(Codec.INT));
    }
}
