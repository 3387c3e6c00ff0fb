// Stand-in of Minecraft's ChatFormatting: the text colours used here.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    DARK_GRAY, GRAY, AQUA;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
