/*
 * Builds one shared game for every test in the JVM. The static block runs once, when a test first
 * touches the class, and keeps a fixed order: game paths set to a fresh temporary directory, then
 * mod loading, then the server start. The helpers place a block with an update and return its
 * block entity cast to the expected type, or advance a level one tick at a time.
 */
package com.cysaza.pipez_optimizer;

import de.maxhenkel.pipez.blocks.PipeBlock;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.StorageBlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;

/** The game's part for the tests: the mod loaded as single player loads it, and a started integrated server. */
final class TestGame {
    static final Path GAME_DIR;
    static final MinecraftServer SERVER = new MinecraftServer();

    static {
        try {
            GAME_DIR = Files.createTempDirectory("pipez_optimizer");
        } catch (IOException e) {
            // A static initializer cannot throw the checked IOException, so it is wrapped. A
            // failure here surfaces as ExceptionInInitializerError on first use, and later uses of
            // the class fail with NoClassDefFoundError.
            throw new UncheckedIOException(e);
        }
        FMLPaths.loadAbsolutePaths(GAME_DIR);
        ModLoader.load(Dist.CLIENT);
        SERVER.start();
    }

    private TestGame() {
    }

    static PipeLogicTileEntity pipe(Level level, BlockPos pos, PipeBlock block) {
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return (PipeLogicTileEntity) level.getBlockEntity(pos);
    }

    static StorageBlockEntity storage(Level level, BlockPos pos) {
        level.setBlockAndUpdate(pos, Blocks.STORAGE.defaultBlockState());
        return (StorageBlockEntity) level.getBlockEntity(pos);
    }

    static void tick(Level level, int ticks) {
        // A tick count of zero or less leaves the level untouched.
        for (int i = 0; i < ticks; i++) level.tick();
    }
}
