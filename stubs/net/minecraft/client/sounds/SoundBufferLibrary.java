// Plain stand-in for Minecraft's net.minecraft.client.sounds.SoundBufferLibrary: only what this project calls.
package net.minecraft.client.sounds;

/** No sound buffers are loaded. */
public class SoundBufferLibrary {
}
