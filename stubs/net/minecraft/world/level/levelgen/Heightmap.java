// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what this project calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {}
}
