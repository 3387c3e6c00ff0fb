// Stand-in of Minecraft's FriendlyByteBuf: a byte buffer written, then read, in the game's wire encodings.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

import net.minecraft.core.BlockPos;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] readBytes;
    private int readerIndex;

    private int readByte() {
        // The bytes are snapshotted on the first read, so later writes are never read; Minecraft's
        // buffer shares one store.
        if (readBytes == null) readBytes = out.toByteArray();
        if (readerIndex >= readBytes.length) throw new IndexOutOfBoundsException("Nothing left to read");
        return readBytes[readerIndex++] & 0xFF;
    }

    public FriendlyByteBuf writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
        return this;
    }

    public int readVarInt() {
        int value = 0;
        // No length limit; Minecraft's readVarInt throws once a VarInt runs past five bytes.
        for (int shift = 0; ; shift += 7) {
            int b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public FriendlyByteBuf writeLong(long value) {
        for (int i = 56; i >= 0; i -= 8) out.write((int) (value >>> i));
        return this;
    }

    public long readLong() {
        long value = 0;
        for (int i = 0; i < 8; i++) value = value << 8 | readByte();
        return value;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        out.write(value ? 1 : 0);
        return this;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        return writeLong(pos.asLong());
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeEnum(Enum<?> value) {
        return writeVarInt(value.ordinal());
    }

    public <T extends Enum<T>> T readEnum(Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }
}
