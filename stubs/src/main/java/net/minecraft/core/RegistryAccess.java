// Stand-in of Minecraft's RegistryAccess: the built-in registries are static here, so one instance serves all levels.
package net.minecraft.core;

public final class RegistryAccess implements HolderLookup.Provider {
    public static final RegistryAccess BUILTIN = new RegistryAccess();

    private RegistryAccess() {
    }
}
