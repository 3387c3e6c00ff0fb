// Stand-in of Pipez's PipeType: a kind of transfer; each tick it works every extracting side whose time has come.
package de.maxhenkel.pipez.blocks.tileentity.types;

import de.maxhenkel.pipez.DirectionalPosition;
import de.maxhenkel.pipez.Filter;
import de.maxhenkel.pipez.Upgrade;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.PipeTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.UpgradeTileEntity;
import de.maxhenkel.pipez.datacomponents.PipeTypeData;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.level.Level;

public abstract class PipeType<T, D extends PipeTypeData<T>> {
    private final int[] rates;

    /**
     * The rates are passed in fixed here, one per tier from no upgrade up to the highest; Pipez
     * reads them from its server config.
     */
    protected PipeType(int... rates) {
        this.rates = rates;
    }

    public abstract DataComponentType<D> getDataComponent();

    public abstract boolean canInsert(Level level, PipeTileEntity.Connection connection);

    /** Moves from the handler on the side to the connections, split equally or in order. */
    protected abstract void transfer(PipeLogicTileEntity tileEntity, Direction side, List<PipeTileEntity.Connection> connections, boolean equally);

    public int getRate(@Nullable Upgrade upgrade) {
        return rates[upgrade == null ? 0 : upgrade.ordinal() + 1];
    }

    public int getRate(PipeLogicTileEntity tileEntity, Direction direction) {
        return getRate(tileEntity.getUpgrade(direction));
    }

    protected boolean isDue(PipeLogicTileEntity tileEntity, Direction side) {
        return true;
    }

    public void tick(PipeLogicTileEntity tileEntity) {
        for (Direction side : Direction.values()) {
            if (tileEntity.isExtracting(side) && isDue(tileEntity, side) && tileEntity.shouldWork(side, this)) {
                transfer(tileEntity, side, tileEntity.getSortedConnections(side, this),
                        tileEntity.getDistribution(side, this) == UpgradeTileEntity.Distribution.ROUND_ROBIN);
            }
        }
    }

    public boolean matchesConnection(PipeTileEntity.Connection connection, Filter<?, T> filter) {
        DirectionalPosition destination = filter.getDestination();
        return destination == null || destination.getPos().equals(connection.getPos()) && destination.getDirection() == connection.getDirection();
    }
}
