/*
 * Adds a line to every Pipez upgrade item tooltip for each registered pipe type with extension
 * data, showing its rate and default extraction frequency for that upgrade tier. Holding Shift
 * switches numbers from compact to exact form; without Shift a grey hint is appended.
 */
package com.cysaza.pipez_optimizer.event;

import com.cysaza.pipez_optimizer.api.OptimizerAPI;

import de.maxhenkel.pipez.Upgrade;
import de.maxhenkel.pipez.blocks.tileentity.types.PipeType;
import de.maxhenkel.pipez.items.UpgradeItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

@EventBusSubscriber(modid = "pipez_optimizer", value = Dist.CLIENT)
public class TooltipEventHandler {

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        Item item = stack.getItem();
        if (!(item instanceof UpgradeItem)) return;

        List<Component> tooltip = event.getToolTip();
        boolean showExact = Screen.hasShiftDown();
        // The tier feeds both the fallback rate and the default frequency shown for each pipe
        // type.
        Upgrade tier = ((UpgradeItem) item).getTier();

        for (PipeType<?, ?> pipeType : OptimizerAPI.getRegisteredPipes()) {
            OptimizerAPI.PipeExtensionData data = OptimizerAPI.getData(pipeType);
            if (data == null) continue;

            if (data.customTooltip() != null) {
                // The custom tooltip receives the compact flag; a non-null result replaces the
                // standard line for this pipe type, while null falls through to it.
                Component customComp = data.customTooltip().apply(stack, !showExact);
                if (customComp != null) {
                    tooltip.add(customComp);
                    continue;
                }
            }

            // 速率：customRate > 0 用自定义值，否则走 getRate(tier)
            int rate = data.customRate().apply(stack);
            if (rate <= 0) {
                rate = pipeType.getRate(tier);
            }
            // The speed shown is the same tier default that the extract screen treats as frequency
            // 0.
            int speed = data.defaultFreq().apply(tier);

            tooltip.add(OptimizerAPI.formatRateTooltip(
                    data.rateTranslationKey(),
                    OptimizerAPI.formatNumber(rate, !showExact),
                    speed
            ));
        }

        // Shown only in compact mode, as a hint that Shift reveals exact numbers.
        if (!showExact) {
            tooltip.add(Component.translatable("tooltip.pipez_optimizer.hold_shift")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
