// Stand-in of Minecraft's SoundManager: no sound plays here.
package net.minecraft.client.sounds;

public class SoundManager {
}
