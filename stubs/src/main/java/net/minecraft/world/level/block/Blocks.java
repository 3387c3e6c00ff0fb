// Stand-in of Minecraft's Blocks: air, and a storage block that holds items, fluid, energy and chemicals.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.StorageBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class Blocks {
    public static final Block AIR = new Block();
    public static final Block STORAGE = new Block() {
        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new StorageBlockEntity(pos, state);
        }
    };
}
