// Stand-in of Minecraft's ResourceKey: the id of a registry entry.
package net.minecraft.resources;

/**
 * Holds no registry name, unlike Minecraft's, so equal locations in different registries make
 * equal keys.
 */
public record ResourceKey<T>(ResourceLocation location) {
}
