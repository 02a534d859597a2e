// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.NoiseChunk: only what this project calls.
package net.minecraft.world.level.levelgen;

public class NoiseChunk {
    public static class NoiseInterpolator {}
}
