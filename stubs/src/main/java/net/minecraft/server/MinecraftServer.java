// Stand-in of Minecraft's integrated server: one overworld, ticked on demand, running queued tasks first.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.Queue;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    /** Loads the server configs and makes this the current server. */
    public void start() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
    }

    public void stop() {
        ServerLifecycleHooks.handleServerStopped(this);
    }

    /**
     * Runs only at the next tick(), unlike Minecraft, which also runs queued tasks between ticks.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        overworld.tick();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILTIN;
    }
}
