// Stand-in of Minecraft's CompoundTag.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public int size() {
        return tags.size();
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        // No wildcard for numbers here; Minecraft's contains treats type 99 as matching any
        // numeric tag.
        return tag != null && tag.getId() == type;
    }

    @Nullable
    public Tag get(String key) {
        return tags.get(key);
    }

    @Nullable
    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void putInt(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    public int getInt(String key) {
        return get(key) instanceof IntTag t ? t.getAsInt() : 0;
    }

    public void putString(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    public String getString(String key) {
        return get(key) instanceof StringTag t ? t.getAsString() : "";
    }

    public void putIntArray(String key, int[] value) {
        // The array is copied on put and on get; Minecraft's CompoundTag keeps and hands back the
        // caller's array itself, so writes to it show through.
        put(key, new IntArrayTag(value.clone()));
    }

    public int[] getIntArray(String key) {
        return get(key) instanceof IntArrayTag t ? t.getAsIntArray().clone() : new int[0];
    }

    public void putByteArray(String key, byte[] value) {
        put(key, new ByteArrayTag(value.clone()));
    }

    public byte[] getByteArray(String key) {
        return get(key) instanceof ByteArrayTag t ? t.getAsByteArray().clone() : new byte[0];
    }

    public ListTag getList(String key, int type) {
        if (get(key) instanceof ListTag list && (list.isEmpty() || list.get(0).getId() == type)) return list;
        return new ListTag();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag other && tags.equals(other.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
