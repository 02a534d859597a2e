// Plain stand-in for Minecraft's net.minecraft.client.resources.sounds.AbstractSoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

public class AbstractSoundInstance {
}
