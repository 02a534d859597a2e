// Plain stand-in for Minecraft's net.minecraft.sounds.SoundSource: only what this project calls.
package net.minecraft.sounds;

public class SoundSource {
    public static class PLAYERS {}
}
