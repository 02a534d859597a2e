// Plain stand-in for Minecraft's net.minecraft.world.level.Level: only what this project calls.
package net.minecraft.world.level;

public class Level {
    public static class ExplosionInteraction {}
    public static class OVERWORLD {}
}
