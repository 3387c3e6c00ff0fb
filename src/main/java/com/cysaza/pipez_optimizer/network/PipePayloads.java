/*
 * Shared step for the server-bound settings payloads: the change runs on the server thread against
 * the optimized pipe at the given position.
 */
package com.cysaza.pipez_optimizer.network;

import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

final class PipePayloads {

    private PipePayloads() {
    }

    // 在服务端线程上修改玩家够得着的该位置管道并标记已更改
    static void apply(IPayloadContext context, BlockPos pos, Consumer<IOptimizedPipe> change) {
        context.enqueueWork(() -> {
            // The limit of 64.0 is a squared distance, 8 blocks from the block centre, so a
            // request from a farther player is dropped with no change.
            if (context.player().distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) return;
            BlockEntity te = context.player().level().getBlockEntity(pos);
            if (te instanceof IOptimizedPipe pipe) {
                change.accept(pipe);
                te.setChanged();
            }
        });
    }
}
