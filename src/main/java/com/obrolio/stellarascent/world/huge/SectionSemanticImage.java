/*
 * Holds a private copy of one section's contents and counts differences against a later copy.
 */
package com.obrolio.stellarascent.world.huge;

/**
 * Copied snapshot of one section's block states, biomes and non-empty count; entries are
 * compared by identity.
 */
public final class SectionSemanticImage {
    /**
     * 16³ block cells and 4³ biome cells; the constructor rejects arrays of any other length.
     */
    public static final int BLOCKS = 16 * 16 * 16;
    public static final int BIOMES = 4 * 4 * 4;
    private final Object[] states;
    private final Object[] biomes;
    private final short nonEmptyCount;

    public SectionSemanticImage(Object[] states, Object[] biomes, short nonEmptyCount) {
        if (states.length != BLOCKS || biomes.length != BIOMES) {
            throw new IllegalArgumentException("Incomplete section image");
        }
        // The arrays are cloned, so later writes to the caller's arrays don't alter the snapshot.
        this.states = states.clone(); this.biomes = biomes.clone(); this.nonEmptyCount = nonEmptyCount;
    }

    /**
     * The first indices are -1 when nothing in that array differs.
     */
    public record Difference(int changedStates, int changedBiomes, boolean changedCount, int firstState, int firstBiome) {
        public boolean identical() {
            return changedStates == 0 && changedBiomes == 0 && !changedCount;
        }
    }

    public short nonEmptyCount() {
        return nonEmptyCount;
    }

    public Difference compare(SectionSemanticImage after) {
        int blocks = 0, biomeCells = 0, firstBlock = -1, firstBiome = -1;
        // Entries are compared by reference, so equal but distinct objects count as changed; for
        // example, cells 5 and 9 differing gives changedStates 2 and firstState 5.
        for (int i = 0; i < BLOCKS; i++) if (states[i] != after.states[i]) {if (firstBlock < 0) firstBlock = i; blocks++;}
        for (int i = 0; i < BIOMES; i++) if (biomes[i] != after.biomes[i]) {if (firstBiome < 0) firstBiome = i; biomeCells++;}
        return new Difference(blocks, biomeCells, nonEmptyCount != after.nonEmptyCount, firstBlock, firstBiome);
    }
}
