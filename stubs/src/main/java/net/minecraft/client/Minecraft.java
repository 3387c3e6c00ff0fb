// Stand-in of Minecraft's client: its level, player, keyboard and screen; opening, drawing and closing a screen post the ScreenEvents.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public final ClientLevel level = new ClientLevel(Level.OVERWORLD);
    public final Player player = new Player(level);
    private final SoundManager soundManager = new SoundManager();
    @Nullable
    public Screen screen;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public void setScreen(@Nullable Screen screen) {
        if (this.screen != null) NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(this.screen));
        this.screen = screen;
        // Gives every screen a fixed 427 by 240 size, unlike Minecraft, which passes the window's
        // scaled GUI width and height.
        if (screen != null) screen.init(this, 427, 240);
    }

    /** Draws one frame of the open screen. */
    public void render() {
        if (screen == null) return;
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen));
        screen.render(new GuiGraphics(), 0, 0, 0F);
    }
}
