// Stand-in of Minecraft's NarrationElementOutput: no narrator here.
package net.minecraft.client.gui.narration;

public interface NarrationElementOutput {
}
