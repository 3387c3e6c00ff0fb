// Stand-in of Minecraft's DataComponentType: a kind of data an item stack may carry, with its codec.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import javax.annotation.Nullable;

public final class DataComponentType<T> {
    @Nullable
    private final Codec<T> codec;

    public DataComponentType(@Nullable Codec<T> codec) {
        this.codec = codec;
    }

    @Nullable
    public Codec<T> codec() {
        return codec;
    }
}
