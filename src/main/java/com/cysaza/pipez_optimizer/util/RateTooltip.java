package com.cysaza.pipez_optimizer.util;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;

/**
 * Renders the throughput tooltip. A rate line is prefixed by a matching
 * {@code <key>.prefix} label when a translation for it exists; otherwise only
 * the rate line is returned.
 */
public final class RateTooltip {

    private RateTooltip() {
    }

    /**
     * The tooltip body is shown in aqua, with rate and speed as its translation arguments. The
     * prefix, in gray, is added only if the currently loaded language defines <key>.prefix, so the
     * output depends on the client's language.
     */
    public static Component format(String rateTranslationKey, Object rate, Object speed) {
        Component body = Component.translatable(rateTranslationKey, rate, speed).withStyle(ChatFormatting.AQUA);
        String prefixKey = rateTranslationKey + ".prefix";
        if (!Language.getInstance().has(prefixKey)) {
            return body;
        }
        return Component.empty()
                .append(Component.translatable(prefixKey).withStyle(ChatFormatting.GRAY))
                .append(Component.literal(" "))
                .append(body);
    }
}
