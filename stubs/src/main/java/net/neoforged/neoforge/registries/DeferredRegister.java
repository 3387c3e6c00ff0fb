// Stand-in of NeoForge's DeferredRegister: entries created and registered when RegisterEvent is posted on the mod bus.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    protected final String namespace;
    private final Map<ResourceLocation, Runnable> entries = new LinkedHashMap<>();

    protected DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    public static Items createItems(String modid) {
        return new Items(modid);
    }

    protected void add(ResourceLocation id, Runnable registration) {
        entries.put(id, registration);
    }

    public void register(IEventBus bus) {
        // Every entry runs on each RegisterEvent, whatever its registry, and once more per call;
        // NeoForge's version acts only for its own registry and throws on a second register.
        bus.addListener(RegisterEvent.class, event -> entries.values().forEach(Runnable::run));
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(namespace);
        }

        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> sup) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
            DeferredItem<I> item = new DeferredItem<>(id);
            add(id, () -> item.bind(BuiltInRegistries.ITEM.register(id, sup.get())));
            return item;
        }
    }
}
