/*
 * Remembers the tab index last chosen for each pipe face, keyed by dimension, packed block
 * position and face index. A LinkedHashMap holds the entries in memory and is filled from a JSON
 * file in the config directory on the first get or put. Every put trims the map to MAX_ENTRIES and
 * rewrites the whole file through a temporary file.
 */
package com.cysaza.pipez_optimizer.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Direction;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Remembers each face's last used tab, persisted to a JSON file in the
 * mod's config directory.
 */
public final class LastTabMemory {

    /**
     * When this cap is exceeded, the earliest-inserted keys go first. Updating an existing key
     * keeps its original insertion position in a LinkedHashMap, so it does not count as newer.
     */
    private static final int MAX_ENTRIES = 4096;
    /**
     * Writes keys and values without HTML escaping, so characters such as '<' or '=' appear
     * literally in the file.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static Path file;
    private static Map<String, Integer> memory;
    private static boolean loaded;

    private LastTabMemory() {
    }

    // Resolved lazily so the Minecraft FMLPaths lookup only happens at runtime.
    private static Path file() {
        if (file == null) {
            file = FMLPaths.CONFIGDIR.get().resolve("pipez_optimizer").resolve("last_tab_memory.json");
        }
        return file;
    }

    private static void load() {
        if (loaded) {
            return;
        }
        // Set before reading, so a missing or unreadable file is not retried on every call.
        loaded = true;
        memory = new LinkedHashMap<>();
        try {
            Path f = file();
            if (Files.exists(f)) {
                try (Reader reader = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                    JsonElement parsed = JsonParser.parseReader(reader);
                    if (parsed != null && parsed.isJsonObject()) {
                        for (Map.Entry<String, JsonElement> entry : parsed.getAsJsonObject().entrySet()) {
                            JsonElement v = entry.getValue();
                            // Non-numeric values are skipped, so a hand-edited bad entry loses
                            // only that key.
                            if (v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                                memory.put(entry.getKey(), v.getAsInt());
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            // Corrupt file → start with a fresh memory; do not propagate.
            memory = new LinkedHashMap<>();
        }
        // A file holding more than MAX_ENTRIES keys keeps only its last entries in file order,
        // because JsonObject preserves the key order in which it was read.
        trim();
    }

    /** Drops the oldest-inserted entries so the store holds at most {@link #MAX_ENTRIES}. */
    private static void trim() {
        while (memory.size() > MAX_ENTRIES) {
            // Takes a fresh iterator on each pass and removes the first key, the oldest by
            // insertion.
            Iterator<String> it = memory.keySet().iterator();
            if (!it.hasNext()) {
                break;
            }
            it.next();
            it.remove();
        }
    }

    /** Writes the memory to a temporary file and moves it over the real one. */
    private static synchronized void save() {
        Path f = file();
        // The temporary file sits in the same directory, so the final move stays on one file
        // system.
        Path tmp = f.resolveSibling(f.getFileName().toString() + ".tmp");
        try {
            Files.createDirectories(f.getParent());
            JsonObject json = new JsonObject();
            for (Map.Entry<String, Integer> e : memory.entrySet()) {
                json.addProperty(e.getKey(), e.getValue());
            }
            Files.write(tmp, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
            // Atomic move where supported, plain replace otherwise.
            try {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Throwable atomicFailed) {
                Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable ignored) {
            try {
                Files.deleteIfExists(tmp);
            } catch (Throwable ignored2) {
            }
        }
    }

    /**
     * For example, a pipe at block 0,0,0 in the overworld, on its north face (3D value 2), gives
     * "minecraft:overworld|0|2". A pipe without a level gives null, so get returns null and put
     * does nothing.
     */
    public static String key(PipeLogicTileEntity pipe, Direction side) {
        if (pipe == null || pipe.getLevel() == null) {
            return null;
        }
        return pipe.getLevel().dimension().location() + "|" + pipe.getBlockPos().asLong() + "|" + side.get3DDataValue();
    }

    /**
     * Returns null both for an unplaced pipe and for a face with no remembered tab.
     */
    public static Integer get(PipeLogicTileEntity pipe, Direction side) {
        String key = key(pipe, side);
        if (key == null) {
            return null;
        }
        load();
        return memory.get(key);
    }

    /**
     * Each call rewrites the whole file, even when the stored index is unchanged.
     */
    public static void put(PipeLogicTileEntity pipe, Direction side, int index) {
        String key = key(pipe, side);
        if (key == null) {
            return;
        }
        load();
        memory.put(key, index);
        trim();
        save();
    }
}
