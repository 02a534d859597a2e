// Plain stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: only what this project calls.
package net.minecraft.client.resources.sounds;

public class SoundInstance {
    public static class Attenuation {}
}
