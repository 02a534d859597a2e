/*
 * Keeps, per universe seed, a two-way mapping between galaxy handles and grid cells, with
 * bit-interleaved legacy decoding for handles that have no entry. All public methods are
 * synchronized and work on a Table created the first time a seed is used. lookup rounds a position
 * to a cell and takes an existing mapping first, then a free legacy handle, and only then
 * allocates. save, wire, install and reset move mappings as four longs per handle.
 */
package com.obrolio.stellarascent.universe;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SplittableRandom;

import net.minecraft.world.phys.Vec3;

/** Galaxy-handle allocator mapping handles to galaxy grid cells, kept per universe seed.
 * New handles are allocated in pairs whose cells differ only in the lowest x bit. */
public final class GalaxyCoordinates {
    public record Cell(long x, long y, long z) { Cell partner() { return new Cell(x ^ 1, y, z); } }
    /**
     * cell is called before the handle 0 check, so handle 0 is still marked used. The generator is
     * seeded only by seed and cell, and each axis moves by at most 0.42 of the spacing, so the
     * same inputs always give the same center. For x = 2 the center lies between 3,950,000 and
     * 6,050,000.
     */
    public static Vec3 centerLY(long seed, int id) {
        Cell c = cell(seed, id);
        double spacing = 2_500_000;
        // Galaxy 0 always sits at the origin.
        if (id == 0) return Vec3.ZERO;
        long salt = seed ^ ProceduralUniverse.mix(c.x()) ^
                Long.rotateLeft(ProceduralUniverse.mix(c.y()), 21) ^
                Long.rotateLeft(ProceduralUniverse.mix(c.z()), 42);
        SplittableRandom r = new SplittableRandom(ProceduralUniverse.mix(salt));
        return new Vec3(
                (c.x() + r.nextDouble(-0.42, 0.42)) * spacing,
                (c.y() + r.nextDouble(-0.42, 0.42)) * spacing,
                (c.z() + r.nextDouble(-0.42, 0.42)) * spacing);
    }

    /**
     * put keeps cells and ids as inverse maps. used holds every handle that has been read through
     * cell, claimed as a legacy handle, mapped or reserved, and allocation skips all of these.
     */
    private static final class Table {
        final Int2ObjectOpenHashMap<Cell> cells = new Int2ObjectOpenHashMap<>();
        final Map<Cell, Integer> ids = new HashMap<>();
        final BitSet used = new BitSet();
        // Pairs are handed out downward from the top of the handle range.
        int next = 1048572;
        long revision;
    }
    private static final Map<Long, Table> TABLES = new HashMap<>();
    private static Table table(long seed){ return TABLES.computeIfAbsent(seed, k -> new Table()); }

    /** Decodes a legacy handle: de-interleaves three 10-bit axes and zigzag-decodes each. */
    public static Cell legacy(int id) {
        long[] xyz = new long[3];
        for (int ax = 0; ax < 3; ax++) {
            int usable = 0;
            // Bit b of an axis comes from id bit 3b + ax, so bits 0, 3, 6 and so on form x, and
            // only the low 30 bits are read.
            for (int b = 0; b < 10; b++) usable |= ((id >>> (b * 3 + ax)) & 1) << b;
            // Zigzag decoding maps 0, 1, 2, 3 to 0, -1, 1, -2, so each axis spans -512 to 511 and
            // legacy(1) is the cell (-1,0,0).
            xyz[ax] = (usable >>> 1) ^ -(usable & 1);
        }
        return new Cell(xyz[0], xyz[1], xyz[2]);
    }
    public static synchronized Cell cell(long seed, int id) {
        Table t = table(seed); t.used.set(id);
        return t.cells.getOrDefault(id, legacy(id));
    }
    public static synchronized long revision(long seed){ return table(seed).revision; }
    public static synchronized boolean mapped(long seed,int id){ return table(seed).cells.containsKey(id); }
    private static int legacyId(Cell c) {
        return ProceduralUniverse.nearestGalaxy(c.x * 2_500_000.0, c.y * 2_500_000.0, c.z * 2_500_000.0);
    }
    private static Cell at(double x, double y, double z) {
        double spacing = 2_500_000;
        double max = Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z)));
        // Rejects NaN or infinite input, and any axis whose cell index would reach 2^63, the most
        // a long from Math.round can hold. For example, x = 3,800,000 gives 1.52 and cell x 2.
        if (!Double.isFinite(x + y + z) || max / spacing >= 9_223_372_036_854_775_808.0)
            throw new IllegalArgumentException("Galactic coordinate exceeds numeric precision");
        // Rounds to the nearest grid cell.
        return new Cell(Math.round(x / spacing), Math.round(y / spacing), Math.round(z / spacing));
    }

    /** Non-allocating or allocating lookup from a world position. */
    public static synchronized int lookup(long seed, double x, double y, double z, boolean allocate) {
        return lookup(table(seed), at(x, y, z), allocate);
    }
    private static int lookup(Table t, Cell c, boolean allocate) {
        Integer seen = t.ids.get(c); if (seen != null) return seen;
        int old = legacyId(c);
        // A legacy handle counts only while no explicit entry has claimed that number for another
        // cell. With allocate set, it is marked used so pair allocation never takes it later.
        if (old >= 0 && !t.cells.containsKey(old)) {
            if (allocate) t.used.set(old);
            return old;
        }
        if (!allocate) return -1;
        // The cursor only moves down, in steps of 2, past any pair with either half used or
        // mapped. It stops above 1, so handles 0 and 1 are never allocated as a pair.
        while (t.next >= 2 && (t.used.get(t.next) || t.used.get(t.next + 1) ||
                t.cells.containsKey(t.next) || t.cells.containsKey(t.next + 1))) t.next -= 2;
        if (t.next < 2) return -1;
        int pair = t.next; t.next -= 2;
        // The even-x cell takes the even handle, so handle ^ 1 and partner() name the same pair.
        // For c.x = 7, cell (6,y,z) gets pair and c gets pair + 1, which is returned.
        Cell first = (c.x & 1) == 0 ? c : c.partner();
        Cell second = first.partner();
        put(t, pair, first); put(t, pair + 1, second);
        return t.ids.get(c);
    }
    private static void put(Table t, int id, Cell c) {
        // Accepts handles 0 to 1048574. A handle may not move to another cell, nor a cell to
        // another handle, but repeating an existing entry is allowed.
        if (id < 0 || id > 1048574)
            throw new IllegalArgumentException("Galaxy handle");
        Cell old = t.cells.get(id); Integer prior = t.ids.get(c);
        if ((old != null && !old.equals(c)) || (prior != null && prior != id))
            throw new IllegalArgumentException("Conflicting galaxy coordinate mapping");
        if (old == null) t.revision++;
        t.cells.put(id, c); t.ids.put(c, id); t.used.set(id);
    }
    public static synchronized void prepare(long seed, double x, double y, double z) {
        Table t = table(seed); Cell c = at(x, y, z);
        for (int dx = -3; dx <= 3; dx++)
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -3; dz <= 3; dz++)
                    lookup(t, new Cell(c.x + dx, c.y + dy, c.z + dz), true);
    }
    /** Deterministic content seed for a mapped handle; unmapped handles use the universe seed. */
    public static synchronized long contentSeed(long seed, int galaxy) {
        Table t = table(seed);
        Cell c = t.cells.get(galaxy);
        // For a mapped handle this uses the same salt as centerLY, so the content seed equals the
        // seed of the generator that placed that galaxy's center.
        return c == null ? seed : ProceduralUniverse.mix(seed ^ ProceduralUniverse.mix(c.x) ^
                Long.rotateLeft(ProceduralUniverse.mix(c.y), 21) ^
                Long.rotateLeft(ProceduralUniverse.mix(c.z), 42));
    }
    public static synchronized long[] reserved(long seed){ return table(seed).used.toLongArray(); }
    public static synchronized void reserve(long seed, long[] bits){ table(seed).used.or(BitSet.valueOf(bits)); }
    public static synchronized long[] save(long seed){ return encode(table(seed), table(seed).cells.keySet()); }
    private static long[] encode(Table t, Collection<Integer> ids) {
        // Sorting is ascending, and the filter keeps only mapped handles, which drops the unmapped
        // partners and legacy handles that wire adds. Handle 1048572 at cell (6,0,-2) encodes as
        // 1048572, 6, 0, -2.
        List<Integer> sorted = ids.stream().filter(t.cells::containsKey).sorted().toList();
        long[] out = new long[sorted.size() * 4]; int n = 0;
        for (int id : sorted) { Cell c = t.cells.get(id); out[n++] = id; out[n++] = c.x; out[n++] = c.y; out[n++] = c.z; }
        return out;
    }
    /** Replaces the whole mapping for a seed. */
    public static synchronized void reset(long seed, long[] data){ TABLES.put(seed, new Table()); install(seed,data); }
    /** Validates and merges saved mappings. */
    public static synchronized void install(long seed, long[] data) {
        if (data.length % 4 != 0) throw new IllegalArgumentException("Galaxy mapping length");
        Table t=table(seed);
        for (int i=0;i<data.length;i+=4) {
            if (data[i]!=(int)data[i]) throw new IllegalArgumentException("Galaxy handle overflow");
            put(t,(int)data[i],new Cell(data[i+1],data[i+2],data[i+3]));
        }
    }
    /** Encodes the already mapped handles around the galaxies of a system and its neighbours. */
    public static synchronized long[] wire(long seed, int system, int[] neighbours) {
        Table t = table(seed); Set<Integer> ids = new HashSet<>(); Set<Cell> centers = new HashSet<>();
        if (system >= 16) centers.add(cell(seed, ProceduralUniverse.galaxy(system)));
        for (int s : neighbours) if (s >= 16)
            centers.add(cell(seed, ProceduralUniverse.galaxy(s)));
        for (Cell c : centers) for (int dx=-3;dx<=3;dx++) for (int dy=-3;dy<=3;dy++) for (int dz=-3;dz<=3;dz++) {
            int id=lookup(t,new Cell(c.x+dx,c.y+dy,c.z+dz),false);
            // The partner handle is added too, so pairs travel whole; encode drops any of these
            // that have no entry.
            if(id>=0){ ids.add(id); ids.add(id^1); }
        }
        return encode(t,ids);
    }
    private GalaxyCoordinates() {}
}
