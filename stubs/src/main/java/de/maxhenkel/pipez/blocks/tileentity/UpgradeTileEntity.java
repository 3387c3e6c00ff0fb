// Stand-in of Pipez's UpgradeTileEntity: an upgrade item per side, whose data components hold each pipe type's settings.
package de.maxhenkel.pipez.blocks.tileentity;

import de.maxhenkel.pipez.Filter;
import de.maxhenkel.pipez.Upgrade;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;
import de.maxhenkel.pipez.datacomponents.PipeTypeData;
import de.maxhenkel.pipez.items.UpgradeItem;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class UpgradeTileEntity extends PipeTileEntity {
    private final ItemStack[] upgrades = new ItemStack[Direction.values().length];

    public UpgradeTileEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        Arrays.fill(upgrades, ItemStack.EMPTY);
    }

    public ItemStack getUpgradeItem(Direction side) {
        return upgrades[side.get3DDataValue()];
    }

    public void setUpgradeItem(Direction side, ItemStack stack) {
        upgrades[side.get3DDataValue()] = stack;
        setChanged();
    }

    @Nullable
    public Upgrade getUpgrade(Direction side) {
        return getUpgradeItem(side).getItem() instanceof UpgradeItem upgrade ? upgrade.getTier() : null;
    }

    @Nullable
    private <T> PipeTypeData<T> getData(Direction side, PipeType<T, ?> pipeType) {
        return getUpgradeItem(side).get(pipeType.getDataComponent());
    }

    public <T> List<Filter<?, T>> getFilters(Direction side, PipeType<T, ?> pipeType) {
        PipeTypeData<T> data = getData(side, pipeType);
        return data == null ? List.of() : data.filters();
    }

    public FilterMode getFilterMode(Direction side, PipeType<?, ?> pipeType) {
        PipeTypeData<?> data = getData(side, pipeType);
        return data == null ? FilterMode.WHITELIST : data.filterMode();
    }

    public Distribution getDistribution(Direction side, PipeType<?, ?> pipeType) {
        PipeTypeData<?> data = getData(side, pipeType);
        return data == null ? Distribution.NEAREST : data.distribution();
    }

    // The upgrades are read before the pipe's own data.
    @Override
    protected void loadAdditional(CompoundTag compound, HolderLookup.Provider provider) {
        for (Direction side : Direction.values()) {
            // Only the upgrade's item id is stored and restored here, so its data components, and
            // with them each pipe type's settings, are lost on reload, while Pipez keeps the full
            // upgrade stack.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(compound.getString("Upgrade" + side.get3DDataValue())));
            upgrades[side.get3DDataValue()] = item == null ? ItemStack.EMPTY : new ItemStack(item);
        }
        super.loadAdditional(compound, provider);
    }

    @Override
    protected void saveAdditional(CompoundTag compound, HolderLookup.Provider provider) {
        super.saveAdditional(compound, provider);
        for (Direction side : Direction.values()) {
            if (!getUpgradeItem(side).isEmpty()) {
                compound.putString("Upgrade" + side.get3DDataValue(), BuiltInRegistries.ITEM.getKey(getUpgradeItem(side).getItem()).toString());
            }
        }
    }

    public enum FilterMode {
        WHITELIST, BLACKLIST
    }

    /**
     * Pipez also offers furthest-first and random distribution, which this stub leaves out.
     */
    public enum Distribution {
        NEAREST, ROUND_ROBIN
    }
}
