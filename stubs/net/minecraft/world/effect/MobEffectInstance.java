// Plain stand-in for Minecraft's net.minecraft.world.effect.MobEffectInstance: only what this project calls.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
