// Stand-in of Pipez's ItemPipeType.
package de.maxhenkel.pipez.blocks.tileentity.types;

import de.maxhenkel.pipez.Upgrade;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.datacomponents.PipeTypeData;
import de.maxhenkel.pipez.items.ModItems;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

public class ItemPipeType extends PipeType<Item, PipeTypeData<Item>> {
    public static final ItemPipeType INSTANCE = new ItemPipeType();
    /**
     * The tick intervals per tier are fixed here; Pipez reads item pipe speeds from its server
     * config.
     */
    private static final int[] SPEEDS = {20, 15, 10, 5, 2, 1};

    private ItemPipeType() {
        super(4, 8, 16, 32, 64, Integer.MAX_VALUE);
    }

    @Override
    public DataComponentType<PipeTypeData<Item>> getDataComponent() {
        return ModItems.ITEM_DATA_COMPONENT.get();
    }

    /** Ticks between two runs of a side with this upgrade. */
    public int getSpeed(@Nullable Upgrade upgrade) {
        return SPEEDS[upgrade == null ? 0 : upgrade.ordinal() + 1];
    }

    public int getSpeed(PipeLogicTileEntity tileEntity, Direction direction) {
        return getSpeed(tileEntity.getUpgrade(direction));
    }

    @Override
    protected boolean isDue(PipeLogicTileEntity tileEntity, Direction side) {
        return tileEntity.getLevel().getGameTime() % getSpeed(tileEntity, side) == 0;
    }

    @Override
    public boolean canInsert(Level level, PipeTileEntity.Connection connection) {
        return connection.getItemHandler() != null;
    }

    @Override
    protected void transfer(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, boolean equally) {
        IItemHandler handler = tileEntity.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, tileEntity.getBlockPos().relative(side), side.getOpposite());
        if (handler == null) return;
        if (equally) {
            insertEqually(tileEntity, side, connections, handler);
        } else {
            insertOrdered(tileEntity, side, connections, handler);
        }
    }

    /**
     * Round robin here just delegates to the ordered pass, unlike Pipez's even spread over the
     * connections.
     */
    protected void insertEqually(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IItemHandler itemHandler) {
        insertOrdered(tileEntity, side, connections, itemHandler);
    }

    /**
     * Item filters are not consulted here, unlike in Pipez.
     */
    protected void insertOrdered(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, IItemHandler itemHandler) {
        int left = getRate(tileEntity, side);
        for (PipeTileEntity.Connection connection : connections) {
            IItemHandler destination = connection.getItemHandler();
            for (int i = 0; destination != null && !isFull(destination) && i < itemHandler.getSlots() && left > 0; i++) {
                ItemStack stack = itemHandler.extractItem(i, left, true);
                int moved = stack.getCount() - ItemHandlerHelper.insertItem(destination, stack, true).getCount();
                if (moved <= 0) continue;
                ItemHandlerHelper.insertItem(destination, itemHandler.extractItem(i, moved, false), false);
                left -= moved;
            }
        }
    }

    private boolean isFull(IItemHandler itemHandler) {
        for (int i = 0; i < itemHandler.getSlots(); i++) {
            ItemStack stack = itemHandler.getStackInSlot(i);
            if (stack.getCount() < Math.min(itemHandler.getSlotLimit(i), stack.isEmpty() ? 64 : stack.getMaxStackSize())) return false;
        }
        return true;
    }
}
