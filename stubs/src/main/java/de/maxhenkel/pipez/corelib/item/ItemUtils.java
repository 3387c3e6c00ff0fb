// Stand-in of corelib's ItemUtils (relocated into Pipez).
package de.maxhenkel.pipez.corelib.item;

import net.minecraft.world.item.ItemStack;

public class ItemUtils {
    public static boolean isStackable(ItemStack stack1, ItemStack stack2) {
        return ItemStack.isSameItemSameComponents(stack1, stack2) && stack1.getMaxStackSize() > 1;
    }
}
