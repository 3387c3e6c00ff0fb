// Stand-in of NeoForge's DeferredItem: an item that exists once the registries opened.
package net.neoforged.neoforge.registries;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * Unlike NeoForge's DeferredItem, this is not an ItemLike.
 */
public class DeferredItem<T extends Item> {
    private final ResourceLocation id;
    @Nullable
    private T value;

    DeferredItem(ResourceLocation id) {
        this.id = id;
    }

    void bind(T value) {
        this.value = value;
    }

    public ResourceLocation getId() {
        return id;
    }

    public T get() {
        if (value == null) throw new IllegalStateException("Registry object not present: " + id);
        return value;
    }
}
