// Plain stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: only what this project calls.
package net.minecraft.world.damagesource;

public class DamageTypes {
}
