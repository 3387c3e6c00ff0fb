/*
 * Compares NBT trees recursively for filter metadata. exactCompare needs compounds with identical
 * key sets and lists that match as sets, ignoring order and repeats. fuzzyCompare needs every
 * metadata key to be present in the item with the same tag type, and every metadata list element
 * to be matched by some item element. Leaf tags fall back to equals, and a null meta never
 * matches.
 */
package com.cysaza.pipez_optimizer.util;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class NbtCompare {

    private NbtCompare() {
    }

    public static boolean exactCompare(Tag meta, Tag item) {
        if (meta instanceof CompoundTag c) {
            if (item instanceof CompoundTag i) {
                if (c.isEmpty() && i.isEmpty()) {
                    return true;
                }
                if (c.size() != i.size()) {
                    return false;
                }
                for (String key : c.getAllKeys()) {
                    if (!i.contains(key)) {
                        return false;
                    }
                    if (!exactCompare(c.get(key), i.get(key))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        if (meta instanceof ListTag l) {
            if (item instanceof ListTag il) {
                // Each element must have an equal partner in the other list, in both directions.
                // For example, [1,1,2] equals [2,1], but [] does not equal [1].
                if (l.isEmpty() && il.isEmpty()) {
                    return true;
                }
                for (Tag a : l) {
                    boolean anyMatch = false;
                    for (Tag b : il) {
                        if (exactCompare(a, b)) {
                            anyMatch = true;
                            break;
                        }
                    }
                    if (!anyMatch) {
                        return false;
                    }
                }
                for (Tag a : il) {
                    boolean anyMatch = false;
                    for (Tag b : l) {
                        if (exactCompare(a, b)) {
                            anyMatch = true;
                            break;
                        }
                    }
                    if (!anyMatch) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        // Leaves use equals, which also compares tag type, so an int 1 differs from a byte 1.
        return meta != null && meta.equals(item);
    }

    public static boolean fuzzyCompare(Tag meta, Tag item) {
        if (meta instanceof CompoundTag c) {
            if (item instanceof CompoundTag i) {
                if (c.size() > i.size()) {
                    return false;
                }
                for (String key : c.getAllKeys()) {
                    Tag nbt = c.get(key);
                    // The key must exist with the same tag type as in the metadata; a matching
                    // name with a different type fails.
                    if (i.contains(key, nbt.getId())) {
                        if (!fuzzyCompare(nbt, i.get(key))) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        if (meta instanceof ListTag l) {
            if (item instanceof ListTag il) {
                // An empty metadata list matches any item list. For example, [a] matches [b,a]
                // because a appears somewhere in the item list.
                for (Tag a : l) {
                    boolean anyMatch = false;
                    for (Tag b : il) {
                        if (fuzzyCompare(a, b)) {
                            anyMatch = true;
                            break;
                        }
                    }
                    if (!anyMatch) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return meta != null && meta.equals(item);
    }
}
