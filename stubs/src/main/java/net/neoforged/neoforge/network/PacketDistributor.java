// Stand-in of NeoForge's PacketDistributor: a client payload is encoded, decoded and handled for the integrated server's player,
// who stands where the client's player stands.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class PacketDistributor {
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(payload);
        for (CustomPacketPayload p : payloads) send(p);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void send(T payload) {
        PayloadRegistrar.Registration<T> registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.TO_SERVER.get(payload.type().id());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(server.registryAccess());
        registration.codec().encode(buffer, payload);
        // The handler gets a fresh Player placed at the client player's position, not the sender's
        // server player as in NeoForge.
        Player player = new Player(server.overworld());
        player.setPos(Minecraft.getInstance().player.position());
        // The handler runs at once on the calling thread, where NeoForge delivers the payload over
        // the network connection.
        registration.handler().handle(registration.codec().decode(buffer), new ServerContext(server, player));
    }

    private record ServerContext(MinecraftServer server, Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            CompletableFuture<Void> future = new CompletableFuture<>();
            server.execute(() -> {
                task.run();
                future.complete(null);
            });
            return future;
        }
    }
}
