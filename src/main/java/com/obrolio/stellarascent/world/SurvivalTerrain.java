/*
 * Describes survival terrain one vertical column at a time as a pure function of seed, cube face
 * and (u, v), so the same inputs always give the same materials. ground starts from
 * AlienTerrain.height and carves a flooded basin near (32, -32). Column works out the per-column
 * facts once (surface height, hash, nearest tree, nearby structure, wetness, aridity). at then
 * answers each height from those fields in a fixed priority order: structure, water, trees,
 * plants, surface soil, caves, ores. SurvivalPalette turns the resulting materials into block
 * states.
 */
package com.obrolio.stellarascent.world;

/** Deterministic geological sample for the survival terrain. */
public final class SurvivalTerrain {
    /** Terrain materials; SurvivalPalette maps each to a block state. */
    public enum Material {
        AIR, STONE, DEEPSLATE, GRASS, DIRT, SAND, GRAVEL, CLAY, WATER, LAVA, OBSIDIAN,
        COAL, IRON, COPPER, GOLD, REDSTONE, LAPIS, DIAMOND, EMERALD,
        DEEP_IRON, DEEP_GOLD, DEEP_REDSTONE, DEEP_LAPIS, DEEP_DIAMOND,
        OAK_LOG, OAK_LEAVES, BIRCH_LOG, BIRCH_LEAVES, SPRUCE_LOG, SPRUCE_LEAVES,
        JUNGLE_LOG, JUNGLE_LEAVES, ACACIA_LOG, ACACIA_LEAVES, DARK_OAK_LOG, DARK_OAK_LEAVES,
        FLOWER, TALL_GRASS, COBBLE, MOSSY_COBBLE, PLANKS, BOOKSHELF, CRAFTING_TABLE,
        HAY, MELON, PUMPKIN, MOSS, TUFF, GRANITE, DIORITE, ANDESITE
    }

    /**
     * Wet columns are filled with water up to and including this height.
     */
    public static final int WATER_Y = 60;

    public static int ground(long seed, int face, int u, int v) {
        int h = AlienTerrain.height(seed, face, u, v);
        // Chebyshev distance, which makes the basin square.
        int distance = Math.max(Math.abs(u - 32), Math.abs(v + 32));
        // Caps the height at 55 out to distance 7, then raises the cap one per block, so distance
        // 11 caps at 59. That is below WATER_Y and within 96 of the origin, so the basin is always
        // wet.
        if (distance < 12) h = Math.min(h, WATER_Y - 5 + Math.max(0, distance - 7));
        return h;
    }

    /** Samples one vertical column of the terrain. */
    public static Column column(long seed, int face, int u, int v) { return new Column(seed, face, u, v); }

    public static final class Column {
        public final int ground;
        private final long seed, hash;
        private final int face, u, v, treeU, treeV, treeGround, treeHeight, structureY, sx, sz;
        private final boolean tree, structure, wet, arid;

        private Column(long seed, int face, int u, int v) {
            this.seed = seed; this.face = face; this.u = u; this.v = v;
            ground = SurvivalTerrain.ground(seed, face, u, v);
            hash = AlienTerrain.hash(seed, face, u, v);
            arid = face == 4; // arid face: sand surface, no ground plants
            wet = ground < WATER_Y && Math.max(Math.abs(u), Math.abs(v)) < 96;
            // Trees sit at the centers of 16-by-16 cells; floorDiv keeps negative coordinates in
            // the right cell, e.g. u = -1 gives cell -1 and treeU = -8.
            treeU = Math.floorDiv(u, 16) * 16 + 8; treeV = Math.floorDiv(v, 16) * 16 + 8;
            long th = AlienTerrain.hash(seed + 51, face, treeU, treeV);
            treeGround = SurvivalTerrain.ground(seed, face, treeU, treeV);
            // Trees are 4, 5 or 6 tall. A cell gets no tree if th mod 4 is 0 (a quarter of cells),
            // if its ground is at or below water level, or if it lies 104 or more from the origin.
            treeHeight = 4 + Math.floorMod(th, 3);
            tree = treeGround > WATER_Y && Math.floorMod(th, 4) != 0
                    && Math.max(Math.abs(treeU), Math.abs(treeV)) < 104;
            // Each quadrant has one structure centered at (±64, ±64); sx and sz are offsets from
            // that center, giving a 9-by-9 footprint.
            int su = u < 0 ? -64 : 64, sv = v < 0 ? -64 : 64;
            sx = u - su; sz = v - sv; structure = Math.abs(sx) <= 4 && Math.abs(sz) <= 4;
            // Floor height for the whole structure comes from its center column, so the building
            // is flat even on uneven ground.
            structureY = SurvivalTerrain.ground(seed, face, su, sv) + 1;
        }

        public Material at(int y) {
            // Everything outside 16..88 is air, and 16 is a solid obsidian floor.
            if (y < 16 || y > 88) return Material.AIR;
            if (y == 16) return Material.OBSIDIAN;
            // The structure span overrides all other layers: two cobble foundation layers below
            // structureY, walls and interior up to +3, and a planks roof at +4.
            if (structure && y >= structureY - 2 && y <= structureY + 4) {
                if (y < structureY) return Material.COBBLE;
                if (y == structureY + 4) return Material.PLANKS;
                boolean shell = Math.abs(sx) == 4 || Math.abs(sz) == 4;
                if (shell) {
                    // A doorway three wide and two high in the sz = -4 wall.
                    if (sz == -4 && Math.abs(sx) <= 1 && y < structureY + 2) return Material.AIR;
                    // Window gaps one block above the floor on each wall's midline.
                    if (y == structureY + 2 && (sx == 0 || sz == 0)) return Material.AIR;
                    // The column hash makes roughly one wall column in three mossy.
                    return Math.floorMod(hash, 3) == 0 ? Material.MOSSY_COBBLE : Material.COBBLE;
                }
                if (y == structureY) {
                    if (sx == -3 && sz == 3) return Material.CRAFTING_TABLE;
                    if (sx == 3 && sz == 3) return Material.BOOKSHELF;
                    if (sx == 3 && sz == 2) return Material.HAY;
                    if (sx == 2 && sz == 3) return Material.MELON;
                    if (sx == 1 && sz == 3) return Material.PUMPKIN;
                }
                return Material.AIR;
            }
            if (y > ground) {
                if (wet && y <= WATER_Y) return Material.WATER;
                if (tree) {
                    int dx = Math.abs(u - treeU), dz = Math.abs(v - treeV), dy = y - treeGround;
                    // face picks the wood type, which requires face to be in 0..5; the trunk fills
                    // dy from 1 to treeHeight.
                    if (dx == 0 && dz == 0 && dy >= 1 && dy <= treeHeight) return LOGS[face];
                    // Leaves form three cornerless 5-by-5 layers around the trunk top; the trunk
                    // check above wins where they overlap, so leaves cover the trunk axis only at
                    // treeHeight + 1.
                    if (dx <= 2 && dz <= 2 && dy >= treeHeight - 1 && dy <= treeHeight + 1
                            && !(dx == 2 && dz == 2)) return LEAVES[face];
                }
                if (y == ground + 1 && !wet && !arid && !structure) {
                    // The flower check comes first, so a hash divisible by both 29 and 7 yields a
                    // flower.
                    if (Math.floorMod(hash, 29) == 0) return Material.FLOWER;
                    if (Math.floorMod(hash, 7) == 0) return Material.TALL_GRASS;
                }
                return Material.AIR;
            }
            // Wet surfaces are sand, with clay in about one column in five.
            if (y == ground) return wet ? Math.floorMod(hash, 5) == 0 ? Material.CLAY : Material.SAND
                    : arid ? Material.SAND : Material.GRASS;
            // These are the two layers just below the surface.
            if (y > ground - 3) return arid ? Material.SAND : Material.DIRT;
            // Caves start above y 18, which leaves the obsidian floor and the layers just above it
            // solid; cave space at y 19 and 20 is filled with lava.
            if (y > 18 && cave(y)) return y < 21 ? Material.LAVA : Material.AIR;
            boolean deep = y < 32;
            // Ore is chosen per 4-by-3-by-4 cell, so deposits come in blocks of that size; mixing
            // cellY into the seed makes each layer independent.
            int cellX = Math.floorDiv(u, 4), cellY = Math.floorDiv(y, 3), cellZ = Math.floorDiv(v, 4);
            long ore = AlienTerrain.hash(seed + cellY * 997L, face, cellX, cellZ);
            // Of 48 outcomes, 8 give an ore or variant, 1 gives granite, 1 gives diorite and 38
            // give plain stone or deepslate.
            int chance = Math.floorMod(ore, 48);
            if (chance < 8) {
                return switch (chance) {
                    // Below y 32 each slot changes material, e.g. slot 4 is coal near the surface
                    // but deepslate diamond when deep.
                    case 0 -> deep ? Material.DEEP_IRON : Material.IRON;
                    case 1 -> deep ? Material.DEEP_GOLD : Material.GOLD;
                    case 2 -> deep ? Material.DEEP_REDSTONE : Material.REDSTONE;
                    case 3 -> deep ? Material.DEEP_LAPIS : Material.LAPIS;
                    case 4 -> deep ? Material.DEEP_DIAMOND : Material.COAL;
                    case 5 -> deep ? Material.EMERALD : Material.COPPER;
                    case 6 -> deep ? Material.TUFF : Material.GRAVEL;
                    default -> deep ? Material.DEEPSLATE : Material.ANDESITE;
                };
            }
            if (chance == 8) return Material.GRANITE;
            if (chance == 9) return Material.DIORITE;
            return deep ? Material.DEEPSLATE : Material.STONE;
        }

        private boolean cave(int y) {
            // Caves use 24-by-24 cells, each holding a cavity centered in the cell at a hashed
            // height between 24 and 45.
            int cx = Math.floorDiv(u, 24), cz = Math.floorDiv(v, 24);
            long h = AlienTerrain.hash(seed + 79, face, cx, cz);
            int cy = 24 + Math.floorMod(h, 22);
            double dx = Math.floorMod(u, 24) - 12, dz = Math.floorMod(v, 24) - 12, dy = y - cy;
            // An ellipsoid with horizontal radii 9 and vertical radius 5, plus two cross-shaped
            // tunnels three wide and three high at the same center height, each running the full
            // width of the cell.
            return dx * dx / 81 + dz * dz / 81 + dy * dy / 25 < 1
                    || Math.abs(dy) < 2 && (Math.abs(dx) < 2 || Math.abs(dz) < 2);
        }
    }

    /**
     * Indexed by face, giving one wood type per cube face.
     */
    private static final Material[] LOGS = {
            Material.OAK_LOG, Material.BIRCH_LOG, Material.SPRUCE_LOG,
            Material.JUNGLE_LOG, Material.ACACIA_LOG, Material.DARK_OAK_LOG};
    private static final Material[] LEAVES = {
            Material.OAK_LEAVES, Material.BIRCH_LEAVES, Material.SPRUCE_LEAVES,
            Material.JUNGLE_LEAVES, Material.ACACIA_LEAVES, Material.DARK_OAK_LEAVES};
    private SurvivalTerrain() {}
}
