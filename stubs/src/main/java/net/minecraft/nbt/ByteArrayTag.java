// Stand-in of Minecraft's ByteArrayTag.
package net.minecraft.nbt;

import java.util.Arrays;

public record ByteArrayTag(byte[] getAsByteArray) implements Tag {
    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public Tag copy() {
        return new ByteArrayTag(getAsByteArray.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag other && Arrays.equals(getAsByteArray, other.getAsByteArray);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getAsByteArray);
    }
}
