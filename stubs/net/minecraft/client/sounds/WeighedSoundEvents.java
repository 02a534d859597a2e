// Plain stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents: only what this project calls.
package net.minecraft.client.sounds;

public class WeighedSoundEvents {
}
