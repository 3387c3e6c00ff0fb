// Stand-in of Pipez's PipeLogicTileEntity: a pipe of one or more pipe types, ticking each type; takes energy pushed into an extracting side.
package de.maxhenkel.pipez.blocks.tileentity;

import de.maxhenkel.pipez.blocks.tileentity.types.EnergyPipeType;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;

public class PipeLogicTileEntity extends UpgradeTileEntity {
    protected final PipeType<?, ?>[] types;
    private final int[][] roundRobinIndex;
    private int recursionDepth;

    public PipeLogicTileEntity(BlockEntityType<?> tileEntityTypeIn, PipeType<?, ?>[] types, BlockPos pos, BlockState state) {
        super(tileEntityTypeIn, pos, state);
        this.types = types;
        this.roundRobinIndex = new int[Direction.values().length][types.length];
    }

    public PipeType<?, ?>[] getPipeTypes() {
        return types;
    }

    public int getIndex(PipeType<?, ?> pipeType) {
        return Math.max(0, Arrays.asList(types).indexOf(pipeType));
    }

    public int getRoundRobinIndex(Direction side, PipeType<?, ?> pipeType) {
        return roundRobinIndex[side.get3DDataValue()][getIndex(pipeType)];
    }

    public void setRoundRobinIndex(Direction side, PipeType<?, ?> pipeType, int value) {
        roundRobinIndex[side.get3DDataValue()][getIndex(pipeType)] = value;
    }

    /** Pipez checks the side's redstone mode here; the stand-in level has no redstone. */
    public boolean isEnabled(Direction side, PipeType<?, ?> pipeType) {
        return true;
    }

    public boolean shouldWork(Direction side, PipeType<?, ?> pipeType) {
        return isEnabled(side, pipeType);
    }

    @Override
    public void setExtracting(Direction side, boolean extracting) {
        super.setExtracting(side, extracting);
        Arrays.fill(roundRobinIndex[side.get3DDataValue()], 0);
    }

    public List<Connection> getSortedConnections(Direction side, PipeType<?, ?> pipeType) {
        List<Connection> sorted = new ArrayList<>(getConnections());
        sorted.sort(Comparator.comparingInt(Connection::getDistance));
        return sorted;
    }

    /** Returns true when already inside a transfer of this pipe. */
    public boolean pushRecursion() {
        if (recursionDepth > 0) return true;
        recursionDepth++;
        return false;
    }

    public void popRecursion() {
        recursionDepth--;
    }

    @Override
    public boolean canInsert(Level level, Connection connection) {
        for (PipeType<?, ?> type : types) if (type.canInsert(level, connection)) return true;
        return false;
    }

    @Override
    public void tick() {
        if (level == null || level.isClientSide()) return;
        for (PipeType<?, ?> type : types) type.tick(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T, C> T getCapability(BlockCapability<T, C> capability, C context) {
        if (capability != Capabilities.EnergyStorage.BLOCK || !(context instanceof Direction side) || !isExtracting(side)
                || !Arrays.asList(types).contains(EnergyPipeType.INSTANCE)) return null;
        return (T) new IEnergyStorage() {
            @Override
            public int receiveEnergy(int toReceive, boolean simulate) {
                return EnergyPipeType.INSTANCE.receive(PipeLogicTileEntity.this, side, toReceive, simulate);
            }

            @Override
            public int extractEnergy(int toExtract, boolean simulate) {
                return 0;
            }

            @Override
            public boolean canReceive() {
                return true;
            }
        };
    }
}
