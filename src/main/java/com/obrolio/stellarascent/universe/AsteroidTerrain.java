/*
 * Builds a mineable asteroid as a convex hull of half-spaces taken from AsteroidShape facets, and
 * fills it with block codes. cell answers one block on demand. generate sweeps every x,z column,
 * clips it against all planes to get a solid y range, and writes codes into 16-cube pages it
 * allocates only when touched. Both use the same precedence: antimatter, then netherite, then an
 * ore chosen per 3-block vein cell from the seed.
 */
package com.obrolio.stellarascent.universe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;

/** Sparse, bounded block volume of one mineable asteroid. */
public final class AsteroidTerrain {
    public static final int MAX_RADIUS = 128, SECTION_SPAN = 16, MAX_SECTIONS = 4096, MAX_COLUMNS = 256;
    private final long seed;
    private final int extraOreCount;
    private final int radius;
    private final ImpactMaterial material;
    private final NetheriteDistribution netherite;
    /**
     * Rows of {nx, ny, nz, offset}; a block center p is solid when n·p <= offset for every row.
     */
    private final double[][] planes;

    /**
     * Cells hold 4096 codes in y, z, x order; a null array throws on the length check.
     */
    public record Page(int x, int y, int z, byte[] cells) { public Page { if (cells.length != 16 * 16 * 16) throw new IllegalArgumentException("Section size"); } }

    public AsteroidTerrain(long seed, double physicalRadius, ImpactMaterial material) {
        // The local radius is the ceiling of the physical radius clamped to 2..128, so 0.4 gives 2
        // and 300 gives 128.
        this(seed, physicalRadius, material, (int) Math.clamp(Math.ceil(physicalRadius), 2, MAX_RADIUS), 1);
    }
    public AsteroidTerrain(long seed, double physicalRadius, ImpactMaterial material, int localRadius) {
        this(seed, physicalRadius, material, localRadius, 1);
    }
    public AsteroidTerrain(long seed, double physicalRadius, ImpactMaterial material, int localRadius, int shapeVersion) {
        this(seed, physicalRadius, material, localRadius, shapeVersion, 0);
    }
    public AsteroidTerrain(long seed, double physicalRadius, ImpactMaterial material, int localRadius, int shapeVersion, int extraOreCount) {
        // The palette size is checked before either radius, so a bad count is reported first.
        if (extraOreCount < 0 || extraOreCount > 20) throw new IllegalArgumentException("Ore palette");
        this.extraOreCount = extraOreCount;
        if (!Double.isFinite(physicalRadius) || physicalRadius <= 0) throw new IllegalArgumentException("Asteroid radius");
        if (localRadius < 2 || localRadius > MAX_RADIUS) throw new IllegalArgumentException("Mining radius");
        this.seed = seed; this.radius = localRadius; this.material = material;
        this.netherite = new NetheriteDistribution(seed, radius, material);
        // Each facet becomes a half-space (normal, offset) scaled to the local radius.
        List<DebrisShape.Facet> f = AsteroidShape.create(seed, shapeVersion); planes = new double[f.size()][4];
        // The facet point a is in unit space, so only the plane offset is multiplied by radius;
        // the normals stay unscaled.
        for (int i = 0; i < planes.length; i++) { DebrisShape.Facet v = f.get(i); Vec3 n = v.normal(); planes[i] = new double[]{n.x, n.y, n.z, n.dot(v.a()) * radius}; }
    }
    public int radius() { return radius; }
    public static int column(int x, int z) {
        // Accepts x and z in -8..7 and packs them x-major: (-8,-8) gives 0 and (7,7) gives 255.
        int offset = SECTION_SPAN / 2;
        if (x < -offset || x >= offset || z < -offset || z >= offset) throw new IllegalArgumentException("Asteroid column");
        return (x + offset) * SECTION_SPAN + z + offset;
    }
    /**
     * Inverses of column for indices 0..255.
     */
    public static int columnX(int column) { return column / SECTION_SPAN - SECTION_SPAN / 2; }
    public static int columnZ(int column) { return column % SECTION_SPAN - SECTION_SPAN / 2; }
    public byte cell(int x, int y, int z) {
        // Tests the block's center rather than its corner.
        double px = x + .5, py = y + .5, pz = z + .5;
        // A single violated plane puts the block outside the hull, returned as 0.
        for (double[] p : planes) if (p[0] * px + p[1] * py + p[2] * pz > p[3]) return 0;
        // 10 marks antimatter, 11 netherite; other values come from the ore palette.
        if (AntimatterDistribution.asteroidCell(seed, x, y, z, radius)) return 10;
        if (netherite.cell(x, y, z)) return 11;
        // Blocks with equal floorDiv by 3 on all axes share one vein key and so one ore; generate
        // builds the same key from its table indices.
        long vein = seed ^ Math.floorDiv(x,3) * -7046029254386353131L ^ Math.floorDiv(y,3) * -4417276706812531889L ^ Math.floorDiv(z,3) * 1609587929392839161L;
        return AsteroidOrePalette.material(vein, material.sample(vein).ordinal() + 1, extraOreCount);
    }
    public List<Page> generate() {
        // Section range in 16-block units; radius 128 gives -8..7, a span of 16 and 4096 sections.
        int min = Math.floorDiv(-radius, 16), max = Math.floorDiv(radius - 1, 16), span = max - min + 1;
        byte[][] hot = new byte[span * span * span][];
        // Vein cells cover -radius..radius-1; radius 10 gives -4..3, a span of 8.
        int veinMin = Math.floorDiv(-radius, 3), veinMax = Math.floorDiv(radius - 1, 3), veinSpan = veinMax - veinMin + 1;
        byte[] veins = new byte[veinSpan * veinSpan * veinSpan];
        // Precomputing each vein's ore avoids resampling it for every one of its up to 27 blocks.
        for (int x = 0; x < veinSpan; x++) for (int y = 0; y < veinSpan; y++) for (int z = 0; z < veinSpan; z++) {
            long vein = seed ^ (x + veinMin) * -7046029254386353131L ^ (y + veinMin) * -4417276706812531889L ^ (z + veinMin) * 1609587929392839161L;
            veins[(x * veinSpan + y) * veinSpan + z] = AsteroidOrePalette.material(vein, material.sample(vein).ordinal() + 1, extraOreCount);
        }
        for (int x = -radius; x < radius; x++) for (int z = -radius; z < radius; z++) {
            // Intersect the column with every half-space to find the solid y range.
            double low = -radius + .5, high = radius - .5;
            for (double[] p : planes) {
                // Solving n·p <= offset for py leaves ny*py <= baseline.
                double baseline = p[3] - p[0] * (x + .5) - p[2] * (z + .5);
                // A horizontal plane either excludes the whole column when baseline is negative or
                // leaves it unbounded, and high below low empties the range; a positive ny caps py
                // from above, while a negative ny bounds it from below because dividing flips the
                // inequality.
                if (Math.abs(p[1]) < 1.0e-12) { if (baseline < 0) { high = low - 1; break; } }
                else if (p[1] > 0) high = Math.min(high, baseline / p[1]);
                else low = Math.max(low, baseline / p[1]);
            }
            int vx = Math.floorDiv(x,3) - veinMin, vz = Math.floorDiv(z,3) - veinMin;
            // py = y + .5 must lie in [low, high]; the starting bounds give y from -radius to
            // radius-1.
            for (int y = (int) Math.ceil(low - .5); y <= (int) Math.floor(high - .5); y++) {
                int sx = Math.floorDiv(x,16) - min, sy = Math.floorDiv(y,16) - min, sz = Math.floorDiv(z,16) - min;
                // Sections are stored x, z, y so the output loop visits them in that order.
                int index = (sx * span + sz) * span + sy;
                // Sections without any solid block stay null and are never emitted.
                if (hot[index] == null) hot[index] = new byte[16 * 16 * 16];
                // This keeps the precedence used by cell, so both paths give the same code.
                byte value = AntimatterDistribution.asteroidCell(seed, x, y, z, radius) ? (byte) 10 : netherite.cell(x, y, z) ? (byte) 11 : veins[(vx * veinSpan + Math.floorDiv(y,3) - veinMin) * veinSpan + vz];
                // The low four bits of each coordinate give the in-section offset, negative
                // coordinates included.
                hot[index][((y & 15) << 8) | ((z & 15) << 4) | (x & 15)] = value;
            }
        }
        ArrayList<Page> out = new ArrayList<>();
        for (int x = 0; x < span; x++) for (int z = 0; z < span; z++) for (int y = 0; y < span; y++) {
            byte[] cells = hot[(x * span + z) * span + y]; if (cells != null) out.add(new Page(x + min, y + min, z + min, cells));
        }
        // Returns an unmodifiable list.
        return List.copyOf(out);
    }
    /**
     * Physical length per local block, e.g. a physical radius of 64 with radius 16 gives 4.
     */
    public double scale(double physicalRadius) { return physicalRadius / radius; }
    /**
     * Larger of a size-based margin and a stretched arrival distance: radius 10 and arrival 40
     * give max(78, 58) = 78.
     */
    public static double departureRadius(int radius, double arrivalDistance) { return Math.max(radius * 3 + 48, arrivalDistance * 1.25 + 8.0); }
    /**
     * A near-zero delta has no direction, so straight up is used; otherwise delta is rescaled to
     * length distance.
     */
    public static Vec3 outward(Vec3 delta, double distance) { return delta.lengthSqr() < 1.0e-20 ? new Vec3(0, distance, 0) : delta.scale(distance / delta.length()); }
}
