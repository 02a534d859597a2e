/*
 * Converts physical lengths, times, speeds and gravitational parameters into blocks and game
 * seconds for one scale, with Earth, Moon, Sun, AU and lunar-orbit reference lengths in metres.
 */
package com.obrolio.stellarascent.world.huge;

/**
 * Physical metres per Minecraft block and physical seconds per game second.
 */
public record WorldScale(double physicalMetresPerBlock, double physicalSecondsPerGameSecond) {
    public static final double EARTH_RADIUS_METRES = 6_371_000.0;
    public static final double MOON_RADIUS_METRES = 1_737_400.0;
    public static final double SUN_RADIUS_METRES = 695_700_000.0;
    public static final double AU_METRES = 149_597_870_700.0;
    public static final double MOON_ORBIT_METRES = 384_400_000.0;

    /**
     * At 72 m per block, Earth's radius is 6371000 / 72, about 88486 blocks.
     */
    public static final WorldScale HUGE = new WorldScale(72.0, 72.0);
    /**
     * fromCompactBlocks measures lengths from this scale; one COMPACT block is about 460.9 HUGE
     * blocks (33182.29 / 72).
     */
    public static final WorldScale COMPACT = new WorldScale(33182.291666666664, 72.0);

    public WorldScale {
        // Rejects NaN, infinite, zero and negative factors.
        if (!Double.isFinite(physicalMetresPerBlock) || physicalMetresPerBlock <= 0.0
                || !Double.isFinite(physicalSecondsPerGameSecond)
                || physicalSecondsPerGameSecond <= 0.0) {
            throw new IllegalArgumentException(
                    "Positive finite length/time scales required");
        }
    }

    public double blocks(double physicalMetres) {
        return physicalMetres / physicalMetresPerBlock;
    }

    public double gameSeconds(double physicalSeconds) {
        return physicalSeconds / physicalSecondsPerGameSecond;
    }

    public double blocksPerAU() {
        return blocks(AU_METRES);
    }

    public double earthRadius() {
        return blocks(EARTH_RADIUS_METRES);
    }

    public double moonRadius() {
        return blocks(MOON_RADIUS_METRES);
    }

    public double sunRadius() {
        return blocks(SUN_RADIUS_METRES);
    }

    /**
     * Scales by time over length; for HUGE both are 72, so a speed in metres per second equals the
     * speed in blocks per game second.
     */
    public double blocksPerSecond(double metresPerSecond) {
        return metresPerSecond * physicalSecondsPerGameSecond / physicalMetresPerBlock;
    }

    /**
     * Gravitational parameter scales by time squared over length cubed, i.e. a factor of 72² / 72³
     * = 1/72 for HUGE.
     */
    public double gravitationalParameter(double physicalCubicMetresPerSecondSquared) {
        return physicalCubicMetresPerSecondSquared * physicalSecondsPerGameSecond
                * physicalSecondsPerGameSecond
                / Math.pow(physicalMetresPerBlock, 3.0);
    }

    public double fromCompactBlocks(double oldBlocks) {
        return blocks(oldBlocks * COMPACT.physicalMetresPerBlock);
    }
}
