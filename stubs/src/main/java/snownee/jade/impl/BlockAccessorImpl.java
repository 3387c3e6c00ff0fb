// Stand-in of Jade's BlockAccessorImpl: made by Jade for the block under the player's crosshair.
package snownee.jade.impl;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import snownee.jade.api.BlockAccessor;

public record BlockAccessorImpl(Level getLevel, BlockHitResult getHitResult) implements BlockAccessor {
    @Override
    public BlockState getBlockState() {
        return getLevel.getBlockState(getHitResult.getBlockPos());
    }

    @Override
    public BlockEntity getBlockEntity() {
        return getLevel.getBlockEntity(getHitResult.getBlockPos());
    }
}
