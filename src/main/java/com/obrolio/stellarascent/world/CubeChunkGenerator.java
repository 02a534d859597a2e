/*
 * Builds cube-shaped planets by choosing each block from its altitude against PhysicalCube's
 * surface: grass, then dirt, then stone or deepslate by distance toward the centre. Chunk-level
 * helpers fill the rock volume with whole-section shortcuts, hollow out hashed ellipsoidal
 * caverns, seed ore pockets, set a core sphere for each active planet, and decorate the six faces
 * with trees, shrubs and houses. Feature positions, sizes and kinds come from mix, a pure hash of
 * cell coordinates and a per-feature salt, so every chunk recomputes the same features and writes
 * only its own share. Face decoration works in a per-face Basis: candidateRange turns the chunk's
 * X/Z extent into grid cells, surfacePoint lifts a (u, v) point onto the surface, and offset
 * builds shapes along the basis axes. Height and column queries answer from uncarved terrain, and
 * the vanilla surface, carver, feature, mob and structure stages do nothing.
 */
package com.obrolio.stellarascent.world;

import com.obrolio.stellarascent.physics.PlanetMotion;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Chunk generator for cube-shaped planets. Block states are derived from each position's altitude
 * relative to the physical cube surface, and decorations are placed on every cube face.
 */
public final class CubeChunkGenerator extends ChunkGenerator {
    /**
     * Serializes the generator with only its biome source under the key "biome_source"; the
     * generator holds no other instance state to save.
     */
    public static final MapCodec<CubeChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("biome_source").forGetter(ChunkGenerator::getBiomeSource))
            .apply(instance, instance.stable(CubeChunkGenerator::new)));

    /**
     * Shared bound in blocks: caverns and ore pockets scan Y cell rows from -LIMIT to LIMIT,
     * candidateRange uses ±LIMIT for a vertical tangent, and getBaseHeight gives up beyond it from
     * the nearest planet's centre on X or Z.
     */
    private static final int LIMIT = 448;
    /**
     * Edge of the cubic cavern cells; with LIMIT 448 the Y rows run from cell -16 to 16, 33 rows.
     */
    private static final int CAVE_CELL = 28;
    /**
     * Depth under the surface that generatedStateAt returns as air, so generateRockVolume writes
     * only material deeper than this.
     */
    private static final int STREAMED_SHELL_DEPTH = 128;
    /**
     * Spacing of the per-face candidate grids; each candidate is jittered inside its cell and
     * filtered by its hash before anything is placed.
     */
    private static final int TREE_GRID = 36;
    private static final int SHRUB_GRID = 48;
    /**
     * With max 0 in decorateHouses only cell 0 is tried on each tangent axis, so a face holds at
     * most one house, near its centre.
     */
    private static final int HOUSE_GRID = 320;

    public CubeChunkGenerator(BiomeSource biomeSource) {
        super(biomeSource);
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    /**
     * Surface rules are not applied; block choice lives in this class's own helpers, and this
     * stage leaves the chunk as it is.
     */
    @Override
    public void buildSurface(WorldGenRegion level, StructureManager structures, RandomState random, ChunkAccess chunk) {
    }

    /**
     * No vanilla carvers run; caverns come from carveCaverns instead.
     */
    @Override
    public void applyCarvers(WorldGenRegion level, long seed, RandomState random, BiomeManager biomes,
            StructureManager structures, ChunkAccess chunk, GenerationStep.Carving step) {
    }

    @Override
    public void spawnOriginalMobs(WorldGenRegion level) {
    }

    /**
     * Vanilla biome features are not placed; trees, shrubs and houses come from the face
     * decorators instead.
     */
    @Override
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structures) {
    }

    /**
     * No structure starts or references are created, so structure-driven generation finds nothing
     * for this generator.
     */
    @Override
    public void createStructures(RegistryAccess registries, ChunkGeneratorStructureState structureState,
            StructureManager structures, ChunkAccess chunk, StructureTemplateManager templates) {
    }

    @Override
    public void createReferences(WorldGenLevel level, StructureManager structures, ChunkAccess chunk) {}

    @Override
    public void addDebugScreenInfo(List<String> output, RandomState random, BlockPos pos) {
        // Reports the cube face PhysicalCube assigns to the block position, using its world
        // coordinates unchanged.
        output.add("Physical cube face: " + PhysicalCube.face(pos.getX(), pos.getY(), pos.getZ()));
    }

    @Override
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
            StructureManager structures, ChunkAccess chunk) {
        // Completes at once with the chunk as passed in; this method itself writes no blocks.
        return CompletableFuture.completedFuture(chunk);
    }

    /** Exact decision when a 16^3 section is fully inside/outside, else per-block safety fallback. */
    private static void generateRockVolume(ChunkAccess chunk, Heightmap oceanFloor, Heightmap surface) {
        int minX = chunk.getPos().getMinBlockX();
        int minZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        LevelChunkSection[] sections = chunk.getSections();
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            // The shift applies after the addition and gives the section's lowest block Y; with
            // getMinSection() -40, section 0 starts at -640 and section 1 at -624.
            int minY = chunk.getMinSection() + sectionIndex << 4;
            // Mantle state shared by the section's eight corners, or null when they differ; only a
            // non-null value allows the whole-section shortcut.
            BlockState rock = uniformBase(minX, minY, minZ);
            // A section whose eight corners and centre all lie at least 131 below the surface is
            // swapped for a single-value palette of that rock, keeping the old section's biome
            // container.
            if (sectionFullyInside(minX, minY, minZ) && rock != null) {
                LevelChunkSection old = sections[sectionIndex];
                @SuppressWarnings("unchecked")
                PalettedContainer<BlockState> uniform = new PalettedContainer<>(Block.BLOCK_STATE_REGISTRY, rock,
                        PalettedContainer.Strategy.SECTION_STATES);
                sections[sectionIndex] = new LevelChunkSection(uniform, old.getBiomes());
                continue;
            }
            // Sections whose corners and centre all lie past a rounded-cube distance of 259 get no
            // writes and keep whatever they already held.
            if (sectionFullyOutside(minX, minY, minZ)) continue;
            // Per-block path for mixed sections: air results are skipped rather than written, so
            // no block is cleared here, and both heightmaps receive each placed state at
            // chunk-local x and z.
            for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) for (int y = 0; y < 16; y++) {
                BlockState state = generatedStateAt(chunk, minX + x, minY + y, minZ + z);
                if (state.isAir()) continue;
                chunk.setBlockState(pos.set(minX + x, minY + y, minZ + z), state, false);
                oceanFloor.update(x, minY + y, z, state);
                surface.update(x, minY + y, z, state);
            }
        }
    }

    /**
     * True only if all eight corners and the centre, at offset 7.5, have altitude at or below
     * -131; points between these samples are not checked.
     */
    private static boolean sectionFullyInside(int minX, int minY, int minZ) {
        double face = 131.0;
        for (int x : new int[] {0, 15}) for (int y : new int[] {0, 15}) for (int z : new int[] {0, 15}) {
            if (PhysicalCube.altitude(minX + x, minY + y, minZ + z) > -face) return false;
        }
        return PhysicalCube.altitude(minX + 7.5, minY + 7.5, minZ + 7.5) <= -face;
    }

    /**
     * Counterpart of sectionFullyInside using roundedCubeDistance: true only when all eight
     * corners and the centre exceed 259.
     */
    private static boolean sectionFullyOutside(int minX, int minY, int minZ) {
        double face = 259.0;
        for (int x : new int[] {0, 15}) for (int y : new int[] {0, 15}) for (int z : new int[] {0, 15}) {
            if (PhysicalCube.roundedCubeDistance(minX + x, minY + y, minZ + z) <= face) return false;
        }
        return PhysicalCube.roundedCubeDistance(minX + 7.5, minY + 7.5, minZ + 7.5) > face;
    }

    /** Terrain state before any carving, used for height and column queries. */
    private static BlockState uncarvedStateAt(int x, int y, int z) {
        double altitude = PhysicalCube.altitude(x, y, z);
        if (altitude > 0.0) return Blocks.AIR.defaultBlockState();
        PhysicalCube.face(x, y, z);
        // Example: altitude -3 gives depth 3, past the 1.25 grass layer but under 5, so dirt;
        // altitude -40 goes on to the mantle rock.
        double depth = -altitude;
        if (depth < 1.25) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (depth < 5.0) return Blocks.DIRT.defaultBlockState();
        return baseMantleState(x, y, z);
    }

    /**
     * Solid state for a position; everything shallower than {@link #STREAMED_SHELL_DEPTH} below
     * the surface stays air.
     */
    private static BlockState generatedStateAt(ChunkAccess chunk, int x, int y, int z) {
        // A positive altitude is above the surface and always yields air; below it, depth is the
        // altitude's magnitude.
        double altitude = PhysicalCube.altitude(x, y, z);
        if (altitude > 0.0) return Blocks.AIR.defaultBlockState();
        double depth = -altitude;
        // Example: altitude -200 gives depth 200, past the 128-block shell and the 5-block dirt
        // band, so baseMantleState decides the block.
        if (depth < STREAMED_SHELL_DEPTH) return Blocks.AIR.defaultBlockState();
        if (depth < 1.25) {
            Holder<Biome> biome = biomeAt(chunk, x, y, z);
            if (biome.value().getBaseTemperature() < 0.18f) return Blocks.SNOW_BLOCK.defaultBlockState();
            if (biome.is(BiomeTags.IS_BADLANDS)) return Blocks.TERRACOTTA.defaultBlockState();
            if (!biome.value().hasPrecipitation() && biome.value().getBaseTemperature() > 1.4f) return Blocks.SANDSTONE.defaultBlockState();
            return Blocks.GRASS_BLOCK.defaultBlockState();
        }
        if (depth < 5.0) return Blocks.DIRT.defaultBlockState();
        return baseMantleState(x, y, z);
    }

    /**
     * Deepslate when cubeDistance is under the fixed transition value, stone otherwise; the result
     * depends only on position and is a shared default state, so uniformBase can compare results
     * by identity.
     */
    static BlockState baseMantleState(double x, double y, double z) {
        double deepslateTransition = 103.20472440944881;
        return PhysicalCube.cubeDistance(x, y, z) < deepslateTransition
                ? Blocks.DEEPSLATE.defaultBlockState()
                : Blocks.STONE.defaultBlockState();
    }

    /**
     * Samples the section origin and its eight corners and returns the common mantle state, or
     * null on any mismatch; a transition surface passing between corners without touching them
     * goes unnoticed.
     */
    private static BlockState uniformBase(int minX, int minY, int minZ) {
        BlockState first = baseMantleState(minX, minY, minZ);
        for (int x : new int[] {0, 15}) for (int y : new int[] {0, 15}) for (int z : new int[] {0, 15}) {
            if (baseMantleState(minX + x, minY + y, minZ + z) != first) return null;
        }
        return first;
    }

    /**
     * Converts block coordinates to quarter-block noise coordinates, block >> 2, so x = 7 maps to
     * 1 and x = -1 to -1, before asking the chunk for the biome.
     */
    private static Holder<Biome> biomeAt(ChunkAccess chunk, int x, int y, int z) {
        return chunk.getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z));
    }

    /** Carves ellipsoidal caverns placed on a hashed 3D cell grid. */
    private static void carveCaverns(ChunkAccess chunk) {
        int minX = chunk.getPos().getMinBlockX(), maxX = minX + 15;
        int minZ = chunk.getPos().getMinBlockZ(), maxZ = minZ + 15;
        // The X and Z cell spans are widened by 10 blocks on each side, so cells centred just
        // outside the chunk whose caverns may reach in are still visited; Y always covers every
        // row from -LIMIT to LIMIT.
        int minCellX = Math.floorDiv(minX - 10, CAVE_CELL), maxCellX = Math.floorDiv(maxX + 10, CAVE_CELL);
        int minCellZ = Math.floorDiv(minZ - 10, CAVE_CELL), maxCellZ = Math.floorDiv(maxZ + 10, CAVE_CELL);
        int minCellY = Math.floorDiv(-LIMIT, CAVE_CELL), maxCellY = Math.floorDiv(LIMIT, CAVE_CELL);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int cellX = minCellX; cellX <= maxCellX; cellX++) for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
            for (int cellY = minCellY; cellY <= maxCellY; cellY++) {
                // Hash of the cell and the cavern salt; floorMod keeps the test valid for negative
                // hashes, and about one cell in three holds a cavern.
                long hash = mix(cellX, cellY, cellZ, 0xCA7E);
                if (Math.floorMod(hash, 3) != 0) continue;
                // The centre sits mid-cell, offset 14, moved by up to ±8 on X and Z and ±7 on Y,
                // each jitter reading a different bit range of the same hash.
                int cx = cellX * CAVE_CELL + CAVE_CELL / 2 + jitter(hash, 8, 0);
                int cy = cellY * CAVE_CELL + CAVE_CELL / 2 + jitter(hash, CAVE_CELL / 4, 11);
                int cz = cellZ * CAVE_CELL + CAVE_CELL / 2 + jitter(hash, 8, 22);
                // Semi-axes of 4 to 9 on X and Z and 3 to 7 on Y, each from its own hash bits.
                int radiusX = 4 + Math.floorMod(hash >>> 8, 6);
                int radiusY = 3 + Math.floorMod(hash >>> 17, 5);
                int radiusZ = 4 + Math.floorMod(hash >>> 25, 6);
                // The ellipsoid's box is cut to this chunk's columns and to build height, so only
                // this chunk's share is visited.
                int x0 = Math.max(minX, cx - radiusX), x1 = Math.min(maxX, cx + radiusX);
                int z0 = Math.max(minZ, cz - radiusZ), z1 = Math.min(maxZ, cz + radiusZ);
                int y0 = Math.max(chunk.getMinBuildHeight(), cy - radiusY);
                int y1 = Math.min(chunk.getMaxBuildHeight() - 1, cy + radiusY);
                for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) for (int y = y0; y <= y1; y++) {
                    // Normalised ellipsoid test: a point is inside when the summed squared offsets
                    // over squared semi-axes reach at most 1; an X offset of 3 with radiusX 6 adds
                    // 0.25.
                    double radial = (double) (x - cx) * (x - cx) / (radiusX * radiusX)
                            + (double) (y - cy) * (y - cy) / (radiusY * radiusY)
                            + (double) (z - cz) * (z - cz) / (radiusZ * radiusZ);
                    // Blocks also stay solid when less than 9 under the surface, or closer than 19
                    // blocks to the world origin, a squared distance under 361.
                    if (radial > 1 || PhysicalCube.altitude(x, y, z) > -9.0
                            || (double) x * x + (double) y * y + (double) z * z < 361.0) continue;
                    BlockState current = chunk.getBlockState(pos.set(x, y, z));
                    if (!current.isAir()) chunk.setBlockState(pos, Blocks.AIR.defaultBlockState(), false);
                }
            }
        }
    }

    /** Small ore pockets whose ore type depends on the distance toward the cube centre. */
    private static void addOrePockets(ChunkAccess chunk) {
        int minX = chunk.getPos().getMinBlockX(), maxX = minX + 15;
        int minZ = chunk.getPos().getMinBlockZ(), maxZ = minZ + 15;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // 12-block cells with a 3-block margin on X and Z; a pocket centre moves at most 3 from
        // mid-cell and the pocket reaches 2 beyond it.
        int cell = 12;
        for (int cellX = Math.floorDiv(minX - 3, cell); cellX <= Math.floorDiv(maxX + 3, cell); cellX++) {
            for (int cellZ = Math.floorDiv(minZ - 3, cell); cellZ <= Math.floorDiv(maxZ + 3, cell); cellZ++) {
                for (int cellY = Math.floorDiv(-LIMIT, cell); cellY <= Math.floorDiv(LIMIT, cell); cellY++) {
                    long hash = mix(cellX, cellY, cellZ, 2789);
                    // About one cell in 41 holds a pocket.
                    if (Math.floorMod(hash, 41) != 0) continue;
                    int cx = cellX * cell + cell / 2 + jitter(hash, 3, 7);
                    int cy = cellY * cell + cell / 2 + jitter(hash, 3, 19);
                    int cz = cellZ * cell + cell / 2 + jitter(hash, 3, 31);
                    // The tier comes from cubeDistance at the pocket centre, so one pocket has a
                    // single tier, while each block's own stone or deepslate picks the variant.
                    double depth = PhysicalCube.cubeDistance(cx, cy, cz);
                    for (int x = Math.max(minX, cx - 2); x <= Math.min(maxX, cx + 2); x++)
                    for (int z = Math.max(minZ, cz - 2); z <= Math.min(maxZ, cz + 2); z++)
                    for (int y = cy - 2; y <= cy + 2; y++) {
                        // Integer sphere of squared radius 5: offset (2, 1, 0) is inside, while
                        // (2, 1, 1) and (2, 2, 0) are not.
                        if ((x - cx) * (x - cx) + (y - cy) * (y - cy) + (z - cz) * (z - cz) > 5) continue;
                        BlockState current = chunk.getBlockState(pos.set(x, y, z));
                        // Only stone or deepslate is replaced, so air, dirt, grass and earlier ore
                        // stay as they are.
                        if (!current.is(Blocks.STONE) && !current.is(Blocks.DEEPSLATE)) continue;
                        boolean deep = current.is(Blocks.DEEPSLATE);
                        BlockState ore;
                        // Distance under 65.28 gives diamond, under 126.72 iron, otherwise coal; a
                        // distance of 100 gives iron.
                        if (depth < 65.28) ore = (deep ? Blocks.DEEPSLATE_DIAMOND_ORE : Blocks.DIAMOND_ORE).defaultBlockState();
                        else if (depth < 126.72) ore = (deep ? Blocks.DEEPSLATE_IRON_ORE : Blocks.IRON_ORE).defaultBlockState();
                        else ore = (deep ? Blocks.DEEPSLATE_COAL_ORE : Blocks.COAL_ORE).defaultBlockState();
                        chunk.setBlockState(pos, ore, false);
                    }
                }
            }
        }
    }

    /**
     * Places a core for every id PlanetMotion reports as active, each cut to this chunk's X and Z.
     */
    private static void placeCore(ChunkAccess chunk) {
        int minX = chunk.getPos().getMinBlockX(), maxX = minX + 15;
        int minZ = chunk.getPos().getMinBlockZ(), maxZ = minZ + 15;
        for (int id : PlanetMotion.activeIds()) placeCore(chunk, PhysicalCube.planet(id), minX, maxX, minZ, maxZ);
    }

    private static void placeCore(ChunkAccess chunk, PhysicalCube.Planet planet, int minX, int maxX, int minZ, int maxZ) {
        // Skip chunks that the 12-block core sphere cannot reach.
        if (minX > planet.x() + 12 || maxX < planet.x() - 12 || minZ > planet.z() + 12 || maxZ < planet.z() - 12) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Squared-radius limit, a 12-block sphere around the planet centre.
        double limit = 144.0;
        // Loops are cut to the chunk on X and Z only; Y always covers the 25 rows around the
        // centre.
        for (int x = Math.max(minX, planet.x() - 12); x <= Math.min(maxX, planet.x() + 12); x++)
        for (int z = Math.max(minZ, planet.z() - 12); z <= Math.min(maxZ, planet.z() + 12); z++)
        for (int y = planet.y() - 12; y <= planet.y() + 12; y++) {
            int dx = x - planet.x(), dy = y - planet.y(), dz = z - planet.z();
            double radius = (double) dx * dx + (double) dy * dy + (double) dz * dz;
            if (radius > limit) continue;
            // CoreGeology receives a per-planet seed, the id, the offset from centre and the
            // squared radius with its limit; the seed is derived from the id alone, so it is the
            // same in every chunk crossing that core.
            BlockState state = CoreGeology.state(
                    ProceduralUniverse.mix(planet.id() * 0x51ED2705L),
                    planet.id(), dx, dy, dz, radius, limit);
            // Written unconditionally, overwriting any terrain inside the sphere.
            chunk.setBlockState(pos.set(x, y, z), state, false);
        }
    }

    /**
     * For each of the six faces runs trees, then shrubs, then houses; leaves and shrubs fill only
     * air while house blocks overwrite, so a house wins where they overlap.
     */
    private static void decorateAllFaces(ChunkAccess chunk) {
        for (PhysicalCube.Face face : PhysicalCube.Face.values()) {
            decorateTrees(chunk, face);
            decorateShrubs(chunk, face);
            decorateHouses(chunk, face);
        }
    }

    private static void decorateTrees(ChunkAccess chunk, PhysicalCube.Face face) {
        int max = 4;
        Basis basis = Basis.of(face);
        // Grid cells along u and v that could put a tree near this chunk, clamped to -4..4, so one
        // face holds at most a 9 by 9 candidate grid.
        CellRange uRange = candidateRange(chunk, basis.u, TREE_GRID, 11, max);
        CellRange vRange = candidateRange(chunk, basis.v, TREE_GRID, 11, max);
        for (int cu = uRange.min; cu <= uRange.max; cu++) for (int cv = vRange.min; cv <= vRange.max; cv++) {
            long hash = mix(cu, cv, face.ordinal(), 0x7AEE);
            // A quarter of the cells are skipped; the other three quarters try a tree.
            if (Math.floorMod(hash, 4) == 0) continue;
            // The position on the face is the cell corner moved by up to ±11 along each tangent.
            int u = cu * TREE_GRID + jitter(hash, 11, 5);
            int v = cv * TREE_GRID + jitter(hash, 11, 29);
            BlockPos ground = surfacePoint(face, basis, u, v);
            // Only the ground point's X and Z with a 4-block margin are tested; blocks that still
            // fall outside the chunk are dropped by setClipped.
            if (!intersectsChunk(chunk, ground, 4)) continue;
            Holder<Biome> biome = biomeAt(chunk, ground.getX(), ground.getY(), ground.getZ());
            // Hot biomes without precipitation and badlands get no trees.
            if (!biome.value().hasPrecipitation() && biome.value().getBaseTemperature() > 1.4f) continue;
            if (biome.is(BiomeTags.IS_BADLANDS)) continue;
            // Reversing a direction keeps its axis, so logs take the axis of face.gravity(); the
            // trunk itself is stacked along basis.n.
            Direction.Axis gravityAxis = face.gravity().getOpposite().getAxis();
            BlockState log = treeLog(biome, hash).setValue(RotatedPillarBlock.AXIS, gravityAxis);
            BlockState leaves = treeLeaves(biome, hash);
            // Trunk length 5 to 7, from hash bits 40 and up.
            int trunk = 5 + Math.floorMod(hash >>> 40, 3);
            for (int y = 1; y <= trunk; y++) setClipped(chunk, offset(ground, basis.n, y), log);
            // Canopy layers run from trunk-2 to trunk+2 along the normal, a diamond |du|+|dv| ≤ 4
            // in the middle three layers and ≤ 3 in the outer two; with trunk 5, layer 4 includes
            // the (2, 2) corner and layer 3 does not.
            for (int y = trunk - 2; y <= trunk + 2; y++) for (int du = -2; du <= 2; du++) for (int dv = -2; dv <= 2; dv++) {
                if (Math.abs(du) + Math.abs(dv) + (y == trunk - 2 || y == trunk + 2 ? 1 : 0) > 4) continue;
                BlockPos leaf = offset(offset(offset(ground, basis.n, y), basis.u, du), basis.v, dv);
                // Leaves go only into air, so they never replace the trunk or existing terrain.
                if (chunk.getBlockState(leaf).isAir()) setClipped(chunk, leaf, leaves);
            }
        }
    }

    /**
     * Taiga, jungle and savanna tags pick their species in that order; otherwise bits 12 and 13 of
     * the hash choose birch one time in four and oak otherwise, and treeLeaves reads the same
     * bits, so a tree's logs and leaves match.
     */
    private static BlockState treeLog(Holder<Biome> biome, long hash) {
        if (biome.is(BiomeTags.IS_TAIGA)) return Blocks.SPRUCE_LOG.defaultBlockState();
        if (biome.is(BiomeTags.IS_JUNGLE)) return Blocks.JUNGLE_LOG.defaultBlockState();
        if (biome.is(BiomeTags.IS_SAVANNA)) return Blocks.ACACIA_LOG.defaultBlockState();
        return (hash >>> 12 & 3) == 0 ? Blocks.BIRCH_LOG.defaultBlockState() : Blocks.OAK_LOG.defaultBlockState();
    }

    private static BlockState treeLeaves(Holder<Biome> biome, long hash) {
        if (biome.is(BiomeTags.IS_TAIGA)) return Blocks.SPRUCE_LEAVES.defaultBlockState();
        if (biome.is(BiomeTags.IS_JUNGLE)) return Blocks.JUNGLE_LEAVES.defaultBlockState();
        if (biome.is(BiomeTags.IS_SAVANNA)) return Blocks.ACACIA_LEAVES.defaultBlockState();
        return (hash >>> 12 & 3) == 0 ? Blocks.BIRCH_LEAVES.defaultBlockState() : Blocks.OAK_LEAVES.defaultBlockState();
    }

    private static void decorateShrubs(ChunkAccess chunk, PhysicalCube.Face face) {
        int max = 3;
        Basis basis = Basis.of(face);
        // Shrubs use a 48-block grid, ±15 jitter and cells -3..3 on each tangent.
        CellRange uRange = candidateRange(chunk, basis.u, SHRUB_GRID, 15, max);
        CellRange vRange = candidateRange(chunk, basis.v, SHRUB_GRID, 15, max);
        for (int cu = uRange.min; cu <= uRange.max; cu++) for (int cv = vRange.min; cv <= vRange.max; cv++) {
            long hash = mix(cu, cv, face.ordinal(), 0x5A12B);
            // Only cells with an odd hash get a shrub, about half of them.
            if ((hash & 1) == 0) continue;
            int u = cu * SHRUB_GRID + jitter(hash, 15, 8);
            int v = cv * SHRUB_GRID + jitter(hash, 15, 32);
            BlockPos ground = surfacePoint(face, basis, u, v);
            if (!intersectsChunk(chunk, ground, 2)) continue;
            // No biome filter here; any biome gets a shrub, with leaves chosen by treeLeaves.
            Holder<Biome> biome = biomeAt(chunk, ground.getX(), ground.getY(), ground.getZ());
            BlockState leaves = treeLeaves(biome, hash);
            for (int y = 1; y <= 2; y++) for (int du = -1; du <= 1; du++) for (int dv = -1; dv <= 1; dv++) {
                // Layer 1 keeps |du|+|dv| ≤ 2, the full 3 by 3, and layer 2 keeps ≤ 1, a
                // five-block plus: 14 blocks before the air check.
                if (Math.abs(du) + Math.abs(dv) + y > 3) continue;
                BlockPos shrub = offset(offset(offset(ground, basis.n, y), basis.u, du), basis.v, dv);
                if (chunk.getBlockState(shrub).isAir()) setClipped(chunk, shrub, leaves);
            }
        }
    }

    private static void decorateHouses(ChunkAccess chunk, PhysicalCube.Face face) {
        // max 0 clamps both ranges to cell 0, or to an empty range when the chunk lies far enough
        // from the face centre on either side, since min then exceeds end.
        int max = 0;
        Basis basis = Basis.of(face);
        CellRange uRange = candidateRange(chunk, basis.u, HOUSE_GRID, 34, max);
        CellRange vRange = candidateRange(chunk, basis.v, HOUSE_GRID, 34, max);
        for (int cu = uRange.min; cu <= uRange.max; cu++) for (int cv = vRange.min; cv <= vRange.max; cv++) {
            long hash = mix(cu, cv, face.ordinal(), 0xA045E);
            // One face in six, picked by hash, gets a house.
            if (Math.floorMod(hash, 6) != 0) continue;
            int u = cu * HOUSE_GRID + jitter(hash, 34, 9);
            int v = cv * HOUSE_GRID + jitter(hash, 34, 37);
            BlockPos ground = surfacePoint(face, basis, u, v);
            // X and Z test with 6 blocks of margin; anything outside the chunk is later dropped by
            // setClipped.
            if (!intersectsChunk(chunk, ground, 6)) continue;
            BlockState plank = Blocks.SPRUCE_PLANKS.defaultBlockState();
            BlockState column = Blocks.SPRUCE_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, face.gravity().getOpposite().getAxis());
            // A 7 by 7 cobblestone floor one block above the ground point; walls rise only on its
            // outer ring.
            for (int du = -3; du <= 3; du++) for (int dv = -3; dv <= 3; dv++) {
                BlockPos floor = offset(offset(offset(ground, basis.n, 1), basis.u, du), basis.v, dv);
                setClipped(chunk, floor, Blocks.COBBLESTONE.defaultBlockState());
                for (int y = 2; y <= 5; y++) {
                    boolean edge = Math.abs(du) == 3 || Math.abs(dv) == 3;
                    if (!edge) continue;
                    // The door is two blocks at du 0 on the dv -3 side, at wall heights 2 and 3,
                    // left unwritten so whatever was there remains.
                    boolean door = dv == -3 && du == 0 && (y == 2 || y == 3);
                    boolean window = y == 3 && (Math.abs(du) == 3 && dv == 0 || Math.abs(dv) == 3 && du == 0);
                    // Corners with |du| and |dv| both 3 get logs along the gravity axis, mid-side
                    // blocks at height 3 get glass, and the rest get planks.
                    BlockState state = Math.abs(du) == 3 && Math.abs(dv) == 3 ? column
                            : window ? Blocks.GLASS.defaultBlockState() : plank;
                    // Wall level y lies y-1 above the floor, y above the ground point.
                    if (!door) setClipped(chunk, offset(floor, basis.n, y - 1), state);
                }
            }
            for (int du = -4; du <= 4; du++) for (int dv = -4; dv <= 4; dv++) {
                // A single-layer 9 by 9 roof with a ridge along v: height 9 at du 0, 8 at |du| 1,
                // 7 at |du| 2 and 6 from |du| 3 outward.
                int y = 6 + Math.max(0, 3 - Math.abs(du));
                BlockPos roof = offset(offset(offset(ground, basis.n, y), basis.u, du), basis.v, dv);
                setClipped(chunk, roof, Blocks.DARK_OAK_PLANKS.defaultBlockState());
            }
        }
    }

    /**
     * Builds the point at (u, v) in the face plane through the world origin, then moves it along
     * the normal by the floored surface radius; TOP with u 10 and v -4 gives tangent (10, 0, -4),
     * and a radius of 200.7 puts ground at (10, 200, -4).
     */
    private static BlockPos surfacePoint(PhysicalCube.Face face, Basis basis, int u, int v) {
        BlockPos tangent = new BlockPos(
                basis.u.getStepX() * u + basis.v.getStepX() * v,
                basis.u.getStepY() * u + basis.v.getStepY() * v,
                basis.u.getStepZ() * u + basis.v.getStepZ() * v);
        int radius = (int) Math.floor(PhysicalCube.surfaceRadius(face, tangent.getX(), tangent.getY(), tangent.getZ()));
        return offset(tangent, basis.n, radius);
    }

    /**
     * Box test on X and Z only: true when the square of half-width radius around center overlaps
     * the chunk's 16 by 16 columns; Y is ignored.
     */
    private static boolean intersectsChunk(ChunkAccess chunk, BlockPos center, int radius) {
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        return center.getX() + radius >= minX && center.getX() - radius <= minX + 15
                && center.getZ() + radius >= minZ && center.getZ() - radius <= minZ + 15;
    }

    /**
     * Expresses the chunk's extent as the coordinate measured along tangent: for a negative X or Z
     * step that coordinate is the negated block value, so the bounds swap and flip; a vertical
     * tangent is not limited by the chunk and uses ±LIMIT.
     */
    private static CellRange candidateRange(ChunkAccess chunk, Direction tangent, int grid, int jitter, int max) {
        int minX = chunk.getPos().getMinBlockX(), maxX = minX + 15;
        int minZ = chunk.getPos().getMinBlockZ(), maxZ = minZ + 15;
        int lo;
        int hi;
        switch (tangent.getAxis()) {
            case X -> {
                lo = tangent.getStepX() > 0 ? minX : -maxX;
                hi = tangent.getStepX() > 0 ? maxX : -minX;
            }
            case Z -> {
                lo = tangent.getStepZ() > 0 ? minZ : -maxZ;
                hi = tangent.getStepZ() > 0 ? maxZ : -minZ;
            }
            default -> {
                lo = -LIMIT;
                hi = LIMIT;
            }
        }
        // Jitter widens the range and one extra cell is added on each side before clamping to
        // ±max; trees with an EAST tangent in a chunk spanning X 0..15 get floorDiv(-11, 36) - 1 =
        // -2 up to floorDiv(26, 36) + 1 = 1.
        int min = Math.max(-max, Math.floorDiv(lo - jitter, grid) - 1);
        int end = Math.min(max, Math.floorDiv(hi + jitter, grid) + 1);
        return new CellRange(min, end);
    }

    /**
     * Drops writes outside this chunk's columns or outside [min build height, max build height),
     * so a shape crossing chunk edges is drawn in pieces by each chunk it touches.
     */
    private static void setClipped(ChunkAccess chunk, BlockPos pos, BlockState state) {
        int minX = chunk.getPos().getMinBlockX(), minZ = chunk.getPos().getMinBlockZ();
        if (pos.getX() < minX || pos.getX() > minX + 15 || pos.getZ() < minZ || pos.getZ() > minZ + 15
                || pos.getY() < chunk.getMinBuildHeight() || pos.getY() >= chunk.getMaxBuildHeight()) return;
        chunk.setBlockState(pos, state, false);
    }

    /**
     * Moves by amount steps along direction; a negative amount moves the other way, as the
     * decorators use for du and dv below zero.
     */
    private static BlockPos offset(BlockPos position, Direction direction, int amount) {
        return position.offset(direction.getStepX() * amount, direction.getStepY() * amount,
                direction.getStepZ() * amount);
    }

    /**
     * Per-face frame: n is the normal along which surfacePoint lifts points and shapes grow, and u
     * and v are the tangents whose integer multiples address positions on the face.
     */
    private record Basis(Direction n, Direction u, Direction v) {
        static Basis of(PhysicalCube.Face face) {
            return switch (face) {
                case TOP -> new Basis(Direction.UP, Direction.EAST, Direction.SOUTH);
                case BOTTOM -> new Basis(Direction.DOWN, Direction.EAST, Direction.NORTH);
                case EAST -> new Basis(Direction.EAST, Direction.SOUTH, Direction.UP);
                case WEST -> new Basis(Direction.WEST, Direction.NORTH, Direction.UP);
                case SOUTH -> new Basis(Direction.SOUTH, Direction.WEST, Direction.UP);
                case NORTH -> new Basis(Direction.NORTH, Direction.EAST, Direction.UP);
            };
        }
    }

    /**
     * Inclusive cell bounds; min above max makes the loops run zero times.
     */
    private record CellRange(int min, int max) {}

    /**
     * Maps the hash bits from shift upward to an offset in [-radius, radius]; floorMod stays
     * non-negative even when shift is 0 and the hash is negative. Radius 8 and a shifted value of
     * 20 give 20 mod 17 = 3, then 3 - 8 = -5.
     */
    private static int jitter(long hash, int radius, int shift) {
        return (int) Math.floorMod(hash >>> shift, radius * 2L + 1L) - radius;
    }

    /**
     * Deterministic 64-bit hash: each coordinate is widened to long and multiplied by its own odd
     * constant, the products and salt are XORed, and three xor-shift and multiply rounds spread
     * the bits. Equal inputs give equal output, so chunks agree on shared features, and the salts
     * keep caverns, ores, trees, shrubs and houses apart.
     */
    private static long mix(int x, int y, int z, int salt) {
        long n = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL
                ^ z * 0x165667B19E3779F9L ^ salt;
        n = (n ^ (n >>> 30)) * 0xBF58476D1CE4E5B9L;
        n = (n ^ (n >>> 27)) * 0x94D049BB133111EBL;
        return n ^ (n >>> 31);
    }

    /** Scans down from a top-face surface estimate for the first solid uncarved block. */
    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Picks the planet nearest to (x, 0, z) and works in X and Z relative to its centre.
        PhysicalCube.Planet planet = PhysicalCube.nearestPlanet(x, 0.0, z);
        int localX = x - planet.x(), localZ = z - planet.z();
        // Beyond LIMIT from that centre on either axis the minimum build height is returned.
        if (Math.abs(localX) > LIMIT || Math.abs(localZ) > LIMIT) return level.getMinBuildHeight();
        // Estimate from the planet centre Y plus the TOP face surface radius sampled at local
        // height 192; the scan below looks for the actual terrain.
        int guessed = planet.y() + (int) Math.floor(PhysicalCube.surfaceRadius(PhysicalCube.Face.TOP, localX, 192.0, localZ));
        // Scans from 256 above the estimate down to 268 below it, at most 525 samples, and returns
        // one above the first non-air uncarved block; the heightmap type does not affect the
        // answer.
        for (int y = guessed + 256; y >= guessed - 8 - 256 - 4; y--) {
            if (!uncarvedStateAt(x, y, z).isAir()) return y + 1;
        }
        return level.getMinBuildHeight();
    }

    @Override
    public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor level, RandomState random) {
        // One uncarved state per block from the minimum build height upward, so caverns, ores,
        // cores and decorations are absent from the column.
        BlockState[] states = new BlockState[level.getHeight()];
        for (int i = 0; i < states.length; i++) {
            states[i] = uncarvedStateAt(x, level.getMinBuildHeight() + i, z);
        }
        return new NoiseColumn(level.getMinBuildHeight(), states);
    }

    @Override
    public int getSpawnHeight(LevelHeightAccessor level) {
        return 450;
    }

    @Override
    public int getMinY() {
        // With a generation depth of 1280 this spans Y -640 up to 640 exclusive.
        return -640;
    }

    @Override
    public int getGenDepth() {
        return 1280;
    }

    @Override
    public int getSeaLevel() {
        return 184;
    }
}
