// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.status.WorldGenContext: only what this project calls.
package net.minecraft.world.level.chunk.status;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldGenContext(ServerLevel level, ChunkGenerator generator) {
}
