// Stand-in of Pipez's PipeBlock: connects to pipes of the same block and to neighbours offering one of its pipe types' handlers.
package de.maxhenkel.pipez.blocks;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import java.util.AbstractMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class PipeBlock extends Block {
    private final PipeType<?, ?>[] types;
    private final BlockEntityType<PipeLogicTileEntity> blockEntityType = new BlockEntityType<>();

    public PipeBlock(PipeType<?, ?>... types) {
        this.types = types;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PipeLogicTileEntity(blockEntityType, types, pos, state);
    }

    @Override
    public void neighborChanged(Level level, BlockPos pos) {
        PipeTileEntity.markPipesDirty(level, pos);
    }

    @Nullable
    public PipeTileEntity getTileEntity(Level level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof PipeTileEntity pipe ? pipe : null;
    }

    public boolean canConnectTo(Level level, BlockPos pos, Direction facing) {
        BlockPos other = pos.relative(facing);
        if (level.getBlockEntity(other) == null || level.getBlockState(other).getBlock() instanceof PipeBlock) return false;
        for (PipeType<?, ?> type : types) {
            if (type.canInsert(level, new PipeTileEntity.Connection(level, other, facing.getOpposite(), 1))) return true;
        }
        return false;
    }

    public boolean isConnected(Level level, BlockPos pos, Direction facing) {
        PipeTileEntity pipe = getTileEntity(level, pos);
        if (pipe == null || pipe.isDisconnected(facing)) return false;
        BlockPos other = pos.relative(facing);
        if (level.getBlockState(other).getBlock() != this) return canConnectTo(level, pos, facing);
        PipeTileEntity otherPipe = getTileEntity(level, other);
        return otherPipe != null && !otherPipe.isDisconnected(facing.getOpposite());
    }

    /** The has-data block state only changes the pipe's model; nothing renders here. */
    public void setHasData(Level level, BlockPos pos, boolean hasData) {
    }

    /** The side of the pipe that the point looked at is nearest to, null for its centre. */
    public Map.Entry<Direction, Vec3> getSelection(BlockState state, Level level, BlockPos pos, Vec3 hit) {
        double[] offset = {hit.y() - pos.getY() - 0.5, hit.z() - pos.getZ() - 0.5, hit.x() - pos.getX() - 0.5};
        int axis = 0;
        for (int i = 1; i < 3; i++) if (Math.abs(offset[i]) > Math.abs(offset[axis])) axis = i;
        Direction side = Math.abs(offset[axis]) < 0.25 ? null : Direction.values()[axis * 2 + (offset[axis] > 0 ? 1 : 0)];
        return new AbstractMap.SimpleImmutableEntry<>(side, hit);
    }
}
