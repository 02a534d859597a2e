// Plain stand-in for Minecraft's net.minecraft.world.level.ChunkPos: only what this project calls.
package net.minecraft.world.level;

public class ChunkPos {
}
