// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: only what this project calls.
package net.minecraft.world.level.chunk;

public class ChunkGenerator {
}
