// Stand-in of Pipez's PipeTileEntity: extracting and disconnected sides, and the cached connections to insertable neighbours.
package de.maxhenkel.pipez.blocks.tileentity;

import de.maxhenkel.pipez.blocks.PipeBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

public abstract class PipeTileEntity extends BlockEntity {
    @Nullable
    protected List<Connection> connectionCache;
    protected boolean[] extractingSides = new boolean[Direction.values().length];
    protected boolean[] disconnectedSides = new boolean[Direction.values().length];

    public PipeTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public List<Connection> getConnections() {
        if (connectionCache == null) updateConnectionCache();
        return connectionCache == null ? List.of() : connectionCache;
    }

    /** Pipez's own search: every insertable side next to a pipe reachable from this one. */
    private void updateConnectionCache() {
        connectionCache = null;
        if (!(level instanceof ServerLevel) || !isExtracting()) return;
        List<Connection> connections = new ArrayList<>();
        Map<BlockPos, Integer> distances = new HashMap<>(Map.of(worldPosition, 1));
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(worldPosition));
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            if (!(level.getBlockState(pos).getBlock() instanceof PipeBlock pipe)) continue;
            for (Direction side : Direction.values()) {
                if (!pipe.isConnected(level, pos, side)) continue;
                Connection connection = new Connection(level, pos.relative(side), side.getOpposite(), distances.get(pos));
                if (!isExtracting(level, pos, side) && canInsert(level, connection)) {
                    connections.add(connection);
                } else if (distances.putIfAbsent(pos.relative(side), distances.get(pos) + 1) == null) {
                    queue.add(pos.relative(side));
                }
            }
        }
        connectionCache = connections;
    }

    /** Drops the connection cache of every pipe connected to the one at pos. */
    public static void markPipesDirty(Level level, BlockPos pos) {
        List<BlockPos> seen = new ArrayList<>(List.of(pos));
        for (int i = 0; i < seen.size(); i++) {
            BlockPos p = seen.get(i);
            if (!(level.getBlockState(p).getBlock() instanceof PipeBlock pipe)) continue;
            if (level.getBlockEntity(p) instanceof PipeTileEntity te) te.connectionCache = null;
            for (Direction side : Direction.values()) {
                if (pipe.isConnected(level, p, side) && !seen.contains(p.relative(side))) seen.add(p.relative(side));
            }
        }
    }

    public abstract boolean canInsert(Level level, Connection connection);

    protected boolean isExtracting(Level level, BlockPos pos, Direction side) {
        return level.getBlockEntity(pos) instanceof PipeTileEntity pipe && pipe.isExtracting(side);
    }

    public boolean isExtracting(Direction side) {
        return extractingSides[side.get3DDataValue()];
    }

    public boolean isExtracting() {
        for (boolean extracting : extractingSides) if (extracting) return true;
        return false;
    }

    public void setExtracting(Direction side, boolean extracting) {
        extractingSides[side.get3DDataValue()] = extracting;
        connectionCache = null;
        setChanged();
    }

    public boolean isDisconnected(Direction side) {
        return disconnectedSides[side.get3DDataValue()];
    }

    public boolean hasReasonToStay() {
        for (boolean disconnected : disconnectedSides) if (disconnected) return true;
        return isExtracting();
    }

    /** Sends the pipe to the clients in the game; there is no wire here. */
    public void syncData() {
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag compound, HolderLookup.Provider provider) {
        super.saveAdditional(compound, provider);
        compound.put("ExtractingSides", sideList(extractingSides));
        compound.put("DisconnectedSides", sideList(disconnectedSides));
    }

    @Override
    protected void loadAdditional(CompoundTag compound, HolderLookup.Provider provider) {
        super.loadAdditional(compound, provider);
        readSides(compound.getList("ExtractingSides", Tag.TAG_BYTE), extractingSides);
        readSides(compound.getList("DisconnectedSides", Tag.TAG_BYTE), disconnectedSides);
        connectionCache = null;
    }

    private static ListTag sideList(boolean[] sides) {
        ListTag list = new ListTag();
        for (boolean side : sides) list.add(ByteTag.valueOf(side));
        return list;
    }

    private static void readSides(ListTag list, boolean[] sides) {
        if (list.size() < sides.length) return;
        for (int i = 0; i < sides.length; i++) sides[i] = ((ByteTag) list.get(i)).getAsByte() != 0;
    }

    public static class Connection {
        private final Level level;
        private final BlockPos pos;
        private final Direction direction;
        private final int distance;

        public Connection(Level level, BlockPos pos, Direction direction, int distance) {
            this.level = level;
            this.pos = pos;
            this.direction = direction;
            this.distance = distance;
        }

        public BlockPos getPos() {
            return pos;
        }

        public Direction getDirection() {
            return direction;
        }

        public int getDistance() {
            return distance;
        }

        @Nullable
        public IItemHandler getItemHandler() {
            return level.getCapability(Capabilities.ItemHandler.BLOCK, pos, direction);
        }

        @Nullable
        public IFluidHandler getFluidHandler() {
            return level.getCapability(Capabilities.FluidHandler.BLOCK, pos, direction);
        }

        @Nullable
        public IEnergyStorage getEnergyHandler() {
            return level.getCapability(Capabilities.EnergyStorage.BLOCK, pos, direction);
        }

        @Nullable
        public IChemicalHandler getChemicalHandler() {
            return level.getCapability(Capabilities.ChemicalHandler.BLOCK, pos, direction);
        }
    }
}
