// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only what this project calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
