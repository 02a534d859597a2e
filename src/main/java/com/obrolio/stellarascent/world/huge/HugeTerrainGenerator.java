/*
 * Produces encoded 16×16×16 terrain pages for Huge-scale bodies, plus cheap surface summaries and
 * spawn points for stars and airless bodies. register builds and caches a per-body recipe (terrain
 * body, environment, ore list), and the other entry points look it up by body id, so generate
 * throws for a body that was never registered. generate chooses a source by page height: compact
 * star pages, the core sphere, nether, roof, end and fixed layer pages, then either a barren crust
 * built cell by cell or the vanilla column source with planet ores added. The voxel loops poll the
 * cancellation supplier and throw CancellationException when it reports true.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.universe.AsteroidOrePalette;
import com.obrolio.stellarascent.universe.PlanetEnvironment;
import com.obrolio.stellarascent.universe.ProceduralUniverse;
import com.obrolio.stellarascent.universe.StellarEvolution;
import com.obrolio.stellarascent.universe.StellarSurface;
import com.obrolio.stellarascent.universe.UniverseCatalog;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.CoreGeology;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.joml.Vector3d;

/** Generates terrain pages for Huge-scale bodies, checking cancellation inside the voxel loops. */
public final class HugeTerrainGenerator implements TerrainPager.Generator {
  /**
   * Per-body inputs: terrain parameters, environment, and the resolved ore blocks used for seams.
   */
  private record Recipe(HugeBody body, PlanetEnvironment environment, List<Block> ores) {}

  private final ColumnPageSource vanilla;
  private final ColumnPageSource nether;
  private final ColumnPageSource end;
  private final NativePagePalettes palettes;
  private final RegistryAccess registryAccess;
  /**
   * Encoded all-air page built once. It is handed out as clones so no caller holds the cached
   * array.
   */
  private final byte[] air;

  /**
   * Keyed by body id widened to long. register fills it; the other methods only read it.
   */
  private final java.util.concurrent.ConcurrentHashMap<Long, Recipe> recipes =
    new java.util.concurrent.ConcurrentHashMap<>();

  public HugeTerrainGenerator(ColumnPageSource vanilla, ColumnPageSource nether,
      ColumnPageSource end, RegistryAccess access) throws java.io.IOException {
    this.vanilla = vanilla;
    this.nether = nether;
    this.end = end;
    this.registryAccess = access;
    palettes = new NativePagePalettes(access);
    air = NativeTerrainPage.encode(palettes.empty(Blocks.AIR.defaultBlockState()));
  }

  public void register(int planet) {
    // computeIfAbsent builds each planet's recipe at most once, even with concurrent callers.
    recipes.computeIfAbsent((long) planet, id -> {
      UniverseCatalog.BodySpec spec = UniverseRegistry.entry(planet).spec();
      // Without a running server the ore palette is chosen from the seed alone.
      net.minecraft.server.MinecraftServer server =
        net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
      java.util.List<String> ids = server == null
        ? AsteroidOrePalette.select(spec.terrainSeed(), registryAccess)
        : PlanetResourcePalette.get(server.overworld(), spec.terrainSeed());
      return new Recipe(HugeBody.terrain(spec, WorldScale.HUGE),
        PlanetEnvironment.of(spec), AsteroidOrePalette.resolve(ids));
    });
  }

  /** Compact-host fast path: top-column facts computed directly, without encoding a page. */
  public SurfaceColumn proceduralSurface(ColumnPageSource.Column column) {
    Recipe recipe = recipes.get(column.body());
    // Only stars and airless bodies get a procedural surface here; null tells the caller to fall
    // back to generated pages.
    if (recipe == null
        || (recipe.body.recipe().kind() != UniverseCatalog.Kind.STAR
            && !recipe.environment.airless())) return null;
    long seed = recipe.body.recipe().terrainSeed();
    int[] heights = new int[16];
    int[] colors = new int[16];
    // Map color of the surface block, resolved without any Level access.
    Block block = recipe.body.recipe().kind() == UniverseCatalog.Kind.STAR
      ? stellarSurface(recipe.body.recipe()) : surface(recipe.environment);
    int color = block.defaultBlockState().getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).col;
    // These start values make the returned page range reach down to at least page 1 and up to at
    // least page -1. With every height 5 the range is pages -1..1; with every height 40 it is
    // 1..3.
    int minimum = 32;
    int maximum = -32;
    // Every column widens the height range; the column at offset 2 of each 4x4 cell
    // supplies that cell's compact sample.
    for (int sz = 0; sz < 16; sz++) {
      for (int sx = 0; sx < 16; sx++) {
        int height = (int) BarrenSurface.firstAir(seed, column.face(),
          column.u() * 16L + sx, column.v() * 16L + sz);
        minimum = Math.min(minimum, height);
        maximum = Math.max(maximum, height);
        if ((sx & 3) != 2 || (sz & 3) != 2) continue;
        // Example: sx = 6, sz = 10 is the sample of cell (1, 2), stored at index 2 * 4 + 1 = 9.
        int i = (sz / 4) * 4 + (sx / 4);
        heights[i] = height;
        colors[i] = color;
      }
    }
    return new SurfaceColumn(column, Math.floorDiv(minimum, 16) - 1,
      Math.floorDiv(maximum, 16) + 1, heights, colors);
  }

  public Optional<Vector3d> proceduralSpawn(int planet, CubeSurface.Face face) {
    // Registering first ensures the lookup below finds a recipe.
    register(planet);
    Recipe recipe = recipes.get((long) planet);
    if (recipe.body.recipe().kind() != UniverseCatalog.Kind.STAR
        && !recipe.environment.airless()) return Optional.empty();
    long height = BarrenSurface.firstAir(recipe.body.recipe().terrainSeed(), face, 0L, 0L);
    // The spawn sits at the face center, 0.01 above the first air block at u = v = 0, measured
    // from the body center as halfExtent + height.
    return Optional.of(face.toBody(0.5, recipe.body.halfExtent() + height + 0.01, 0.5));
  }

  @Override public byte[] generate(PageKey key, java.util.function.BooleanSupplier cancelled) throws Exception {
    // Checked before any lookup, so a request that is already cancelled does no work.
    if (cancelled.getAsBoolean()) throw new java.util.concurrent.CancellationException();
    Recipe recipe = recipes.get(key.body());
    if (recipe == null) throw new IllegalStateException("Unregistered terrain body");
    // Stars whose surface counts as terrain skip all the layer checks below.
    if (recipe.body.recipe().kind() == UniverseCatalog.Kind.STAR
        && StellarSurface.terrain(recipe.body.recipe(), 0.0)) {
      return compactStarPage(key, recipe, cancelled);
    }
    // Pages below the core boundary are filled from the core sphere.
    long coreRadius = Math.max(32L, Math.min(4096L, recipe.body.halfExtent() / 16L));
    long coreBoundary = -recipe.body.halfExtent() + coreRadius;
    // The page's lowest block height is compared with the boundary. The checks run in order and
    // the first matching layer wins.
    if (key.height() * 16L < coreBoundary) return corePage(key, recipe, coreRadius, cancelled);
    if (InteriorLayers.netherPage(key.height())) return nether.generate(key, cancelled);
    // The interior roof is uniform obsidian.
    if (InteriorLayers.roofPage(key.height())) return uniform(Blocks.OBSIDIAN.defaultBlockState());
    if (InteriorLayers.endPage(key))
      return InteriorLayers.endSourcePage(key) ? end.generate(key, cancelled) : air.clone();
    // Page -9 is entirely deepslate and page -10 entirely netherrack.
    if (key.height() == -9L) return uniform(Blocks.DEEPSLATE.defaultBlockState());
    if (key.height() == -10L) return uniform(Blocks.NETHERRACK.defaultBlockState());
    // Pages outside the crust band -8..15 are empty.
    if (key.height() < -8 || key.height() > 15) return air.clone();
    if (recipe.body.recipe().kind() == UniverseCatalog.Kind.STAR
        || recipe.environment.airless()) {
      // Barren terrain never reaches page 2, so higher pages are plain air.
      if (key.height() >= 2) return air.clone();

      // Starts from an all-air section decoded from the tag and encodes back into the same tag at
      // the end.
      CompoundTag page = palettes.empty(Blocks.AIR.defaultBlockState());
      LevelChunkSection section = palettes.decode(page);
      boolean star = recipe.body.recipe().kind() == UniverseCatalog.Kind.STAR;
      long seed = recipe.body.recipe().terrainSeed();
      for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
        if (cancelled.getAsBoolean()) throw new java.util.concurrent.CancellationException();
        long u = key.u() * 16L + x;
        long v = key.v() * 16L + z;
        // Surface height depends only on the column, so it is computed once per x, z.
        double height = BarrenSurface.height(seed, key.face(), u, v);
        for (int y = 0; y < 16; y++) {
          long h = key.height() * 16L + y;
          BlockState state = Blocks.AIR.defaultBlockState();
          if (h < height) {
            // Below the surface, stars get lava within 8 blocks of the top and magma deeper. Other
            // bodies get their surface block in the top 4 blocks and stone below.
            state = star ? StellarSurface.terrain(recipe.body.recipe(), 0.0)
              ? stellarSurface(recipe.body.recipe()).defaultBlockState()
              : h > height - 8.0 ? Blocks.LAVA.defaultBlockState() : Blocks.MAGMA_BLOCK.defaultBlockState()
              : (h < height - 4.0 ? Blocks.STONE : surface(recipe.environment)).defaultBlockState();
            if (!star) {
              // The hash covers cells of 4×4×3 blocks, so ore comes in small clusters rather than
              // single blocks.
              long vein = ProceduralUniverse.mix(seed
                ^ Math.floorDiv(u, 4) * 73428767L ^ Math.floorDiv(v, 4) * 91227153L
                ^ Math.floorDiv(h, 3) * 19349663L);
              // Below 8 blocks deep, one cell in 64 (low six bits zero) becomes vanilla ore chosen
              // by bits 6..8, with values 5..7 all giving iron. Palette seams need a low byte of
              // 1, which never passes this test, so the two never compete for a cell.
              if (h < height - 8.0 && (vein & 63L) == 0L)
                state = switch ((int) (vein >>> 6 & 7)) {
                  case 0 -> Blocks.DIAMOND_ORE.defaultBlockState();
                  case 1 -> Blocks.GOLD_ORE.defaultBlockState();
                  case 2 -> Blocks.REDSTONE_ORE.defaultBlockState();
                  case 3 -> Blocks.LAPIS_ORE.defaultBlockState();
                  case 4 -> Blocks.COPPER_ORE.defaultBlockState();
                  default -> Blocks.IRON_ORE.defaultBlockState();
                };
              // Rare seams expose this body's own ore palette.
              if (h < height - 8.0 && (vein & 255L) == 1L && !recipe.ores.isEmpty())
                state = recipe.ores.get(Math.floorMod(vein >>> 8, recipe.ores.size())).defaultBlockState();
            }
            // Obsidian floor at the bottom of the barren crust.
            if (h <= -125) state = Blocks.OBSIDIAN.defaultBlockState();
            // Carve caves out of the solid terrain.
            Vector3d at = key.face().toBody(u, recipe.body.halfExtent() + h, v);
            // This runs after the ore and obsidian choices, so caves can open through both. Cells
            // above the surface are never tested.
            if (InteriorCaves.air(seed, at.x, at.y, at.z, h, height))
              state = Blocks.AIR.defaultBlockState();
          }
          section.setBlockState(x, y, z, state);
        }
      }
      return NativeTerrainPage.encode(palettes.encode(section, page));
    }
    // Bodies with an atmosphere take their crust from the vanilla column source.
    byte[] page = vanilla.generate(key, cancelled);
    // Body zero keeps the vanilla page as is; other bodies get their own ore deposits.
    return key.body() == 0L ? page
      : PlanetOreGeneration.deposits(key, page, recipe.body.recipe().terrainSeed(),
      recipe.ores, palettes);
  }

  /** One core page: cells inside the core sphere take their state from CoreGeology, the rest stay air. */
  private byte[] corePage(PageKey key, Recipe recipe, long coreRadius,
      java.util.function.BooleanSupplier cancelled) throws Exception {
    CompoundTag page = palettes.empty(Blocks.AIR.defaultBlockState());
    LevelChunkSection section = palettes.decode(page);
    // Squared radius, so the sphere test needs no square root.
    long radius2 = coreRadius * coreRadius;
    long seed = recipe.body.recipe().terrainSeed();
    boolean occupied = false;
    for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) {
      // Cancellation is polled for every block here, not once per column.
      if (cancelled.getAsBoolean()) throw new java.util.concurrent.CancellationException();
      long u = key.u() * 16L + x;
      long v = key.v() * 16L + z;
      long h = key.height() * 16L + y;
      Vector3d at = key.face().toBody(u, recipe.body.halfExtent() + h, v);
      // Coordinates are rounded to whole blocks, so the sphere test and CoreGeology see integers.
      long bx = Math.round(at.x);
      long by = Math.round(at.y);
      long bz = Math.round(at.z);
      // Computed in double so squares of large coordinates cannot overflow long.
      double d2 = (double) bx * bx + (double) by * by + (double) bz * bz;
      // Cells outside the sphere keep the air of the empty section.
      if (d2 > radius2) continue;
      section.setBlockState(x, y, z,
        CoreGeology.state(seed, key.body(), (int) bx, (int) by, (int) bz, d2, radius2));
      occupied = true;
    }
    return NativeTerrainPage.encode(palettes.encode(section, page));
  }

  /** Encode one perfectly uniform terrain document without allocating a LevelChunkSection. */
  private byte[] uniform(BlockState state) throws java.io.IOException {
    return NativeTerrainPage.encode(palettes.empty(state));
  }

  private byte[] compactStarPage(PageKey key, Recipe recipe,
      java.util.function.BooleanSupplier cancelled) throws java.io.IOException {
    // Pages at height 2 and above hold no star surface.
    if (key.height() >= 2) return air.clone();
    CompoundTag metadata = palettes.empty(Blocks.AIR.defaultBlockState());
    LevelChunkSection section = palettes.decode(metadata);
    BlockState material = stellarSurface(recipe.body.recipe()).defaultBlockState();
    for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
      if (cancelled.getAsBoolean()) throw new java.util.concurrent.CancellationException();
      double height = BarrenSurface.height(recipe.body.recipe().terrainSeed(),
        key.face(), key.u() * 16L + x, key.v() * 16L + z);
      // Fills each column up to its surface height with a single material, with no caves, ores or
      // floor.
      for (int y = 0; y < 16; y++)
        if (key.height() * 16L + y < height) section.setBlockState(x, y, z, material);
    }
    return NativeTerrainPage.encode(palettes.encode(section, metadata));
  }

  /** Surface block of a star, chosen by its evolution stage. */
  public static Block stellarSurface(UniverseCatalog.BodySpec spec) {
    // Stages not listed fall back to lava.
    return switch (StellarEvolution.view(spec, 0.0).stage()) {
      case NEUTRON_STAR -> Blocks.REINFORCED_DEEPSLATE;
      case WHITE_DWARF -> Blocks.CALCITE;
      default -> Blocks.LAVA;
    };
  }

  /**
   * Gives the top crust layer of airless bodies and the compact map color; geology kinds not
   * listed fall back to stone.
   */
  public static Block surface(PlanetEnvironment e) {
    return switch (e.geology()) {
      case BASALT -> Blocks.BASALT;
      case RED_ROCK -> Blocks.RED_TERRACOTTA;
      case DESERT -> Blocks.SANDSTONE;
      case GLACIAL -> Blocks.ICE;
      case CHALK -> Blocks.CALCITE;
      default -> Blocks.STONE;
    };
  }

}
