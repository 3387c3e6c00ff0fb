/*
 * A custom payload that switches transfer correction on or off for one side and index of the pipe
 * at a block position. The codec sends position, side, index and flag in that order, and handle
 * applies the flag to pipez_opt$setTransferCorrectionEnabled through PipePayloads.apply.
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

public record ToggleCorrectionPayload(BlockPos pos, Direction side, int index, boolean enabled) implements CustomPacketPayload {
    /**
     * The path toggle_correction under the mod's namespace must differ from the other payloads'
     * paths, such as set_freq, because the type id is what tells the payloads apart.
     */
    public static final Type<ToggleCorrectionPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(PipezOptimizerMod.MODID, "toggle_correction"));
    /**
     * The decoder reads the index as a var-int and the flag as one boolean byte, which matches
     * write.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleCorrectionPayload> STREAM_CODEC = StreamCodec.ofMember(ToggleCorrectionPayload::write,
            buf -> new ToggleCorrectionPayload(buf.readBlockPos(), buf.readEnum(Direction.class), buf.readVarInt(), buf.readBoolean()));

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(side);
        buf.writeVarInt(index);
        buf.writeBoolean(enabled);
    }

    @Override
    public Type<ToggleCorrectionPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleCorrectionPayload payload, IPayloadContext context) {
        PipePayloads.apply(context, payload.pos(), pipe -> pipe.pipez_opt$setTransferCorrectionEnabled(payload.side(), payload.index(), payload.enabled()));
    }
}
