// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk: only what this project calls.
package net.minecraft.world.level.chunk;

public class ProtoChunk {
}
