package com.cysaza.pipez_optimizer.mixin;

import de.maxhenkel.pipez.gui.ExtractScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the currently selected tab index ({@code currentindex}) of an {@link ExtractScreen}.
 */
@Mixin(value = ExtractScreen.class, remap = false)
public interface ExtractScreenAccessor {

    /**
     * The accessor name must match the private field in ExtractScreen, or the accessor fails to
     * apply.
     */
    @Accessor("currentindex")
    int pipez_opt$getCurrentIndex();
}
