/*
 * A custom payload that names a pipe side and index by block position, side and index, and carries
 * a frequency. Its stream codec writes and reads the four fields in the same order, and handle
 * passes them to the pipe's pipez_opt$setCustomFreq through PipePayloads.apply with the network
 * context.
 */
package com.cysaza.pipez_optimizer.network;

import com.cysaza.pipez_optimizer.PipezOptimizerMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetFreqPayload(BlockPos pos, Direction side, int index, int freq) implements CustomPacketPayload {
    public static final Type<SetFreqPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(PipezOptimizerMod.MODID, "set_freq"));
    /**
     * Reads must mirror write field for field: position, then side, then index, then freq.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SetFreqPayload> STREAM_CODEC = StreamCodec.ofMember(SetFreqPayload::write,
            buf -> new SetFreqPayload(buf.readBlockPos(), buf.readEnum(Direction.class), buf.readVarInt(), buf.readVarInt()));

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(side);
        buf.writeVarInt(index);
        // A var-int takes one byte for values 0 to 127, so a freq of 20 costs one byte, while any
        // negative value takes five.
        buf.writeVarInt(freq);
    }

    @Override
    public Type<SetFreqPayload> type() {
        return TYPE;
    }

    public static void handle(SetFreqPayload payload, IPayloadContext context) {
        PipePayloads.apply(context, payload.pos(), pipe -> pipe.pipez_opt$setCustomFreq(payload.side(), payload.index(), payload.freq()));
    }
}
