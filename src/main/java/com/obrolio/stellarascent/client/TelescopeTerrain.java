/*
 * Caches terrain meshes for telescope views of planet surface tiles, building them on one
 * low-priority daemon worker thread and applying the results on whichever thread calls pump. focus
 * records which tiles are wanted. request queues a build that abandons itself once its tile leaves
 * that set or the epoch changes. pump drains finished builds, stamps each tile with the earliest
 * arrival time of any overlapping tile, and evicts least-recently-used meshes past 1024. reset
 * bumps the epoch to invalidate all in-flight work. The sources map is read and cleared only
 * inside worker tasks, while meshes, arrivals and pending are plain maps used by the calling
 * thread.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.universe.UniverseRegistry;
import com.obrolio.stellarascent.world.huge.CubeSurface;
import com.obrolio.stellarascent.world.huge.PreviewNoiseCells;
import com.obrolio.stellarascent.world.huge.SurfaceLodMesh;
import com.obrolio.stellarascent.world.huge.SurfaceLodPlan;
import com.obrolio.stellarascent.world.huge.TerrainDetail;
import com.obrolio.stellarascent.world.huge.TerrainSurveyGrid;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelHeightAccessor;

final class TelescopeTerrain {
  private record Key(int planet, SurfaceLodPlan.Tile tile) {
  }

  /**
   * Carries a worker result back with the epoch it was submitted under; mesh is null when the
   * build was cancelled or threw.
   */
  private record Done(long epoch, Key key, SurfaceLodMesh.Mesh mesh) {
  }

  /**
   * One thread runs builds and source creation one at a time in submission order, which is why the
   * sources map needs no locking.
   */
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "Stellar telescope survey");
    t.setDaemon(true);
    t.setPriority(Thread.MIN_PRIORITY);
    return t;
  });
  /**
   * Access-ordered, so get and put move a key to the end and the first key is the least recently
   * used, which pump evicts first.
   */
  private static final Map<Key, SurfaceLodMesh.Mesh> meshes =
      new LinkedHashMap<>(128, 0.75F, true);
  /**
   * Nanosecond time at which a tile's region first had a mesh, inherited from overlapping earlier
   * tiles.
   */
  private static final Map<Key, Long> arrivals = new HashMap<>();
  /**
   * Keys submitted to the worker whose Done has not yet been drained; request caps this at eight.
   */
  private static final Set<Key> pending = new HashSet<>();
  private static final ConcurrentLinkedQueue<Done> completed = new ConcurrentLinkedQueue<>();
  private static final LinkedHashMap<Integer, PlanetTerrainSource> sources = new LinkedHashMap<>();
  /**
   * Volatile so worker tasks see a reset and can compare it with the epoch they captured.
   */
  private static volatile long epoch;
  /**
   * Replaced as a whole with an immutable set, so the worker reads a consistent snapshot without
   * locking.
   */
  private static volatile Set<Key> wanted = Set.of();

  /**
   * Replaces the previous set outright; a tile dropped here cancels at its next sample, because
   * the sampler rechecks wanted.
   */
  static void focus(int planet, Collection<SurfaceLodPlan.Tile> tiles) {
    HashSet<Key> next = new HashSet<>();
    for (SurfaceLodPlan.Tile tile : tiles) next.add(new Key(planet, tile));
    wanted = Set.copyOf(next);
  }

  /**
   * Concurrent because warm adds on the caller's thread while source and reset's worker task
   * change it on the worker.
   */
  private static final Set<Integer> warmed = ConcurrentHashMap.newKeySet();

  /**
   * Insertion-ordered with no reordering on get, so eviction drops the oldest-created source. For
   * example, with sources for planets 1 and 2, creating 3 evicts 1.
   */
  private static PlanetTerrainSource source(UniverseRegistry.Entry entry, double kelvin,
      RegistryAccess registry, long seed) {
    PlanetTerrainSource result = sources.get(entry.planet());
    if (result != null) return result;
    result = new PlanetTerrainSource(entry.spec(), entry.planet(), kelvin, registry, seed);
    sources.put(entry.planet(), result);
    warmed.add(entry.planet());
    // Keep at most two sources: the active planet plus one neighbour.
    while (sources.size() > 2) {
      int old = sources.keySet().iterator().next();
      sources.remove(old);
      warmed.remove(old);
    }
    return result;
  }

  static void warm(UniverseRegistry.Entry entry, double kelvin) {
    // Prewarming is opportunistic and capped at three planets.
    if (warmed.size() >= 3 || !warmed.add(entry.planet())) return;
    Minecraft mc = Minecraft.getInstance();
    if (mc.level == null) {
      // Undo the mark so a later call can retry once a level exists.
      warmed.remove(entry.planet());
      return;
    }
    long id = epoch;
    final long seed = ClientUniverse.catalog().seed();
    RegistryAccess registry = mc.level.registryAccess();
    WORKER.execute(() -> {
      try {
        // Skip creation if reset ran between submission and execution.
        if (id == epoch) source(entry, kelvin, registry, seed);
      } catch (Exception ex) {
        warmed.remove(entry.planet());
        StellarAscent.LOGGER.debug("Telescope prewarm deferred", ex);
      }
    });
  }

  static SurfaceLodMesh.Mesh mesh(int planet, SurfaceLodPlan.Tile tile) {
    return meshes.get(new Key(planet, tile));
  }

  /**
   * The 1000-vertex threshold separating fine from coarse meshes is the same one used by fineCount
   * and request.
   */
  static boolean fine(int planet, SurfaceLodPlan.Tile tile) {
    SurfaceLodMesh.Mesh m = mesh(planet, tile);
    return m != null && m.vertexCount() > 1000;
  }

  static int fineCount(int planet) {
    return (int) meshes.entrySet().stream()
        .filter(e -> e.getKey().planet == planet && e.getValue().vertexCount() > 1000).count();
  }

  static int fineCount() {
    return (int) meshes.values().stream().filter(m -> m.vertexCount() > 1000).count();
  }

  // Apply at most four completed meshes per call.
  static void pump() {
    for (int n = 0; n < 4; n++) {
      Done result = completed.poll();
      if (result == null) break;
      // Results from before a reset are dropped; reset already cleared their pending entries.
      if (result.epoch != epoch) continue;
      // Cleared even for a null mesh, so a cancelled or failed tile can be requested again.
      pending.remove(result.key);
      if (result.mesh != null) {
        long arrival = System.nanoTime();
        SurfaceLodPlan.Tile t = result.key.tile;
        // Tiles on the same planet and face whose rectangles intersect pass their earlier time on.
        // For example, a coarse tile at u 0, width 64 stamped T, and a fine tile at u 32, width
        // 32, overlap because 0 < 64 and 64 > 32, so the fine tile keeps T.
        for (var old : arrivals.entrySet()) {
          SurfaceLodPlan.Tile o = old.getKey().tile;
          if (old.getKey().planet == result.key.planet && o.face() == t.face()
              && o.u() < t.u() + t.width() && o.u() + o.width() > t.u()
              && o.v() < t.v() + t.depth() && o.v() + o.depth() > t.v())
            arrival = Math.min(arrival, old.getValue());
        }
        arrivals.put(result.key, arrival);
        meshes.put(result.key, result.mesh);
        HugeSurfaceRenderer.terrainTileChanged(result.key.planet, result.key.tile);
      }
      // Evicts from the head of the access order and drops the matching arrival; pending is
      // untouched.
      while (meshes.size() > 1024) {
        Key old = meshes.keySet().iterator().next();
        meshes.remove(old);
        arrivals.remove(old);
      }
    }
  }

  static void request(UniverseRegistry.Entry entry, CubeSurface surface, SurfaceLodPlan.Tile tile,
      double kelvin, boolean fine) {
    Key key = new Key(entry.planet(), tile);
    SurfaceLodMesh.Mesh existing = meshes.get(key);
    // Returns when eight builds are pending, when the key is already pending, or when a mesh
    // exists unless a fine mesh is asked for and the existing one has 1000 vertices or fewer, so
    // coarse requests never replace a mesh.
    if (pending.size() >= 8 || existing != null && (!fine || existing.vertexCount() > 1000)
        || pending.contains(key)) return;
    // Take the coarse preview snapshot on the calling thread and reuse it on the worker.
    BiFunction<Double, Double, SurfaceLodMesh.Sample> preview =
        fine ? null : PlanetTerrainAtlas.snapshot(entry.planet(), tile.face());
    pending.add(key);
    long id = epoch;
    final long seed = ClientUniverse.catalog().seed();
    RegistryAccess registry = Minecraft.getInstance().level.registryAccess();
    WORKER.execute(() -> {
      SurfaceLodMesh.Mesh result = null;
      try {
        // Returning here still reaches finally, which posts a null result so pump releases the
        // pending key.
        if (id != epoch || !wanted.contains(key)) return;
        PlanetTerrainSource source = source(entry, kelvin, registry, seed);
        PlanetTerrainSource sampler = source;
        // Fine tiles use a 32 grid and coarse tiles an 8 grid. For a fine tile of width 96, 96 /
        // 32 = 3 is below 4, so noise cells are cached; for width 128, 4 is not.
        int grid = fine ? 32 : 8;
        // Cache the preview noise cells once for the tile when the grid spacing is small.
        PreviewNoiseCells cells = fine && !source.barren && tile.width() / grid < 4L ? new PreviewNoiseCells(
            source.generator, source.random, LevelHeightAccessor.create(-64, 384))
            : null;
        // Larger fine tiles follow a coarse survey grid instead of exact per-vertex samples.
        TerrainSurveyGrid survey = fine && !source.barren && tile.width() > 256L
            ? source.survey(tile.face(), tile.u(), tile.v(), tile.width(),
                fine && tile.width() <= 2048L ? 8 : 4)
            : null;
        // A survey exists only for fine, non-barren tiles wider than 256, built at 8 up to width
        // 2048 and 4 beyond. Coarse non-barren tiles map the preview height and water, defaulting
        // to 0 without a preview; otherwise tiles without a survey sample exactly through at.
        SurfaceLodMesh.Sampler detailSampler = (face, u, v) -> {
          // Aborts the whole build from inside SurfaceLodMesh.build; the exception is swallowed
          // below.
          if (id != epoch || !wanted.contains(key)) throw new CancellationException();
          // Coarse tiles reuse the preview's height and water as the mapping input.
          var base = preview == null ? null : preview.apply(u, v);
          // Survey lookups take tile-relative fractions, so u = tile.u() + tile.width() / 2 reads
          // the survey at 0.5.
          PlanetTerrainSource.Sample sample = !fine && !sampler.barren ? sampler.mapped(face,
              (long) Math.floor(u), (long) Math.floor(v), base == null ? 0.0 : base.height(),
              base != null && base.water() ? 1.0 : 0.0)
              : survey == null
                  ? sampler.at(face, (long) Math.floor(u), (long) Math.floor(v), cells)
                  : sampler.mapped(face, (long) Math.floor(u), (long) Math.floor(v),
                      survey.height((u - tile.u()) / tile.width(),
                          (v - tile.v()) / tile.depth()),
                      survey.wet((u - tile.u()) / tile.width(),
                          (v - tile.v()) / tile.depth()));
          // Foliage weight fades in with the grid spacing.
          double trees = TerrainDetail.weight((double) tile.width() / grid, 16, 128);
          // Canopy is added to height scaled by the tree weight, and colour is blended toward
          // foliage only where canopy is positive. The weight's input is the grid spacing, for
          // example 1024 / 32 = 32 for a fine tile of width 1024.
          return new SurfaceLodMesh.Sample(sample.height() + sample.canopy() * trees,
              sample.canopy() > 0 ? TerrainDetail.blendColor(sample.color(), sample.foliage(), trees)
                  : sample.color(), sample.water());
        };
        result = SurfaceLodMesh.build(surface, tile, detailSampler, grid);
      } catch (CancellationException ignored) {
      } catch (Exception ex) {
        // Any other failure is logged and still yields a null mesh.
        StellarAscent.LOGGER.warn("Telescope terrain refinement failed", ex);
      } finally {
        // Posting in finally guarantees one Done per submitted task.
        completed.add(new Done(id, key, result));
      }
    });
  }

  static long arrival(int planet, SurfaceLodPlan.Tile tile) {
    // Tiles with no recorded arrival report the current time.
    return arrivals.getOrDefault(new Key(planet, tile), System.nanoTime());
  }

  static int size() {
    return meshes.size();
  }

  /**
   * Bump the epoch first so running tasks fail their checks. Clearing sources is queued on the
   * worker so it runs after any in-flight source call. Clearing warmed again there removes entries
   * re-added by prewarms that were already running.
   */
  static void reset() {
    epoch++;
    wanted = Set.of();
    warmed.clear();
    meshes.clear();
    arrivals.clear();
    pending.clear();
    completed.clear();
    WORKER.execute(() -> {
      sources.clear();
      warmed.clear();
    });
  }

  private TelescopeTerrain() {
  }
}
