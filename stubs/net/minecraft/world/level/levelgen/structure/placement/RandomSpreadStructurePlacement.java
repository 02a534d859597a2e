// Plain stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement: only what this project calls.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.LegacyRandomSource;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/** One structure chance per grid cell of spacing chunks, at a seeded spot that keeps separation chunks from the cell's far edge. */
public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing;
    private final int separation;
    private final int salt;

    public RandomSpreadStructurePlacement(int spacing, int separation, int salt) { this.spacing = spacing; this.separation = separation; this.salt = salt; }

    public int spacing() { return spacing; }

    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int cellX = Math.floorDiv(x, spacing), cellZ = Math.floorDiv(z, spacing);
        WorldgenRandom random = new WorldgenRandom(new LegacyRandomSource(0L));
        random.setSeed((long) cellX * 341873128712L + (long) cellZ * 132897987541L + seed + salt);
        // This spread is always linear, while Minecraft can also average two draws for a
        // triangular spread.
        int range = spacing - separation;
        return new ChunkPos(cellX * spacing + random.nextInt(range), cellZ * spacing + random.nextInt(range));
    }

    /**
     * Minecraft also applies frequency and exclusion checks, which this stub skips.
     */
    public boolean isStructureChunk(ChunkGeneratorStructureState state, int x, int z) {
        ChunkPos pos = getPotentialStructureChunk(state.getLevelSeed(), x, z);
        return pos.x == x && pos.z == z;
    }
}
