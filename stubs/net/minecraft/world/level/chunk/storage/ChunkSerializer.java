// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.storage.ChunkSerializer: only what this project calls.
package net.minecraft.world.level.chunk.storage;

public class ChunkSerializer {
}
