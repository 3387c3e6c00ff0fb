// Stand-in of Pipez's ItemFilter.
package de.maxhenkel.pipez;

import net.minecraft.world.item.Item;

public class ItemFilter extends Filter<ItemFilter, Item> {
    @Override
    protected ItemFilter create() {
        return new ItemFilter();
    }
}
