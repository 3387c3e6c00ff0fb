// Stand-in of Jade's BlockAccessor: the block a player looks at.
package snownee.jade.api;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockAccessor {
    BlockState getBlockState();

    @Nullable
    BlockEntity getBlockEntity();

    Level getLevel();

    BlockHitResult getHitResult();
}
