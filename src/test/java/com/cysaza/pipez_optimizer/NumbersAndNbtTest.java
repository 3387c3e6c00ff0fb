/*
 * Pins down the compact number format and the two NBT comparison modes. Compact output keeps three
 * significant digits, drops trailing zeros and adds a suffix per power of a thousand: 4096 becomes
 * 4.10k and then 4.1k, and 999,999 rounds to 1.00M and shows as 1M. With false, formatNumber
 * groups the exact value instead. Fuzzy comparison needs the first tag to be contained in the
 * second, while exact comparison needs both tags to match.
 */
package com.cysaza.pipez_optimizer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cysaza.pipez_optimizer.api.OptimizerAPI;
import com.cysaza.pipez_optimizer.util.CompactNumbers;
import com.cysaza.pipez_optimizer.util.NbtCompare;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

import org.junit.jupiter.api.Test;

class NumbersAndNbtTest {

    @Test
    void compactAndExactNumbers() {
        assertEquals("999", CompactNumbers.format(999));
        assertEquals("1k", CompactNumbers.format(1000));
        assertEquals("4.1k", CompactNumbers.format(4096));
        assertEquals("65.5k", CompactNumbers.format(65536));
        assertEquals("1M", CompactNumbers.format(999_999));
        assertEquals("1.5G", CompactNumbers.format(1_500_000_000));
        assertEquals("-2.5k", CompactNumbers.format(-2500));
        // Long.MAX_VALUE, about 9.22 × 10^18, takes the largest suffix, E.
        assertEquals("9.22E", CompactNumbers.format(Long.MAX_VALUE));
        assertEquals("16.8M", OptimizerAPI.formatNumber(16_777_216, true));
        assertEquals("16,777,216", OptimizerAPI.formatNumber(16_777_216, false));
    }

    @Test
    void exactAndFuzzyNbtCompare() {
        CompoundTag meta = compound("a", IntTag.valueOf(1));
        CompoundTag item = compound("a", IntTag.valueOf(1));
        item.put("b", StringTag.valueOf("x"));
        // Under fuzzy comparison every key in meta must appear in item with an equal value. Extra
        // keys in item are allowed, but the reverse fails.
        assertTrue(NbtCompare.fuzzyCompare(meta, item));
        assertFalse(NbtCompare.exactCompare(meta, item));
        assertTrue(NbtCompare.exactCompare(item, item.copy()));
        assertFalse(NbtCompare.fuzzyCompare(item, meta));
        // Values must match in tag type as well as content: the string "1" does not match the int
        // 1.
        assertFalse(NbtCompare.fuzzyCompare(compound("a", StringTag.valueOf("1")), item));
        assertTrue(NbtCompare.exactCompare(new CompoundTag(), new CompoundTag()));
        // A null side never compares equal.
        assertFalse(NbtCompare.exactCompare(null, meta));

        ListTag ab = list("a", "b");
        // Lists compare as unordered collections: [a, b] matches [b, a] exactly. Fuzzy list
        // matching needs each entry of the first list to be in the second.
        assertTrue(NbtCompare.exactCompare(compound("l", ab), compound("l", list("b", "a"))));
        assertFalse(NbtCompare.exactCompare(compound("l", ab), compound("l", list("a", "b", "c"))));
        assertTrue(NbtCompare.fuzzyCompare(compound("l", list("b")), compound("l", ab)));
        assertFalse(NbtCompare.fuzzyCompare(compound("l", list("c")), compound("l", ab)));
        // A list and a compound never compare equal.
        assertFalse(NbtCompare.exactCompare(ab, meta));
    }

    private static CompoundTag compound(String key, net.minecraft.nbt.Tag value) {
        CompoundTag tag = new CompoundTag();
        tag.put(key, value);
        return tag;
    }

    private static ListTag list(String... values) {
        ListTag list = new ListTag();
        for (String v : values) list.add(StringTag.valueOf(v));
        return list;
    }
}
