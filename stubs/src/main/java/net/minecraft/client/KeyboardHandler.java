// Stand-in of Minecraft's keyboard: which modifier keys are held.
package net.minecraft.client;

public class KeyboardHandler {
    public boolean shiftDown;
}
