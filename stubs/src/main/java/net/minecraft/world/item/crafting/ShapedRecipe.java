// Stand-in of Minecraft's ShapedRecipe: its result is a copy of the recipe's output.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public class ShapedRecipe {
    private final ItemStack result;

    public ShapedRecipe(ItemStack result) {
        this.result = result;
    }

    public ItemStack assemble(CraftingInput input, HolderLookup.Provider registries) {
        return result.copy();
    }
}
