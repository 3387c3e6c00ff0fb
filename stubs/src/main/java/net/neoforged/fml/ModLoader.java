// Stand-in of NeoForge's mod loader: finds each mod's classes beside its META-INF/neoforge.mods.toml, constructs the @Mod class
// with its mod bus and container, registers the @EventBusSubscriber classes, then posts the registration events.
package net.neoforged.fml;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class ModLoader {
    private static final String TOML = "META-INF/neoforge.mods.toml";
    private static final Map<String, ModContainer> MODS = new LinkedHashMap<>();

    private ModLoader() {
    }

    public static synchronized void load(Dist dist) {
        if (!MODS.isEmpty()) return;
        try {
            List<Scanned> classes = new ArrayList<>();
            // Only the location of each neoforge.mods.toml is used, never its contents, so mod ids
            // come from @Mod alone, with no dependency order or version check, unlike NeoForge,
            // which reads the file.
            for (URL toml : Collections.list(ModLoader.class.getClassLoader().getResources(TOML))) scan(toml, classes);
            for (Scanned c : classes) {
                if (c.modId == null) continue;
                IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
                ModContainer container = new ModContainer(c.modId, bus);
                MODS.put(c.modId, container);
                construct(Class.forName(c.name), bus, container, dist);
            }
            for (Scanned c : classes) {
                // A subscriber without an explicit modid keeps the empty id, matches no mod and is
                // skipped, whereas NeoForge falls back to the mod of the subscriber's own file.
                if (c.subscriberOf == null || !c.dists.contains(dist) || !MODS.containsKey(c.subscriberOf)) continue;
                Class<?> type = Class.forName(c.name);
                (c.modBus ? MODS.get(c.subscriberOf).getEventBus() : NeoForge.EVENT_BUS).register(type);
            }
            // One RegisterEvent is posted per mod bus, with no registry named, where NeoForge
            // posts one for each registry.
            MODS.values().forEach(m -> m.getEventBus().post(new RegisterEvent()));
            MODS.values().forEach(m -> m.getEventBus().post(new RegisterPayloadHandlersEvent()));
            BuiltInRegistries.CREATIVE_MODE_TAB.entries().forEach((id, tab) ->
                    MODS.values().forEach(m -> m.getEventBus().post(new BuildCreativeModeTabContentsEvent(new ResourceKey<>(id), tab))));
            Language.inject(Language.loadFrom(MODS.keySet()));
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Mod loading failed", e);
        }
    }

    private static void construct(Class<?> type, IEventBus bus, ModContainer container, Dist dist) throws ReflectiveOperationException {
        // Takes the first public constructor and passes null for any parameter type it does not
        // know, where NeoForge throws on unsupported constructor parameters.
        Constructor<?> ctor = type.getConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            Class<?> p = ctor.getParameterTypes()[i];
            args[i] = p == IEventBus.class ? bus : p == ModContainer.class ? container : p == Dist.class ? dist : null;
        }
        ctor.newInstance(args);
    }

    private static void scan(URL toml, List<Scanned> out) throws IOException {
        String url = toml.toString();
        URI root = URI.create(url.substring(0, url.length() - TOML.length()));
        if (url.startsWith("jar:")) {
            FileSystem fs;
            try {
                fs = FileSystems.newFileSystem(root, Map.of());
            } catch (FileSystemAlreadyExistsException e) {
                fs = FileSystems.getFileSystem(root);
            }
            scan(fs.getPath("/"), out);
        } else {
            scan(Path.of(root), out);
        }
    }

    private static void scan(Path root, List<Scanned> out) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                Scanned scanned = new Scanned();
                new ClassReader(Files.readAllBytes(file)).accept(scanned, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (scanned.modId != null || scanned.subscriberOf != null) out.add(scanned);
            }
        }
    }

    /** Reads a class's @Mod and @EventBusSubscriber without loading it. */
    private static final class Scanned extends ClassVisitor {
        String name;
        String modId;
        String subscriberOf;
        boolean modBus;
        final Set<Dist> dists = EnumSet.noneOf(Dist.class);

        Scanned() {
            super(Opcodes.ASM9);
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.name = name.replace('/', '.');
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
            if (descriptor.equals("Lnet/neoforged/fml/common/Mod;")) {
                return new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(String key, Object value) {
                        modId = (String) value;
                    }
                };
            }
            if (!descriptor.equals("Lnet/neoforged/fml/common/EventBusSubscriber;")) return null;
            subscriberOf = "";
            dists.addAll(EnumSet.allOf(Dist.class));
            return new AnnotationVisitor(Opcodes.ASM9) {
                @Override
                public void visit(String key, Object value) {
                    if (key.equals("modid")) subscriberOf = (String) value;
                }

                @Override
                public void visitEnum(String key, String descriptor, String value) {
                    if (key.equals("bus")) modBus = value.equals("MOD");
                }

                @Override
                public AnnotationVisitor visitArray(String key) {
                    dists.clear();
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public void visitEnum(String k, String descriptor, String value) {
                            dists.add(Dist.valueOf(value));
                        }
                    };
                }
            };
        }
    }
}
