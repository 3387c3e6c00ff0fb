package com.cysaza.pipez_optimizer.network;

import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

final class PipePayloads {

    private PipePayloads() {
    }

    // 在服务端线程上修改该位置的管道并标记已更改
    static void apply(IPayloadContext context, BlockPos pos, Consumer<IOptimizedPipe> change) {
        context.enqueueWork(() -> {
            BlockEntity te = context.player().level().getBlockEntity(pos);
            if (te instanceof IOptimizedPipe pipe) {
                change.accept(pipe);
                te.setChanged();
            }
        });
    }
}
