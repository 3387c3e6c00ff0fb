/*
 * Copies the Pipez item, fluid, gas and energy config components onto a crafted upgrade from the
 * lower-tier upgrade it was made from. It mutates the result stack in place. It acts only when the
 * result's id is a key in UPGRADE_TRANSITIONS and a grid stack with the mapped source id carries
 * at least one of those components.
 */
package com.cysaza.pipez_optimizer.util;

import de.maxhenkel.pipez.items.ModItems;
import de.maxhenkel.pipez.items.UpgradeItem;

import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;

/**
 * Copies Item/Fluid/Gas/Energy configuration from the upgrade item consumed by
 * an upgrade-transition recipe into the result upgrade item.
 */
public final class UpgradeConfigInherit {

    /**
     * Maps each result upgrade to the upgrade it replaces, forming the chain basic, improved,
     * advanced, ultimate, atm, vibranium, unobtainium, stellar. For example, crafting
     * vibranium_upgrade looks for an atm_upgrade in the grid.
     */
    private static final Map<ResourceLocation, ResourceLocation> UPGRADE_TRANSITIONS = Map.of(
            ResourceLocation.fromNamespaceAndPath("pipez", "improved_upgrade"), ResourceLocation.fromNamespaceAndPath("pipez", "basic_upgrade"),
            ResourceLocation.fromNamespaceAndPath("pipez", "advanced_upgrade"), ResourceLocation.fromNamespaceAndPath("pipez", "improved_upgrade"),
            ResourceLocation.fromNamespaceAndPath("pipez", "ultimate_upgrade"), ResourceLocation.fromNamespaceAndPath("pipez", "advanced_upgrade"),
            ResourceLocation.fromNamespaceAndPath("pipez_optimizer", "atm_upgrade"), ResourceLocation.fromNamespaceAndPath("pipez", "ultimate_upgrade"),
            ResourceLocation.fromNamespaceAndPath("pipez_optimizer", "vibranium_upgrade"), ResourceLocation.fromNamespaceAndPath("pipez_optimizer", "atm_upgrade"),
            ResourceLocation.fromNamespaceAndPath("pipez_optimizer", "unobtainium_upgrade"), ResourceLocation.fromNamespaceAndPath("pipez_optimizer", "vibranium_upgrade"),
            ResourceLocation.fromNamespaceAndPath("pipez_optimizer", "stellar_upgrade"), ResourceLocation.fromNamespaceAndPath("pipez_optimizer", "unobtainium_upgrade")
    );

    private UpgradeConfigInherit() {
    }

    public static void inheritIfUpgrade(ItemStack result, CraftingInput grid) {
        // Results that are not upgrade items leave the stack untouched.
        if (result.isEmpty() || !(result.getItem() instanceof UpgradeItem)) {
            return;
        }

        ResourceLocation resultId = BuiltInRegistries.ITEM.getKey(result.getItem());
        if (resultId == null) {
            return;
        }

        ResourceLocation sourceId = UPGRADE_TRANSITIONS.get(resultId);
        if (sourceId == null) {
            return;
        }

        // Scans the slots in order and stops at the first configured source. Source stacks without
        // config are passed over, so a configured one in a later slot can still be used.
        for (int i = 0; i < grid.size(); i++) {
            ItemStack stack = grid.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            ResourceLocation stackId = BuiltInRegistries.ITEM.getKey(stack.getItem());
            if (stackId != null && stackId.equals(sourceId) && hasConfig(stack)) {
                copyConfig(stack, result);
                return;
            }
        }
    }

    private static boolean hasConfig(ItemStack stack) {
        return stack.has(ModItems.ITEM_DATA_COMPONENT.get())
                || stack.has(ModItems.FLUID_DATA_COMPONENT.get())
                || stack.has(ModItems.GAS_DATA_COMPONENT.get())
                || stack.has(ModItems.ENERGY_DATA_COMPONENT.get());
    }

    /**
     * Only components present on the source are written. A component missing from the source
     * leaves the result's own value in place rather than clearing it.
     */
    private static void copyConfig(ItemStack source, ItemStack target) {
        copyComponent(source, target, ModItems.ITEM_DATA_COMPONENT.get());
        copyComponent(source, target, ModItems.FLUID_DATA_COMPONENT.get());
        copyComponent(source, target, ModItems.GAS_DATA_COMPONENT.get());
        copyComponent(source, target, ModItems.ENERGY_DATA_COMPONENT.get());
    }

    private static <T> void copyComponent(ItemStack source, ItemStack target, DataComponentType<T> componentType) {
        T data = source.get(componentType);
        if (data != null) {
            target.set(componentType, data);
        }
    }
}
