/*
 * Hooks the return of every shaped recipe's assemble and hands the built result stack, together
 * with the crafting input, to UpgradeConfigInherit.inheritIfUpgrade; the injection never replaces
 * the returned stack.
 */
package com.cysaza.pipez_optimizer.mixin;

import com.cysaza.pipez_optimizer.util.UpgradeConfigInherit;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.ShapedRecipe;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Carries the consumed upgrade's settings over to the upgrade crafted from it.
 */
@Mixin(value = ShapedRecipe.class, remap = false)
public abstract class ShapedRecipeMixin {

    @Inject(method = "assemble", at = @At("RETURN"))
    private void pipez_opt$inheritUpgradeConfig(CraftingInput input, HolderLookup.Provider registries, CallbackInfoReturnable<ItemStack> cir) {
        // The helper gets the same stack object that assemble returns, so any change it makes to
        // that stack reaches the crafted item.
        UpgradeConfigInherit.inheritIfUpgrade(cir.getReturnValue(), input);
    }
}
