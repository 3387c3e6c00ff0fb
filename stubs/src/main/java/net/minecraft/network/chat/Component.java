// Stand-in of Minecraft's Component: chat text, resolved through Language and written as JSON.
package net.minecraft.network.chat;

import net.minecraft.core.HolderLookup;

public interface Component {
    String getString();

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null);
    }

    static MutableComponent empty() {
        return literal("");
    }

    class Serializer {
        /**
         * Casts to MutableComponent, so any other Component throws here, unlike Minecraft's
         * serializer.
         */
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return ((MutableComponent) component).toJsonTree().toString();
        }
    }
}
