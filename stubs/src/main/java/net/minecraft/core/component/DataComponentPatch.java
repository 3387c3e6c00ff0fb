// Stand-in of Minecraft's DataComponentPatch: the components a stack carries beyond its defaults, and their codec.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public static final Codec<DataComponentPatch> CODEC = new Codec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentPatch patch) {
            Map<String, T> map = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> e : patch.map.entrySet()) {
                Codec codec = e.getKey().codec();
                if (codec == null) return DataResult.error("Component has no codec");
                DataResult<T> value = codec.encodeStart(ops, e.getValue());
                if (value.result().isEmpty()) return value;
                map.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey()).toString(), value.result().get());
            }
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
            Map<String, T> map = ops.getMapValues(input).result().orElse(null);
            if (map == null) return DataResult.error("Not a map");
            Map<DataComponentType<?>, Object> decoded = new HashMap<>();
            for (Map.Entry<String, T> e : map.entrySet()) {
                // Each key is parsed as a plain id; Minecraft's codec also reads a key prefixed
                // with "!" as a component removed from the item's defaults, which this stub cannot
                // hold and rejects.
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(ResourceLocation.parse(e.getKey()));
                if (type == null || type.codec() == null) return DataResult.error("Unknown component " + e.getKey());
                Object value = type.codec().decode(ops, e.getValue()).result().map(Pair::getFirst).orElse(null);
                if (value == null) return DataResult.error("Bad value for " + e.getKey());
                decoded.put(type, value);
            }
            return DataResult.success(Pair.of(new DataComponentPatch(decoded), input));
        }
    };

    private final Map<DataComponentType<?>, Object> map;

    private DataComponentPatch(Map<DataComponentType<?>, Object> map) {
        this.map = map;
    }

    public <T> DataComponentPatch with(DataComponentType<? super T> type, T value) {
        Map<DataComponentType<?>, Object> copy = new HashMap<>(map);
        copy.put(type, value);
        return new DataComponentPatch(copy);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) map.get(type);
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch other && map.equals(other.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
