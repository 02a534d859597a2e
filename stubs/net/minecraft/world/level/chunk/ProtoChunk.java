// Plain stand-in for Minecraft's net.minecraft.world.level.chunk.ProtoChunk: only what this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.blending.BlendingData;

public class ProtoChunk extends ChunkAccess {
    /**
     * Drops upgradeData and blendingData, which Minecraft's ProtoChunk keeps.
     */
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor, Registry<Biome> biomes, BlendingData blendingData) { super(pos, heightAccessor, biomes); }
}
