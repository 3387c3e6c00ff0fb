// Stand-in of NeoForge's ConfigTracker: reads mods' TOML config files into their specs and posts config events.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.neoforged.fml.event.config.ModConfigEvent;

public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();
    private final Set<ModConfig> loaded = new HashSet<>();

    public synchronized void trackConfig(ModConfig config) {
        configs.add(config);
    }

    public synchronized void loadConfigs(ModConfig.Type type, Path configDir) {
        for (ModConfig config : configs) {
            if (config.getType() == type) {
                load(config, configDir);
            }
        }
    }

    private void load(ModConfig config, Path configDir) {
        Path file = configDir.resolve(config.getFileName());
        boolean existed = Files.exists(file);
        try {
            Files.createDirectories(file.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot create config directory for " + file, e);
        }
        // No file watcher is set up; NeoForge's tracker watches the file and reloads the config,
        // posting Reloading, when it changes on disk.
        try (CommentedFileConfig data = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync().preserveInsertionOrder().build()) {
            if (existed) {
                data.load();
            }
            if (config.getSpec().correct(data) || !existed) {
                data.save();
            }
            config.getSpec().acceptConfig(data);
        }
        ModConfigEvent event = loaded.add(config) ? new ModConfigEvent.Loading(config) : new ModConfigEvent.Reloading(config);
        config.getContainer().getEventBus().post(event);
    }
}
