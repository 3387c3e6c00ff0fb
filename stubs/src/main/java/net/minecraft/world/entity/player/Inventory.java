// Stand-in of Minecraft's Inventory: the player's inventory, which the screens here only pass along.
package net.minecraft.world.entity.player;

/**
 * Holds no items, unlike Minecraft's Inventory.
 */
public class Inventory {
}
