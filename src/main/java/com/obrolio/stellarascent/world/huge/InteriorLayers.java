package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.ProceduralUniverse;

/**
 * Vertical layout of a huge planet below its surface, in heights relative to the surface datum
 * (page height = floor(height / 16)):
 * <ul>
 * <li>surface crust: pages -8..15 (source y -64..319 at height y - 64); deepslate page -9 and
 * netherrack page -10 close it from below;</li>
 * <li>Nether layer, mirrored: source y 0..95 at height -160 - y, pages -11..-16, standing on the
 * underside of the crust with gravity pointing outward;</li>
 * <li>obsidian roof: page -17, the Nether's ceiling;</li>
 * <li>End layer: everything below -272 down to the core, with the End source sections from the
 * End base (-448, or -560 for layout 2 saves) upward, and the Core below END_BASE - 256.</li>
 * </ul>
 * Gravity fades to zero at the two seams where its direction flips: between crust and Nether
 * (-144) and at the End's roof (-272).
 */
public final class InteriorLayers {
    /** Height of End source y 0; set from the save's layout marker, -448 or -560. */
    public static int END_BASE = -448;
    /** Base of the boss island at each face centre; it follows END_BASE. */
    public static int BOSS_BASE = -448;

    /** Bottom of the surface layer: crust above, Nether below. */
    static final int CRUST_SEAM = -144;
    /** Top of the End layer; the obsidian roof lies above it. */
    static final int END_TOP = -272;
    /** Heights within this many blocks of a seam feel weakened gravity. */
    private static final double SEAM_WIDTH = 16.0;
    /** A layer switch waits until the point is this far past the boundary. */
    private static final double HYSTERESIS = 8.0;

    /** Sets the End base from the save's layout; only the two known layouts are accepted. */
    public static void layout(int endBase) {
        // Any other base would shift the End pages away from the ones already saved, so it is
        // refused.
        if (endBase != -448 && endBase != -560) throw new IllegalArgumentException("Unsupported End layout " + endBase);
        // Both bases are static and always set together. Anything computed from them before this
        // call used the default -448.
        END_BASE = endBase;
        BOSS_BASE = endBase;
    }

    /** Below the surface layer. */
    public static boolean inside(double height) { return height < CRUST_SEAM; }

    /** The mirrored Nether layer, roof included. */
    public static boolean nether(double height) { return height < CRUST_SEAM && height >= END_TOP; }

    /** The End layer and the core beneath it. */
    public static boolean end(double height) { return height < END_TOP; }

    /** The obsidian roof above the End. */
    public static boolean roof(double height) { return height >= END_TOP && height < END_TOP + 16; }

    /** Nowhere to spawn in the roof or where seam gravity is weakened. */
    public static boolean spawnForbidden(double height) { return roof(height) || seamGravity(height) < 1.0; }

    /** Nether source y to height; whole y gives the height of that block's floor side. */
    public static double altitude(double netherY) { return -160.0 - netherY; }

    /** Inverse of altitude. */
    public static double netherY(double height) { return -160.0 - height; }

    /** Page height of Nether source section sy (0..5). */
    public static long page(int sy) { return -11L - sy; }

    /**
     * Pages -11 to -16 are Nether source sections 0 to 5 (see page).
     */
    public static boolean netherPage(long height) { return height <= -11L && height >= -16L; }

    public static boolean roofPage(long height) { return height == -17L; }

    /** Every page below the roof belongs to the End layer. */
    public static boolean endPage(PageKey key) { return key.height() * 16L < END_TOP; }

    /** Page height of End source section sy in a column. */
    public static long endPage(ColumnPageSource.Column column, int sy) {
        // The column's centre block (u * 16 + 8) is sampled. floorDiv gives -28 for -448 and -35
        // for -560, so section sy lands on page -28 + sy.
        return Math.floorDiv(endBase(column.face(), column.u() * 16.0 + 8.0, column.v() * 16.0 + 8.0), 16) + (long) sy;
    }

    /** End pages that come from the End source: the sixteen sections from the base, below the roof. */
    public static boolean endSourcePage(PageKey key) {
        long base = Math.floorDiv(endBase(key.face(), key.u() * 16.0 + 8.0, key.v() * 16.0 + 8.0), 16);
        // endPage also requires page * 16 < -272, i.e. page -18 or lower. With END_BASE -448 only
        // pages -28..-18 qualify; with -560 all sixteen (-35..-20) do.
        return endPage(key) && key.height() >= base && key.height() < base + 16L;
    }

    /** Height of End source y 0 at a face column; the End lies level under the whole face. */
    public static int endBase(CubeSurface.Face face, double u, double v) {
        // Face, u and v are not used: every column shares END_BASE.
        return END_BASE;
    }

    /**
     * Share of full gravity at a height: 1 away from the seams, falling linearly to 0 at each seam
     * where gravity turns around.
     */
    public static double seamGravity(double height) {
        // Distance to the nearer seam in units of 16. Height -136 is 8 from the crust seam, which
        // gives 0.5.
        double crust = Math.abs(height - CRUST_SEAM) / SEAM_WIDTH, roof = Math.abs(height - END_TOP) / SEAM_WIDTH;
        return Math.clamp(Math.min(crust, roof), 0.0, 1.0);
    }

    /**
     * Gravity strength at a point: the surface strength scaled by the seam factor and, inside the
     * core below END_BASE - 256, by the share of the core radius still below the point.
     */
    public static double gravity(CubeSurface.Point point, double half, double strength) {
        double scaled = strength * seamGravity(point.height());
        // Example: half 1000 and END_BASE -448 give core 296. A point at -800 keeps (1000 - 800) /
        // 296, about 0.68 of its gravity. With core 0 or less nothing is scaled.
        double core = half + END_BASE - 256.0;
        if (core > 0.0 && point.height() < END_BASE - 256.0) scaled *= Math.clamp((half + point.height()) / core, 0.0, 1.0);
        return scaled;
    }

    /**
     * Whether a point has left the layer of a window (surface, Nether when inverted, End when end)
     * by more than the hysteresis margin.
     */
    public static boolean shouldSwitchLayer(double altitude, boolean inverted, boolean end) {
        // Switch points with the 8-block margin: the End window leaves above -264, the Nether
        // window above -136 or below -280, and the surface window below -152.
        if (end) return altitude > END_TOP + HYSTERESIS;
        if (inverted) return altitude > CRUST_SEAM + HYSTERESIS || altitude < END_TOP - HYSTERESIS;
        return altitude < CRUST_SEAM - HYSTERESIS;
    }

    /** Seed of the Nether source level and its ecology for a planet terrain seed. */
    public static long ecologySeed(long terrainSeed) { return ProceduralUniverse.mix(terrainSeed ^ 0x4E45544845524CL); }

    /** Seed of the End source level for a planet terrain seed. */
    public static long endSeed(long terrainSeed) { return ProceduralUniverse.mix(terrainSeed ^ 0x454E444C41594552L); }

    private InteriorLayers() {}
}
