// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.status.ChunkStep: only what this project calls.
package net.minecraft.world.level.chunk.status;

public record ChunkStep(ChunkStatus targetStatus) {
}
