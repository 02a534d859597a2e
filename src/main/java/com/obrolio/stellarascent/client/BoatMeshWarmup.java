/*
 * Each client tick while the player rides a boat on the huge-world body, this picks terrain
 * sections ahead of the boat and submits early mesh compiles for the nearest few. tick moves the
 * boat's position and velocity into the body's local frame and asks BoatStreamingPlan for the
 * chunk columns along that lead. It limits each column's vertical scan with per-chunk height
 * bounds from bounds, drops sections that are empty, pending, already compiling or already
 * current, and sorts the rest by weighted distance. The attempts and heights maps are shared
 * static state tied to the recorded world and body, and reset clears them when either changes or
 * the boat condition fails. validationStatus and schedulingStatus build a diagnostic string from
 * the same state.
 */
package com.obrolio.stellarascent.client;

import com.obrolio.stellarascent.mixin.NativeHandoffRenderAccess;
import com.obrolio.stellarascent.physics.CabinChunkRevision;
import com.obrolio.stellarascent.world.huge.BoatStreamingPlan;
import com.obrolio.stellarascent.world.huge.HugeSurfaceFrame;
import com.obrolio.stellarascent.world.huge.SectionPaletteRevision;

import dev.ryanhcode.sable.mixinterface.sublevel_render.vanilla.RenderSectionExtension;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Boat prefetch of terrain section meshes along the travel corridor.
 */
final class BoatMeshWarmup {
  /**
   * Identifies the data a compile was requested for: the section object plus its palette revision,
   * so a later tick can tell whether the same contents were already submitted.
   */
  private record Receipt(LevelChunkSection palette, int revision) { }

  /**
   * One submission record per mesh: what was compiled, the player tick it was sent on, and the
   * pending-compile lease that later ticks ask whether that compile is still live.
   */
  private record Attempt(Receipt receipt, int tick,
      PendingMeshCompile<LevelChunkSection, CompileTaskCancellation> lease) { }
  /**
   * distance is the weighted squared distance computed in tick and is used only for sorting.
   */
  private record Candidate(SectionRenderDispatcher.RenderSection mesh, Receipt receipt, double distance) { }
  /**
   * Height limits for one chunk, valid while revision equals the chunk's cabin revision; floor is
   * the lowest per-column topmost occluding block, top the highest surface block and lowestTop the
   * lowest surface block.
   */
  private record Bounds(long revision, int floor, int top, int lowestTop) { }

  // Weak keys let evicted meshes and unloaded chunks drop out; world or body changes reset both.
  private static final Map<SectionRenderDispatcher.RenderSection, Attempt> attempts = new WeakHashMap<>();
  private static final Map<LevelChunk, Bounds> heights = new WeakHashMap<>();
  /**
   * Identities of the level and body the caches belong to, compared with != rather than equals.
   */
  private static Object world;
  private static Object body;

  /**
   * Leaving the boat or the huge world wipes the caches, while a missing body, frame or
   * unsupported render data only skips this tick and keeps them.
   */
  static void tick(Minecraft mc) {
    if (!ClientHugeWorld.local() || mc.player == null
        || !(mc.player.getVehicle() instanceof Boat boat)) {
      reset();
      return;
    }
    ClientSubLevel terrain = ClientHugeWorld.body();
    HugeSurfaceFrame frame = ClientHugeWorld.frame(1.0F);
    if (terrain == null || frame == null
        || !(terrain.getRenderData() instanceof VanillaChunkedSubLevelRenderData data)) {
      return;
    }
    // A new level or body makes every cached mesh and chunk stale, so the caches are cleared
    // before the new identities are recorded.
    if (world != mc.level || body != terrain) {
      reset();
      world = mc.level;
      body = terrain;
    }

    // The lead vector follows the boat's velocity, falling back to its look direction when nearly still.
    Vec3 motion = boat.getDeltaMovement();
    Vector3d start = terrain.logicalPose().transformPositionInverse(new Vector3d(
        boat.getX(), boat.getY(), boat.getZ()));
    // Motion is per tick, so scaling by 160 projects about 160 ticks ahead, and dropping y keeps
    // the corridor horizontal; a drift of 0.5 blocks per tick gives an 80-block lead.
    Vector3d lead = terrain.logicalPose().transformNormalInverse(new Vector3d(
        motion.x, motion.y, motion.z)).mul(160.0);
    lead.y = 0.0;
    // Under one block of lead the boat counts as still, so the flattened look direction is used at
    // 64 blocks, with +X when looking straight up or down.
    if (lead.lengthSquared() < 1.0) {
      Vec3 look = boat.getLookAngle();
      lead = terrain.logicalPose().transformNormalInverse(new Vector3d(look.x, look.y, look.z));
      lead.y = 0.0;
      if (lead.lengthSquared() < 1.0E-9) lead.set(1.0, 0.0, 0.0);
      lead.normalize(64.0);
    }
    // A squared length above 65,536 means more than 256 blocks; 2 blocks per tick gives 320,
    // trimmed to 256.
    if (lead.lengthSquared() > 65_536.0) lead.normalize(256.0);
    ArrayList<Candidate> candidates = new ArrayList<>();
    for (BoatStreamingPlan.Column column : BoatStreamingPlan.columns(
        start.x, start.z, lead.x, lead.z, mc.options.renderDistance().get())) {
      // Throw rather than wrap if the column coordinates overflow an int.
      int x = Math.toIntExact(column.u() * 16L + 8L);
      int z = Math.toIntExact(column.v() * 16L + 8L);
      // Column coordinates are body-space chunk positions that the plot maps to its local grid; a
      // null chunk is skipped.
      LevelChunk chunk = terrain.getPlot().getChunk(terrain.getPlot()
          .toLocal(new ChunkPos(x >> 4, z >> 4)));
      if (chunk == null) continue;
      Bounds bounds = bounds(chunk);
      // Scan from 96 below to 256 above the boat, clamped to the chunk's terrain bounds.
      int low = Math.max(chunk.getMinSection(),
          Math.max(((int) Math.floor(start.y) - 96) >> 4, bounds.floor() >> 4));
      // getMaxSection is exclusive, hence the minus one; with the boat at y 70.3 the raw range is
      // sections (70-96)>>4 = -2 through (70+256)>>4 = 20 before clamping, the arithmetic shift
      // flooring negatives.
      int high = Math.min(chunk.getMaxSection() - 1,
          Math.min(((int) Math.floor(start.y) + 256) >> 4, bounds.top() >> 4));
      for (int sy = low; sy <= high; sy++) {
        LevelChunkSection palette = chunk.getSection(chunk.getSectionIndex(sy * 16));
        int revision = ((SectionPaletteRevision) palette).stellarAscent$paletteRevision();
        // Revision 0, air-only sections and sections ClientHugeWorld still reports as awaiting are
        // never queued.
        if (revision == 0 || palette.hasOnlyAir()
            || ClientHugeWorld.awaitingSection(terrain.getUniqueId(), x >> 4, sy, z >> 4)) continue;
        SectionRenderDispatcher.RenderSection mesh = data.getRenderSection(
            SectionPos.of(x >> 4, sy, z >> 4));
        if (mesh == null) continue;
        Receipt receipt = new Receipt(palette, revision);
        Attempt attempted = attempts.get(mesh);
        NativeSectionReadiness readiness = (NativeSectionReadiness) mesh;
        if (NativeCompileCoalescing.ENABLED && NativeCompileCoalescing.currentLive(mesh, palette, revision,
            SectionPos.asLong(mesh.getOrigin())) != null) {
          continue; // A live compile already covers this section.
        }
        CompileTaskCancellation actualTask = ((NativeCompileOwnership)
            mesh).stellarAscent$currentCompileTask();
        // The earlier lease is checked against the current palette, revision, address, compile
        // task and completion count, and retainOriginalLease decides with the current task whether
        // to keep it.
        if (attempted != null
            && NativeCompileCoalescing.retainOriginalLease(attempted.lease().live(
                palette, revision, SectionPos.asLong(mesh.getOrigin()), actualTask,
                readiness.stellarAscent$meshCompletions(),
                task -> task.stellarAscent$cancelled()), actualTask)) {
          continue; // The earlier lease is still live.
        }
        // Without coalescing, an identical receipt within 10 ticks is throttled while the earlier
        // task's dirty state still matches the mesh.
        if (!NativeCompileCoalescing.ENABLED && attempted != null && receipt.equals(attempted.receipt())
            && mc.player.tickCount - attempted.tick() < 10
            && NativeCompileFreshness.sameDirty((CompileTaskCancellation)
                attempted.lease().task(), mesh)) continue;
        // A mesh that already reports a current compiled result needs no prefetch.
        if (readiness.stellarAscent$currentMesh()) continue;
        // Below the lowest surface, skip sections made only of invisible fluid states.
        if ((sy + 1) * 16 < bounds.lowestTop() + 1
            && !palette.getStates().maybeHas(state -> state.getFluidState().isEmpty()
                || state.getRenderShape() != RenderShape.INVISIBLE)) continue;

        BlockPos at = mesh.getOrigin();
        double dx = at.getX() + 8 - start.x;
        double dz = at.getZ() + 8 - start.z;
        double dy = at.getY() + 8 - start.y;
        // The vertical offset is weighted by a quarter when squared, so height counts half as much
        // as horizontal distance: dx 16, dz 0, dy 32 gives 256 + 256 = 512.
        candidates.add(new Candidate(mesh, receipt, dx * dx + dz * dz + dy * dy * 0.25));
      }
    }
    // Nearest candidates first.
    candidates.sort(Comparator.comparingDouble(Candidate::distance));
    NativeHandoffRenderAccess access = (NativeHandoffRenderAccess) data;
    RenderRegionCache cache = new RenderRegionCache();
    // Only the nearest boatAllowance candidates are compiled this tick; the rest are collected
    // again next tick if they still qualify.
    int allowance = NativeMeshPriority.boatAllowance();
    for (int i = 0; i < Math.min(allowance, candidates.size()); i++) {
      Candidate candidate = candidates.get(i);
      SectionRenderDispatcher.RenderSection mesh = candidate.mesh();
      // The section is removed from the dirty set, matched by identity, before its compile is
      // submitted.
      access.stellarAscent$dirty().removeIf(section -> section == mesh);
      RenderSectionExtension listener = (RenderSectionExtension) mesh;
      // Listening stays off for the whole submission and is restored in finally, followed by
      // afterListening, even if compile throws.
      listener.sable$setListening(false);
      try {
        // Completion count and address are read before compile so the lease records the state the
        // compile started from.
        long completions = ((NativeSectionReadiness) mesh).stellarAscent$meshCompletions();
        long address = SectionPos.asLong(mesh.getOrigin());
        CompileTaskCancellation task = NativeMeshPriority.compile(
            mesh, access.stellarAscent$dispatcher(), cache);
        mesh.setNotDirty();
        // The floor derived from the task and the pre-compile completion count is stored in the
        // lease with palette, revision and address.
        long floor = NativeMeshPriority.creationFloor(task, completions);
        Receipt receipt = candidate.receipt();
        attempts.put(mesh, new Attempt(receipt, mc.player.tickCount,
            new PendingMeshCompile<>(receipt.palette(), receipt.revision(), address, task, floor)));
      } finally {
        listener.sable$setListening(true);
        NativeCompileCoalescing.afterListening(mesh);
      }
    }
    // Past 2,048 entries every attempt is forgotten, so the next tick may resubmit sections whose
    // leases would otherwise have been kept.
    if (attempts.size() > 2_048) attempts.clear();
  }

  /**
   * Returns cached bounds for a chunk, recomputing them with two top-down scans only when its
   * cabin revision differs.
   */
  private static Bounds bounds(LevelChunk chunk) {
    long revision = ((CabinChunkRevision) chunk).stellarAscent$cabinRevision();
    // Cached per chunk until its cabin revision changes.
    Bounds old = heights.get(chunk);
    if (old != null && old.revision() == revision) return old;

    int floor = Integer.MAX_VALUE;
    int top = Integer.MIN_VALUE;
    // Highest and lowest first non-air block across all columns.
    int lowestTop = Integer.MAX_VALUE;
    // One flag per column, indexed z * 16 + x; the scan stops once all 256 columns have found a
    // surface.
    boolean[] surfaceFound = new boolean[256];
    int surfaceRemaining = 256;
    // Leading air-only sections are skipped so the scan starts at the highest section that holds
    // any block.
    int highest = chunk.getMaxSection() - 1;
    while (highest >= chunk.getMinSection()
        && chunk.getSection(chunk.getSectionIndex(highest * 16)).hasOnlyAir()) highest--;
    for (int sy = highest; sy >= chunk.getMinSection() && surfaceRemaining > 0; sy--) {
      LevelChunkSection palette = chunk.getSection(chunk.getSectionIndex(sy * 16));
      if (palette.hasOnlyAir()) continue;
      for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
        if (surfaceFound[z * 16 + x]) continue;
        for (int y = 15; y >= 0; y--) {
          if (!palette.getBlockState(x, y, z).isAir()) {
            surfaceFound[z * 16 + x] = true;
            surfaceRemaining--;
            int at = sy * 16 + y;
            top = Math.max(top, at);
            lowestTop = Math.min(lowestTop, at);
            break;
          }
        }
      }
    }
    // With no non-air block at all, top falls just below the build range, which leaves tick's
    // section range empty for this chunk.
    if (top == Integer.MIN_VALUE) top = chunk.getMinBuildHeight() - 1;
    // If any column is all air, lowestTop drops below the build range so the fluid skip in tick
    // can never apply.
    if (surfaceRemaining > 0) lowestTop = chunk.getMinBuildHeight() - 1;

    // Sections whose palette holds no occluding state are skipped without a per-cell scan.
    boolean[] found = new boolean[256];
    int remaining = 256;
    // Starts at the section holding top, since no occluding block can sit above the highest
    // non-air block.
    for (int sy = Math.min(chunk.getMaxSection() - 1, top >> 4);
        sy >= chunk.getMinSection() && remaining > 0; sy--) {
      LevelChunkSection palette = chunk.getSection(chunk.getSectionIndex(sy * 16));
      if (palette.hasOnlyAir() || !palette.getStates().maybeHas(BlockState::canOcclude)) continue;
      for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
        if (found[z * 16 + x]) continue;
        for (int y = 15; y >= 0; y--) {
          if (palette.getBlockState(x, y, z).canOcclude()) {
            found[z * 16 + x] = true;
            remaining--;
            // floor ends as the lowest of the per-column topmost occluding blocks.
            floor = Math.min(floor, sy * 16 + y);
            break;
          }
        }
      }
    }
    // If any column has no occluding block, fall back to the bottom of the build range.
    if (remaining > 0) floor = chunk.getMinBuildHeight();

    Bounds value = new Bounds(revision, floor, top, lowestTop);
    heights.put(chunk, value);
    return value;
  }

  /**
   * Diagnostic summary for the section at block column x, z and section sy; a missing body or
   * column returns a short message, and a missing mesh reports completions -1 and no liveness.
   */
  static String validationStatus(int x, int sy, int z) {
    ClientSubLevel terrain = ClientHugeWorld.body();
    if (terrain == null) return "no body";
    LevelChunk chunk = terrain.getPlot().getChunk(terrain.getPlot()
        .toLocal(new ChunkPos(x >> 4, z >> 4)));
    if (chunk == null) return "no column";
    VanillaChunkedSubLevelRenderData data = (VanillaChunkedSubLevelRenderData)
        terrain.getRenderData();
    SectionRenderDispatcher.RenderSection mesh = data.getRenderSection(
        SectionPos.of(x >> 4, sy, z >> 4));
    Attempt attempt = attempts.get(mesh);
    boolean live = false;
    long completions = mesh == null ? -1L
        : ((NativeSectionReadiness) mesh).stellarAscent$meshCompletions();
    if (attempt != null && mesh != null) {
      LevelChunkSection palette = chunk.getSection(chunk.getSectionIndex(sy * 16));
      // Liveness is evaluated with the same kind of arguments tick passes, taken from the
      // section's state at the time of the call.
      live = attempt.lease().live(palette,
          ((SectionPaletteRevision) palette).stellarAscent$paletteRevision(),
          SectionPos.asLong(mesh.getOrigin()),
          ((NativeCompileOwnership) mesh).stellarAscent$currentCompileTask(), completions,
          task -> task.stellarAscent$cancelled());
    }
    // Calling bounds here also recomputes and caches the chunk's bounds if its revision moved.
    return "bounds=" + bounds(chunk) + " attempt=" + attempt
        + " exactLiveTask=" + live + " completions=" + completions
        + " tick=" + Minecraft.getInstance().player.tickCount
        + schedulingStatus(mesh);
  }

  /**
   * Returns an empty string unless prototype source tracking is on and a mesh exists.
   */
  private static String schedulingStatus(SectionRenderDispatcher.RenderSection mesh) {
    if (!NativeCompileSource.PROTOTYPE || mesh == null) return "";
    CompileTaskCancellation task = ((NativeCompileOwnership) mesh).stellarAscent$currentCompileTask();
    NativeCompileSource.Source source = NativeCompileSource.current(mesh);
    String status = " sourceKnown=" + (source != null)
        + " taskUrgent=" + ((NativeCompileOwnership) mesh).stellarAscent$currentCompileUrgent()
        + " taskTerminal=" + (task instanceof NativeCompileTerminalTask terminal
            ? terminal.stellarAscent$terminal() : "unknown");
    // Only native fence tasks carry a captured source and epochs, and those are compared while
    // holding the mesh's lock.
    if (task instanceof NativeCompileFenceTask fence && fence.stellarAscent$nativeFence()) {
      NativeCompileSource.Source captured = fence.stellarAscent$compileSource();
      CompileEpochBarrier epochs = ((NativeCompileSectionFence) mesh).stellarAscent$compileEpochs();
      // capturedMatches needs the same owner and palette objects by identity plus equal revision
      // and address.
      synchronized (mesh) {
        status += " capturedSource=" + (captured != null) + " capturedMatches=" + (captured != null
            && source != null && captured.owner() == source.owner()
            && captured.palette() == source.palette() && captured.revision() == source.revision()
            && captured.address() == source.address())
            + " build=" + fence.stellarAscent$creationEpochs()
            + " dirtyNow=" + epochs.dirtyEpoch() + " publicationFresh=" + epochs.fresh(
                mesh.getCompiled(), SectionPos.asLong(mesh.getOrigin()));
      }
    }
    // fullyOpaque is true only when no palette state fails canOcclude, checked over palette
    // entries rather than cells.
    if (source != null) {
      status += " fullyOpaque=" + !source.palette().getStates().maybeHas(
              state -> !state.canOcclude())
          + " visibility="
          + CompiledSectionConnectivity.bits(mesh.getCompiled());
    }
    return status;
  }

  /**
   * Drops both caches and forgets the recorded level and body, so the next valid tick records them
   * afresh.
   */
  static void reset() {
    attempts.clear();
    heights.clear();
    body = null;
    world = null;
  }

  private BoatMeshWarmup() { }
}
