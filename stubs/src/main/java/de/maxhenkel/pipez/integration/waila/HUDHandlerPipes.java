// Stand-in of Pipez's Jade provider: the server data of the looked-at side of a pipe.
package de.maxhenkel.pipez.integration.waila;

import de.maxhenkel.pipez.blocks.PipeBlock;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;

import snownee.jade.api.BlockAccessor;

public class HUDHandlerPipes {
    public static final HUDHandlerPipes INSTANCE = new HUDHandlerPipes();

    public void appendServerData(CompoundTag compound, BlockAccessor blockAccessor) {
        if (!(blockAccessor.getBlockState().getBlock() instanceof PipeBlock pipe) || !(blockAccessor.getBlockEntity() instanceof PipeLogicTileEntity te)) return;
        Direction side = pipe.getSelection(te.getBlockState(), blockAccessor.getLevel(), te.getBlockPos(), blockAccessor.getHitResult().getLocation()).getKey();
        if (side == null || !te.isExtracting(side)) return;
        ListTag list = new ListTag();
        for (PipeType<?, ?> type : te.getPipeTypes()) {
            Component line = Component.translatable("tooltip.pipez.rate", type.getRate(te, side));
            list.add(StringTag.valueOf(Component.Serializer.toJson(line, blockAccessor.getLevel().registryAccess())));
        }
        compound.put("Tooltips", list);
    }
}
