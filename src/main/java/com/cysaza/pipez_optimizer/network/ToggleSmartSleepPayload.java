/*
 * A custom payload that carries whether smart sleep is disabled for one side and index of the pipe
 * at a block position. handle passes the flag unchanged to pipez_opt$setSmartSleepDisabled through
 * PipePayloads.apply.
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

/**
 * The flag travels as disabled and is passed as disabled; nothing on the way inverts it.
 */
public record ToggleSmartSleepPayload(BlockPos pos, Direction side, int index, boolean disabled) implements CustomPacketPayload {
    public static final Type<ToggleSmartSleepPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(PipezOptimizerMod.MODID, "toggle_smart_sleep"));
    /**
     * The byte layout is the same as ToggleCorrectionPayload's: block position, side, var-int
     * index, then boolean. Only the type id tells the two payloads apart.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ToggleSmartSleepPayload> STREAM_CODEC = StreamCodec.ofMember(ToggleSmartSleepPayload::write,
            buf -> new ToggleSmartSleepPayload(buf.readBlockPos(), buf.readEnum(Direction.class), buf.readVarInt(), buf.readBoolean()));

    private void write(RegistryFriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(side);
        buf.writeVarInt(index);
        buf.writeBoolean(disabled);
    }

    @Override
    public Type<ToggleSmartSleepPayload> type() {
        return TYPE;
    }

    public static void handle(ToggleSmartSleepPayload payload, IPayloadContext context) {
        PipePayloads.apply(context, payload.pos(), pipe -> pipe.pipez_opt$setSmartSleepDisabled(payload.side(), payload.index(), payload.disabled()));
    }
}
