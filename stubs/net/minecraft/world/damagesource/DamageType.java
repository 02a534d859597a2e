// Plain stand-in for Minecraft's net.minecraft.world.damagesource.DamageType: only what this project calls.
package net.minecraft.world.damagesource;

public record DamageType(String msgId) {}
