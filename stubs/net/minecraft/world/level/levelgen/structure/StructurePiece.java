// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.StructurePiece: only what this project calls.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    /**
     * Takes only the box, where the game's constructor also takes a piece type and generation
     * depth.
     */
    protected StructurePiece(BoundingBox boundingBox) { this.boundingBox = boundingBox; }

    public BoundingBox getBoundingBox() { return boundingBox; }
    public void move(int dx, int dy, int dz) { boundingBox.move(dx, dy, dz); }
    public abstract void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot);
}
