// Plain stand-in for Minecraft's net.minecraft.world.level.dimension.LevelStem: only what this project calls.
package net.minecraft.world.level.dimension;

import net.minecraft.core.Holder;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record LevelStem(Holder<DimensionType> type, ChunkGenerator generator) {
}
