// Plain stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only what this project calls.
package net.minecraft.sounds;

public class SoundEvents {
    public static class UI_TOAST_CHALLENGE_COMPLETE {}
}
