// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.structures.OceanMonumentPieces: only what this project calls.
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;

public class OceanMonumentPieces {
    /** The 58 by 23 by 58 monument building from y 39, its corner at the given x and z. Its rooms are not laid out by the stand-in. */
    public static class MonumentBuilding extends StructurePiece {
        private final Direction orientation;

        public MonumentBuilding(RandomSource random, int west, int north, Direction orientation) { super(new BoundingBox(west, 39, north, west + 57, 61, north + 57)); this.orientation = orientation; }

        @Override public void postProcess(WorldGenLevel level, StructureManager structures, ChunkGenerator generator, RandomSource random, BoundingBox box, ChunkPos chunkPos, BlockPos pivot) {}
    }
}
