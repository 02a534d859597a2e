// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: only what this project calls.
package net.minecraft.world.level.chunk;

public class ChunkAccess {
}
