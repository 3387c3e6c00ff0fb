/*
 * Runs after Jade's pipe handler writes its server data and puts a "Tooltips" list under that key
 * in the compound. This happens only when the player is looking at an extracting side of a pipe.
 * The list has one line per pipe type enabled on that side: either an extension's custom tooltip
 * or a formatted rate line with the side's custom frequency.
 */
package com.cysaza.pipez_optimizer.mixin;

import com.cysaza.pipez_optimizer.api.OptimizerAPI;
import com.cysaza.pipez_optimizer.conduit.IOptimizedPipe;

import de.maxhenkel.pipez.blocks.PipeBlock;
import de.maxhenkel.pipez.blocks.tileentity.PipeLogicTileEntity;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;
import de.maxhenkel.pipez.integration.waila.HUDHandlerPipes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import snownee.jade.api.BlockAccessor;

/**
 * Adds rate tooltips, including the calculated custom frequency, to the
 * Jade server data of an extracting pipe side.
 */
@Mixin(value = HUDHandlerPipes.class, remap = false)
public class HUDHandlerPipesMixin {

    @Inject(method = "appendServerData", at = @At("TAIL"))
    private void onAppendServerData(CompoundTag compound, BlockAccessor blockAccessor, CallbackInfo ci) {
        // Blocks that are not pipes leave the compound as it is.
        if (!(blockAccessor.getBlockState().getBlock() instanceof PipeBlock pipe)) {
            return;
        }
        
        BlockEntity te = blockAccessor.getBlockEntity();
        // The hit location is resolved to the side the player is pointing at; a null key stops the
        // method below.
        Direction selectedSide = pipe.getSelection(
                te.getBlockState(), blockAccessor.getLevel(), te.getBlockPos(), 
                blockAccessor.getHitResult().getLocation()
        ).getKey();

        if (selectedSide == null || !(te instanceof PipeLogicTileEntity pipeTile)) {
            return;
        }

        if (!pipeTile.isExtracting(selectedSide)) {
            return;
        }

        List<Component> tooltips = new ArrayList<>();
        
        for (PipeType<?, ?> pipeType : pipeTile.getPipeTypes()) {
            if (pipeTile.isEnabled(selectedSide, pipeType)) {
                int pipeIndex = pipeTile.getIndex(pipeType);
                // Reads the custom frequency for this side and type through the IOptimizedPipe
                // cast.
                int customFreq = ((IOptimizedPipe) pipeTile).pipez_opt$getCustomFreq(selectedSide, pipeIndex);
                int rate = pipeType.getRate(pipeTile, selectedSide);
                
                // Check if any extension provides a custom tooltip
                var extData = OptimizerAPI.getData(pipeType);
                if (extData != null && extData.customTooltip() != null) {
                    ItemStack upgradeStack = pipeTile.getUpgradeItem(selectedSide);
                    // The custom tooltip gets the side's upgrade item and false. A non-null result
                    // replaces the rate line for this type.
                    Component customComp = extData.customTooltip().apply(upgradeStack, false);
                    if (customComp != null) {
                        tooltips.add(customComp);
                        continue; // Skip the default tooltip for this pipe since it's custom
                    }
                }
                
                // Types with no registered extension data fall back to the unknown-rate key.
                String langKey = extData != null ? extData.rateTranslationKey() : "tooltip.pipez_optimizer.rate.unknown";
                String rateStr = OptimizerAPI.formatNumber(rate, false);
                
                tooltips.add(OptimizerAPI.formatRateTooltip(langKey, rateStr, customFreq));
            }
        }

        ListTag list = new ListTag();
        for (Component tooltip : tooltips) {
            // Each component is stored as a JSON string built with the level's registry access.
            list.add(StringTag.valueOf(Component.Serializer.toJson(tooltip, blockAccessor.getLevel().registryAccess())));
        }
        compound.put("Tooltips", list);
    }
}
