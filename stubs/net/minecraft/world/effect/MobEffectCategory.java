// Plain stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory: only what this project calls.
package net.minecraft.world.effect;

public enum MobEffectCategory { BENEFICIAL, HARMFUL, NEUTRAL }
