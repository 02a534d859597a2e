// Plain stand-in for Minecraft's net.minecraft.world.entity.AgeableMob: only what this project calls.
package net.minecraft.world.entity;

public class AgeableMob {
    public static class BABY_START_AGE {}
}
