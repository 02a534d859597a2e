// Plain stand-in for Minecraft's net.minecraft.sounds.SoundSource: only what this project calls.
package net.minecraft.sounds;

/**
 * Ordinals differ from Minecraft's, which has more sources between these.
 */
public enum SoundSource { MASTER, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS }
