package com.obrolio.stellarascent.world;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Deterministic block composition of a body's core. */
public final class CoreGeology {

    /** Salt for the deep antimatter cells. */
    private static final long ANTIMATTER_SALT = 4_705_791_334_454_219_860L;

    // Surface antimatter uses its own salt, distinct from ANTIMATTER_SALT, and a
    // much rarer cell rate than the deep antimatter.
    private static final long SURFACE_ANTIMATTER_SALT = 6_004_796_139_865_265_225L;
    /**
     * With a modulus of 8191, about one surface cell in 8191 holds antimatter.
     */
    private static final long SURFACE_ANTIMATTER_CELL_RATE = 8_191L;

    /**
     * Resolves the block at a position whose squared distance from the core center is distance2.
     * Everything beyond radius2 is air; the outer 4 blocks form a surface shell.
     */
    public static BlockState state(long terrainSeed, long bodyId, int x, int y, int z, double distance2, double radius2) {
        // Equal to radius2 still counts as inside, so the rim block is solid.
        if (distance2 > radius2) return Blocks.AIR.defaultBlockState();
        long hash = mix(terrainSeed, bodyId, x, y, z);
        // Clamped at zero, so a body of radius 4 or less is entirely shell; for example radius 10
        // gives shell 6 and solid surface from distance 6 to 10.
        double shell = Math.max(0.0D, Math.sqrt(radius2) - 4.0D);
        if (distance2 >= shell * shell) {
            // Surface composition: mostly obsidian, with rare antimatter,
            // sea lanterns and amethyst.
            if (surfaceAntimatterCell(terrainSeed, bodyId, x, y, z, Math.sqrt(radius2)))
                return ModBlocks.ANTIMATTER_ORE.get().defaultBlockState();
            // This test runs first, so a block divisible by both 97 and 23 becomes a sea lantern.
            if (positive(hash) % 97L == 0L) return Blocks.SEA_LANTERN.defaultBlockState();
            if (positive(hash) % 23L == 0L) return Blocks.AMETHYST_BLOCK.defaultBlockState();
            return Blocks.OBSIDIAN.defaultBlockState();
        }
        if (antimatterCell(terrainSeed, bodyId, x, y, z)) return ModBlocks.ANTIMATTER_ORE.get().defaultBlockState();
        // The hash is shifted before use, so the deep ore picks draw from different bits than the
        // surface tests.
        long ore = positive(hash >>> 7);
        // Checked from rarest to most common; a value matching several moduli takes the first
        // match.
        if (ore % 47L == 0L) return Blocks.ANCIENT_DEBRIS.defaultBlockState();
        if (ore % 31L == 0L) return Blocks.DEEPSLATE_DIAMOND_ORE.defaultBlockState();
        if (ore % 29L == 0L) return Blocks.GOLD_BLOCK.defaultBlockState();
        if (ore % 19L == 0L) return Blocks.AMETHYST_BLOCK.defaultBlockState();
        // Both branches give crying obsidian, so the 13 test does not change the result.
        if (ore % 13L == 0L) return Blocks.CRYING_OBSIDIAN.defaultBlockState();
        return Blocks.CRYING_OBSIDIAN.defaultBlockState();
    }

    /** @return 64-bit deterministic hash */
    public static long mix(long seed, long bodyId, long x, long y, long z) {
        // Coordinates are widened to long before multiplying, so large positions wrap the same way
        // everywhere.
        long n = seed ^ bodyId * -7_046_029_254_386_353_131L ^ x * -4_417_276_706_812_531_889L
                ^ y * 1_609_587_929_392_839_161L ^ z * -2_960_836_687_051_489_901L;
        n = (n ^ (n >>> 30)) * -4_658_895_280_553_007_687L;
        n = (n ^ (n >>> 27)) * -7_723_592_293_110_705_685L;
        return n ^ (n >>> 31);
    }

    public static boolean antimatterCell(long terrainSeed, long bodyId, int x, int y, int z) {
        long cell = mix(terrainSeed ^ ANTIMATTER_SALT, bodyId, Math.floorDiv(x, 3), Math.floorDiv(y, 3), Math.floorDiv(z, 3));
        int ox = Math.floorMod(x, 3), oy = Math.floorMod(y, 3), oz = Math.floorMod(z, 3);
        // About one 3x3x3 cell in 337 holds antimatter, minus the blocks at its low corner;
        // seeded per cell, so it is continuous across chunk borders.
        return positive(cell) % 337L == 0L && ox + oy + oz >= 2 && ox + oy + oz <= 6;
    }

    /**
     * Deterministic surface antimatter anomalies.  Uses the same 3x3x3
     * cell seeding as {@link #antimatterCell}, but only between radius - 2.5
     * and radius + 0.5 from the center and on a much rarer schedule.
     */
    public static boolean surfaceAntimatterCell(long terrainSeed, long bodyId, int x, int y, int z, double radius) {
        // Distance is measured from the origin, so x, y, z must be relative to the core center.
        double distance = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
        if (distance < radius - 2.5D || distance > radius + 0.5D) return false;
        long cell = mix(terrainSeed ^ SURFACE_ANTIMATTER_SALT, bodyId, Math.floorDiv(x, 3), Math.floorDiv(y, 3), Math.floorDiv(z, 3));
        return positive(cell) % SURFACE_ANTIMATTER_CELL_RATE == 0L;
    }

    /**
     * Clears the sign bit so that the modulus tests never see a negative remainder.
     */
    private static long positive(long value) { return value & Long.MAX_VALUE; }

    private CoreGeology() {}
}
