/*
 * Builds, once per publish, a terrain snapshot for each huge ship: the terrain collision and water
 * boxes near its hull, in the ground body's frame, plus the ship's own hull and displacement
 * boxes. publish walks every window from the native scenes and surface frames. It reuses a ship's
 * previous surface when nothing has moved, and otherwise walks terrain sections along the swept
 * hull, taking shapes from native collision data or decoded early pages and recording the pages it
 * still wants. The per-tick physics hooks (step, touchdown, embedded, buoyancy, earlyPlayer) read
 * only the volatile snapshots map, which publish replaces wholesale. SECTIONS, CACHE, GEOMETRY and
 * reported are plain static state, changed only by publish, geometry and step's logging, and reset
 * by clear.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.StellarAscent;
import com.obrolio.stellarascent.physics.CabinChunkRevision;
import com.obrolio.stellarascent.physics.SurfaceCabinExit;
import com.obrolio.stellarascent.universe.DeflectionRuntime;
import com.obrolio.stellarascent.world.AntimatterBombs;

import dev.ryanhcode.sable.api.block.BlockSubLevelCollisionShape;
import dev.ryanhcode.sable.api.physics.collider.SableCollisionContext;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class ShipTerrainContact {
    /**
     * One ship's snapshot: the window it was built for, the ground pose with its linear velocity
     * and spin, and terrain solid and water boxes in the ground frame. It also holds the ship's
     * hull and displacement boxes in the ship's own plot coordinates, and an early flag set when
     * any solid box came from a preview page instead of native collision.
     */
    private record Surface(UUID window, Pose3d terrain, Vector3d velocity, Vector3d spin,
            List<AABB> blocks, ShipBuoyancy.Water water, List<AABB> hull, List<AABB> displacement, boolean early) {}
    /**
     * Ship and scene state at the moment a surface was built; publish compares the current values
     * against these to decide whether the old surface can be handed out again.
     */
    private record Cached(Surface surface, Vector3d position, Quaterniond orientation, Vector3d velocity,
            Vector3d angular, long revision, NativePatchScene scene, AABB hull) {}
    /**
     * Versions maps each plot chunk, by identity, to the cabin revision it had when the boxes were
     * built, so geometry can tell whether a rebuild is needed.
     */
    private record Geometry(List<AABB> boxes, List<AABB> displacement, Map<LevelChunk, Long> versions) {}
    /**
     * Palette holds the native section object, or the preview byte array for early pages. Record
     * equality compares arrays by reference, so a freshly fetched array with the same bytes misses
     * the cache.
     */
    private record SectionKey(
            UUID window, int x, int y, int z, long revision, Object palette) {}
    private record SectionShapes(List<AABB> solid, List<AABB> water) {}
    /**
     * Access-ordered map (third constructor argument true), so the first key in iteration is the
     * least recently used entry; publish evicts that key once the map reaches 512 entries.
     */
    private static final LinkedHashMap<SectionKey, SectionShapes> SECTIONS =
            new LinkedHashMap<>(64, 0.75F, true);
    private static final Map<UUID, Geometry> GEOMETRY = new HashMap<>();
    /**
     * Replaced as a whole immutable map at the end of publish, so readers on the physics side
     * never see a half-built set.
     */
    private static volatile Map<UUID, Surface> snapshots = Map.of();
    private static volatile Map<UUID, Set<PageKey>> demands = Map.of();
    private static final Map<UUID, Cached> CACHE = new HashMap<>();
    /**
     * Window last written to the log by step's diagnostic flags; each window is logged once until
     * a different window is logged.
     */
    private static UUID reported;

    /**
     * Page keys that the most recent publish wanted but could not take from native collision;
     * empty when the window had none.
     */
    static Set<PageKey> demand(UUID window) {
        return demands.getOrDefault(window, Set.of());
    }
    /**
     * Counts sweep hits against early surfaces, and only while the coarse-entry system property is
     * set.
     */
    static final AtomicInteger earlyContacts = new AtomicInteger();

    /**
     * Native-only variant: no frames, and an early-page lookup that yields nothing, so only
     * sections the scene reports ready contribute boxes.
     */
    public static void publish(Map<UUID, NativePatchScene> scenes, ServerLevel level) {
        publish(scenes, Map.of(), level, (window, key) -> null);
    }

    public static void publish(
            Map<UUID, NativePatchScene> scenes, Map<UUID, HugeSurfaceFrame> frames,
            ServerLevel level, BiFunction<UUID, PageKey, byte[]> earlyPages) {
        // Union of both key sets, scene windows first; each window has at least a scene or a
        // frame, so frame is non-null whenever scene is null below.
        LinkedHashSet<UUID> windows = new LinkedHashSet<>(scenes.keySet());
        windows.addAll(frames.keySet());
        // Drops cached section shapes of windows that are no longer published.
        SECTIONS.keySet().removeIf(k -> !windows.contains(k.window()));
        var next = new HashMap<UUID, Surface>();
        var requests = new HashMap<UUID, Set<PageKey>>();
        var palettes = new NativePagePalettes(level.registryAccess());
        for (var window : windows) {
            var scene = scenes.get(window);
            var frame = frames.get(window);
            if (scene != null && scene.body().isRemoved()) continue;
            var patch = scene == null ? frame.patch() : scene.patch();
            // A frame-only window is skipped when its patch is remote, end or inverted.
            if (scene == null
                    && (patch.remote() || patch.end() || patch.inverted())) continue;
            // Without a scene, the ground pose comes from the frame's scene-space origin and its
            // composed body and patch rotation, with zero velocity and spin. With a scene, it is
            // the body's logical pose.
            var ground = scene == null
                    ? new Pose3d(frame.localToScene(new Vector3d()),
                    frame.bodyToSceneRotation().mul(patch.orientation()), new Vector3d(),
                    new Vector3d(1.0))
                    : new Pose3d(scene.body().logicalPose());
            var groundVelocity = scene == null ? new Vector3d()
                    : HugeShipPhysics.flightVelocity(scene.body());
            var groundSpin = scene == null ? new Vector3d()
                    : RigidBodyHandle.of(scene.body()).getAngularVelocity(new Vector3d());
            for (var ship : HugeShipPhysics.ships(level, window)) {
                var geometry = geometry(ship);
                var nowPosition = new Vector3d(ship.logicalPose().position());
                var nowOrientation = new Quaterniond(ship.logicalPose().orientation());
                var nowVelocity = HugeShipPhysics.flightVelocity(ship);
                var nowAngular = RigidBodyHandle.of(ship).getAngularVelocity(new Vector3d());
                var currentHull = box(ship, ground, ship.logicalPose());
                var old = CACHE.get(ship.getUniqueId());
                // Reuse needs all of the following: a scene-backed window, a non-early old
                // surface, and no outstanding page demand for the window from the last publish.
                // The scene object and its collision revision must be unchanged, geometry must
                // have returned the same hull list instance, and the terrain-frame hull must be
                // equal. Positions and velocities must lie within 1e-4 (squared 1e-8), and
                // orientations must match up to sign, since q and -q are the same rotation.
                if (scene != null && old != null && !old.surface.early
                        && demand(window).isEmpty()
                        && old.scene() == scene
                        && old.revision() == scene.collisionRevision()
                        && old.surface.hull == geometry.boxes
                        && currentHull.equals(old.hull())
                        && ground.position().distanceSquared(old.surface.terrain.position())
                        < 1.0e-8
                        && Math.abs(ground.orientation().dot(old.surface.terrain.orientation()))
                        > 0.9999999999
                        && groundVelocity.distanceSquared(old.surface.velocity) < 1.0e-8
                        && groundSpin.distanceSquared(old.surface.spin) < 1.0e-8
                        && nowPosition.distanceSquared(old.position()) < 1.0e-8
                        && nowVelocity.distanceSquared(old.velocity()) < 1.0e-8
                        && nowAngular.distanceSquared(old.angular()) < 1.0e-8
                        && Math.abs(nowOrientation.dot(old.orientation()))
                        > 0.9999999999) {
                    next.put(ship.getUniqueId(), old.surface());
                    continue;
                }
                AABB hull = currentHull;
                // Ship velocity with the ground's carried velocity removed, expressed in the
                // ground frame; movement looks 0.10 s ahead, so 20 blocks/s relative gives a
                // 2-block sweep.
                var carried = carriedVelocity(ground, groundVelocity, groundSpin, nowPosition);
                var velocity = ground.transformNormalInverse(
                        new Vector3d(nowVelocity).sub(carried));
                var movement = new Vector3d(velocity).mul(0.10);
                // Frame-only windows have no plot, so the section grid is centred on chunk (0, 0).
                var center = scene == null
                        ? new ChunkPos(0, 0) : scene.body().getPlot().getCenterChunk();
                var loadedBounds = scene == null ? null : scene.body().getPlot().getBoundingBox();
                // Vertical range reaches at least 128 below and 256 above the patch origin,
                // widened to the loaded plot bounds and clamped to the build limits. For example,
                // with originHeight 64 and no plot, the range is -192..192 clamped to the level.
                double bottom = Math.max(level.getMinBuildHeight(), Math.min(
                        -128L - patch.originHeight(),
                        loadedBounds == null ? Double.POSITIVE_INFINITY : loadedBounds.minY()));
                double top = Math.min(level.getMaxBuildHeight(), Math.max(
                        256L - patch.originHeight(),
                        loadedBounds == null ? Double.NEGATIVE_INFINITY
                                : loadedBounds.maxY() + 1.0));
                // An empty range puts nothing into next for this ship, so its CACHE and GEOMETRY
                // entries are pruned at the end of publish.
                if (bottom >= top) continue;
                // Region spans 512 blocks on each side of the centre chunk's minimum corner,
                // horizontally.
                var region = new AABB(center.getMinBlockX() - 512, bottom,
                        center.getMinBlockZ() - 512, center.getMinBlockX() + 512,
                        top, center.getMinBlockZ() + 512);
                var pivot = ground.transformPositionInverse(
                        ship.logicalPose().transformPosition(new Vector3d(
                                ship.getMassTracker().getCenterOfMass())));
                // Reach bounds how far any hull point can sit from the centre of mass: half the
                // hull diagonal plus the offset from the pivot to the hull's centre.
                double reach = Math.hypot(Math.hypot(hull.getXsize(), hull.getYsize()),
                        hull.getZsize()) * 0.5 + pivot.distance(
                        new Vector3d((hull.minX + hull.maxX) * 0.5,
                                (hull.minY + hull.maxY) * 0.5,
                                (hull.minZ + hull.maxZ) * 0.5));
                // Extra margin covers the arc swept by rotating for 0.10 s, capped at 2 radians.
                // For reach 10 and spin 5 rad/s this is 0.5 rad, so the hull grows by 1 + 5 = 6
                // blocks.
                AABB capture = hull.inflate(1.0 + reach * Math.min(2.0,
                        nowAngular.length() * 0.10));
                AABB query = capture.expandTowards(movement.x, movement.y, movement.z);
                // When the query misses the region, the ship gets an empty cached surface only if
                // it lies wholly above the region and inside its horizontal span. Otherwise its
                // cache entry is dropped and it gets no snapshot this round.
                if (!query.intersects(region)) {
                    if (query.minY >= region.maxY && query.minX >= region.minX
                            && query.maxX <= region.maxX && query.minZ >= region.minZ
                            && query.maxZ <= region.maxZ) {
                        var sky = new Surface(window, ground, groundVelocity, groundSpin,
                                List.of(), new ShipBuoyancy.Water(List.of()), geometry.boxes,
                                geometry.displacement, false);
                        next.put(ship.getUniqueId(), sky);
                        CACHE.put(ship.getUniqueId(), new Cached(sky, nowPosition,
                                nowOrientation, nowVelocity, nowAngular,
                                scene == null ? -1 : scene.collisionRevision(), scene,
                                hull));
                    } else CACHE.remove(ship.getUniqueId());
                    continue;
                }
                var blocks = new ArrayList<AABB>();
                var water = new ArrayList<AABB>();
                var requested = requests.computeIfAbsent(
                        window, k -> new LinkedHashSet<>());
                boolean early = false;
                double firstContact = Double.POSITIVE_INFINITY;
                // Only when some axis moves more than 0.5 block per 0.05 s (over 10 blocks/s) are
                // oriented hull parts built, so the section walk can stop early at the first
                // contact.
                boolean fastContact = needsSweep(velocity, 0.05);
                var currentParts = fastContact ? orientedHull(geometry.boxes,
                        ground, ship.logicalPose()) : List.<SweptOrientedBox.Box> of();
                for (var visit : SweptSectionPath.visit(capture, movement, region)) {
                    // Sections whose visit fraction lies past the earliest hull hit found so far
                    // are not walked; once a visit passes that point, the walk ends.
                    if (visit.fraction() > firstContact + 1.0e-9) break;
                    var cell = visit.cell();
                    var section = cell.box();
                    // Section centre relative to the centre chunk's x/z corner is mapped through
                    // the patch to a surface point. Its u, v and height are floor-divided into
                    // 16-block pages, so u = -0.5 gives page -1, not 0.
                    var local = new Vector3d(section.minX + 8.0 - center.getMinBlockX(),
                            section.minY + 8.0,
                            section.minZ + 8.0 - center.getMinBlockZ());
                    var point = patch.surface().fromBody(patch.toBody(local));
                    var key = new PageKey(patch.surface().body(), point.face(),
                            Math.floorDiv((long) Math.floor(point.u()), 16),
                            Math.floorDiv((long) Math.floor(point.v()), 16),
                            Math.floorDiv((long) Math.floor(point.height()), 16));
                    boolean nativeReady = scene != null
                            && scene.collisionSectionReady(cell.x(), cell.y(), cell.z());
                    // Sections the native scene already knows are empty are skipped without
                    // building shapes.
                    if (nativeReady && scene.collisionEmpty(key)) continue;
                    byte[] preview = nativeReady ? null : earlyPages.apply(window, key);
                    // Every section that is not native-ready is recorded as demanded, even when a
                    // preview was found, which also blocks surface reuse for this window next
                    // publish.
                    if (!nativeReady) requested.add(key);
                    // Without a preview, or when the page lies on a different cube face than the
                    // patch, the section contributes nothing.
                    if (!nativeReady && (preview == null
                            || key.face() != patch.face())) continue;
                    var cacheKey = new SectionKey(window, cell.x(), cell.y(), cell.z(),
                            nativeReady ? scene.revision(key) : -1,
                            nativeReady ? scene.collisionSectionIdentity(cell.x(), cell.y(), cell.z())
                                    : preview);
                    var shapes = SECTIONS.get(cacheKey);
                    if (shapes == null) {
                        var solid = new ArrayList<AABB>();
                        var wet = new ArrayList<AABB>();
                        var position = new BlockPos.MutableBlockPos();
                        var source = nativeReady
                                ? (LevelChunkSection) scene.collisionSectionIdentity(
                                cell.x(), cell.y(), cell.z()) : null;
                        // A preview that fails to decode aborts the whole publish with an
                        // unchecked exception.
                        if (!nativeReady) try {
                            source = palettes.decode(NativeTerrainPage.decode(preview));
                        } catch (IOException error) {
                            throw new IllegalStateException(
                                    "Early collision section", error);
                        }
                        // Decoded all-air sections are skipped; otherwise every block of the
                        // 16-cubed cell is visited.
                        if (source == null || !source.hasOnlyAir()) for (int x = (int) section.minX;
                                x < (int) section.maxX; x++) for (int z = (int) section.minZ;
                                z < (int) section.maxZ; z++) for (int y = (int) section.minY;
                                y < (int) section.maxY; y++) {
                            position.set(x, y, z);
                            // Native sections ask the scene for boxes at the world position.
                            // Preview sections use the block's shape at the origin, moved to the
                            // position, and add water shapes only for water fluids.
                            if (nativeReady) {
                                scene.collisionBoxes(position, solid);
                                scene.waterBoxes(position, wet);
                            } else {
                                var state = source.getBlockState(
                                        x & 15, y & 15, z & 15);
                                if (!state.isAir()) {
                                    for (var shape : state.getCollisionShape(
                                            EmptyBlockGetter.INSTANCE,
                                            BlockPos.ZERO).toAabbs()) solid.add(shape.move(position));
                                    if (state.getFluidState().is(FluidTags.WATER))
                                        for (var shape : state.getFluidState().getShape(
                                                EmptyBlockGetter.INSTANCE,
                                                BlockPos.ZERO).toAabbs()) wet.add(shape.move(position));
                                }
                            }
                        }
                        // Solid boxes are merged into fewer boxes anchored at the section corner;
                        // water boxes are kept as they are.
                        var merged = new VoxelCollisionMesh(
                                (int) section.minX, (int) section.minY, (int) section.minZ);
                        solid.forEach(merged::add);
                        shapes = new SectionShapes(merged.boxes(), List.copyOf(wet));
                        // Keeps at most one entry per window and cell, so a new revision or
                        // palette replaces the stale shapes instead of piling up beside them.
                        SECTIONS.keySet().removeIf(k -> k.window().equals(cacheKey.window())
                                && k.x() == cacheKey.x() && k.y() == cacheKey.y()
                                && k.z() == cacheKey.z());
                        if (SECTIONS.size() >= 512) {
                            SECTIONS.remove(SECTIONS.keySet().iterator().next());
                        }
                        SECTIONS.put(cacheKey, shapes);
                    }
                    // Any solid box from a preview marks the surface early, which makes step sweep
                    // it even at low speed.
                    if (!nativeReady && !shapes.solid().isEmpty()) early = true;
                    for (var solid : shapes.solid()) if (query.intersects(solid)) {
                        blocks.add(solid);
                        // For fast ships, each hull part is cast along the movement against each
                        // touching box, and the smallest hit fraction is kept to cut the section
                        // walk short.
                        if (fastContact) for (var part : currentParts) {
                            var hit = SweptOrientedBox.cast(part, movement, solid);
                            if (hit != null) firstContact = Math.min(
                                    firstContact, hit.fraction());
                        }
                    }
                    for (var wet : shapes.water()) if (query.intersects(wet)) water.add(wet);
                }
                var surface = new Surface(window, ground, groundVelocity, groundSpin,
                        List.copyOf(blocks), new ShipBuoyancy.Water(water), geometry.boxes,
                        geometry.displacement, early);
                next.put(ship.getUniqueId(), surface);
                CACHE.put(ship.getUniqueId(), new Cached(surface, nowPosition, nowOrientation,
                        nowVelocity, nowAngular, scene == null ? -1 : scene.collisionRevision(),
                        scene, hull));
            }
        }
        // Publishing order: snapshots first, then CACHE and GEOMETRY are pruned to ships that got
        // a surface, then demands are frozen into immutable sets.
        snapshots = Map.copyOf(next);
        CACHE.keySet().retainAll(next.keySet());
        GEOMETRY.keySet().retainAll(next.keySet());
        var immutable = new HashMap<UUID, Set<PageKey>>();
        requests.forEach((window, keys) -> immutable.put(window, Set.copyOf(keys)));
        demands = Map.copyOf(immutable);
    }

    /**
     * Transforms the eight plot corners through the ship pose and then back through the terrain
     * pose, and keeps their enclosing box. The max corner adds 1 because plot bounds are inclusive
     * block coordinates, so bounds 0..15 give corners at 0 and 16. The result is shrunk by 0.001
     * on each side.
     */
    static AABB box(ServerSubLevel ship, Pose3d terrain, Pose3d pose) {
        var bounds = ship.getPlot().getBoundingBox();
        var min = new Vector3d(Double.POSITIVE_INFINITY);
        var max = new Vector3d(Double.NEGATIVE_INFINITY);
        for (double x : new double[] {bounds.minX(), bounds.maxX() + 1.0}) {
            for (double y : new double[] {bounds.minY(), bounds.maxY() + 1.0}) {
                for (double z : new double[] {bounds.minZ(), bounds.maxZ() + 1.0}) {
                    var point = terrain.transformPositionInverse(
                            pose.transformPosition(new Vector3d(x, y, z)));
                    min.min(point);
                    max.max(point);
                }
            }
        }
        return new AABB(min.x, min.y, min.z, max.x, max.y, max.z).deflate(0.001);
    }

    /** Whether the hull currently overlaps terrain blocks of its own window. */
    public static boolean embedded(ServerSubLevel ship) {
        // The ship's tag window must match the snapshot's window, since the ship may have changed
        // windows after the snapshot was built.
        Surface surface = snapshots.get(ship.getUniqueId());
        if (surface == null || surface.blocks.isEmpty() || ship.isRemoved()) return false;
        var tag = ship.getUserDataTag();
        if (tag == null || !tag.hasUUID("StellarHugeShipWindow")
                || !surface.window.equals(tag.getUUID("StellarHugeShipWindow"))) return false;
        for (var hull : orientedHull(surface, ship.logicalPose())) {
            for (var block : surface.blocks) {
                // Each hull part is tested against each terrain box with a 0.035 tolerance.
                if (SweptOrientedBox.overlaps(hull, block, 0.035)) return true;
            }
        }
        return false;
    }

    /** Whether the ship moves gently relative to the ground and has upward-facing terrain just below. */
    public static boolean touchdown(ServerSubLevel ship) {
        Surface surface = snapshots.get(ship.getUniqueId());
        var tag = ship.getUserDataTag();
        if (surface == null || surface.blocks.isEmpty() || ship.isRemoved() || tag == null
                || !tag.hasUUID("StellarHugeShipWindow")
                || !surface.window.equals(tag.getUUID("StellarHugeShipWindow"))) return false;
        var handle = RigidBodyHandle.of(ship);
        if (handle == null || !handle.isValid()) return false;
        // Motion is judged relative to the ground, both linear (ground frame, carried velocity
        // removed) and angular (ground spin removed).
        var groundLocal = surface.terrain.transformNormalInverse(
                handle.getLinearVelocity(new Vector3d())
                        .sub(carriedVelocity(surface.terrain, surface.velocity, surface.spin,
                                new Vector3d(ship.logicalPose().position()))));
        if (!SurfaceCabinExit.touchdownMotion(groundLocal,
                handle.getAngularVelocity(new Vector3d()).sub(surface.spin))) return false;
        // Each hull part is cast 0.08 blocks straight down in the ground frame; a hit counts only
        // if its normal has an upward component above 0.5.
        var step = new Vector3d(0.0, -0.08, 0.0);
        for (var hull : orientedHull(surface, ship.logicalPose())) {
            for (var block : surface.blocks) {
                var hit = SweptOrientedBox.cast(hull, step, block);
                if (hit != null && hit.normal().y > 0.5) return true;
            }
        }
        return false;
    }

    /** Sweeps the hull against the terrain and limits the velocity at the first contact. */
    public static void step(ServerSubLevel ship, RigidBodyHandle handle, double seconds) {
        Surface surface = snapshots.get(ship.getUniqueId());
        var tag = ship.getUserDataTag();
        if (surface == null || tag == null || !tag.hasUUID("StellarHugeShipWindow")
                || !surface.window.equals(tag.getUUID("StellarHugeShipWindow"))) return;
        // Uses the pose the physics pipeline currently holds rather than the logical pose.
        var pose = SubLevelPhysicsSystem.require(ship.getLevel()).getPipeline()
                .readPose(ship, new Pose3d(ship.logicalPose()));
        var velocity = handle.getLinearVelocity(new Vector3d());
        var groundVelocity = surface.terrain.transformNormalInverse(
                new Vector3d(velocity).sub(carriedVelocity(surface.terrain, surface.velocity, surface.spin,
                        new Vector3d(pose.position()))));
        // Ships carrying an antimatter payload and moving faster than 0.25 relative to the ground
        // report their first swept hit this step. The relative velocity and hit normal are passed
        // to the deflection runtime in world frame, and the labelled break ends both loops after
        // that hit.
        if (AntimatterBombs.hasPayload(ship) && groundVelocity.lengthSquared() > 0.25 * 0.25) {
            var movement = new Vector3d(groundVelocity).mul(seconds);
            SEARCH: for (var part : orientedHull(surface, pose)) {
                for (var block : surface.blocks) {
                    var hit = SweptOrientedBox.cast(part, movement, block);
                    if (hit == null) continue;
                    var normal = surface.terrain.transformNormal(
                            new Vector3d(hit.normal()));
                    DeflectionRuntime.planetContact(ship,
                            tag.getInt("StellarAscentGravityOwner"),
                            new Vector3d(velocity).sub(carriedVelocity(
                                    surface.terrain, surface.velocity, surface.spin,
                                    new Vector3d(pose.position()))), normal);
                    break SEARCH;
                }
            }
        }
        // Slow ships are left to native collision unless the surface is early, because preview
        // terrain exists only in this snapshot.
        if (!needsSweep(groundVelocity, seconds) && !surface.early) return;
        var movement = new Vector3d(groundVelocity).mul(seconds);
        SweptBodyContact.Hit nearest = null;
        var parts = orientedHull(surface, pose);
        var pivot = surface.terrain.transformPositionInverse(pose.transformPosition(
                new Vector3d(ship.getMassTracker().getCenterOfMass())));
        double angle = handle.getAngularVelocity(new Vector3d()).length() * seconds;
        for (var part : parts) {
            // When descending, terrain boxes are inflated so that rotation during the step cannot
            // swing a part into them. With a part centre 4 blocks from the pivot, half-extent
            // length 1 and angle 0.1 rad, the inflation is 0.5.
            double clearance = groundVelocity.y < 0.0 ? (part.center().distance(pivot)
                    + part.half().length()) * Math.min(2.0, angle) : 0.0;
            for (var block : surface.blocks) {
                var hit = SweptOrientedBox.cast(part, movement, block.inflate(clearance));
                if (hit != null && (nearest == null || hit.fraction() < nearest.fraction())) {
                    nearest = hit;
                }
            }
        }
        if (nearest == null) return;
        if (Boolean.getBoolean("stellarascent.hugeClientCoarseEntry") && surface.early)
            earlyContacts.incrementAndGet();
        // Fast path: the ship is teleported to just before the hit (fraction minus 1e-5) along the
        // world movement. Its velocity and spin are then changed by the deltas that leave it
        // moving exactly with the ground.
        if (needsSweep(groundVelocity, seconds)) {
            var at = new Vector3d(pose.position()).fma(
                    seconds * Math.max(0.0, nearest.fraction() - 1.0e-5),
                    surface.terrain.transformNormal(new Vector3d(groundVelocity)));
            handle.teleport(at, pose.orientation());
            handle.addLinearAndAngularVelocity(
                    new Vector3d(carriedVelocity(surface.terrain, surface.velocity, surface.spin,
                            new Vector3d(pose.position()))).sub(velocity),
                    new Vector3d(surface.spin).sub(
                            handle.getAngularVelocity(new Vector3d())));
            return;
        }
        // Both diagnostic flags share reported, so with both set only this first message prints
        // for a newly contacted window.
        if (Boolean.getBoolean("stellarascent.hugeClientRocketCutoff")
                && !surface.window.equals(reported)) {
            reported = surface.window;
            StellarAscent.LOGGER.info("ROCKET CUTOFF FIRST VOXEL CONTACT: "
                            + "solid={} fraction={} normal={} velocity={} centre={}",
                    surface.blocks.size(), nearest.fraction(), nearest.normal(),
                    velocity, pose.transformPosition(
                            new Vector3d(ship.getMassTracker().getCenterOfMass())));
        }
        if (Boolean.getBoolean("stellarascent.hugeClientShipOnly")
                && !surface.window.equals(reported)) {
            reported = surface.window;
            StellarAscent.LOGGER.info("HUGE NATIVE TERRAIN SWEEP: window={} blocks={} "
                    + "fraction={} velocity={}", surface.window, surface.blocks.size(),
                    nearest.fraction(), velocity);
        }
        // Slow early path: constrain limits the ground-frame velocity at the contact normal up to
        // the hit fraction, and only the linear velocity is corrected.
        var safe = SweptBodyContact.constrain(groundVelocity, nearest.normal(),
                Math.max(0.0, nearest.fraction() - 1.0e-5));
        // turns safe into a world velocity in place
        surface.terrain.transformNormal(safe)
                .add(carriedVelocity(surface.terrain, surface.velocity, surface.spin,
                        new Vector3d(pose.position())));
        handle.addLinearAndAngularVelocity(safe.sub(velocity), new Vector3d());
    }

    /**
     * Velocity of a point riding the ground: v + spin × (point − ground origin). With spin (0,1,0)
     * and offset (2,0,0) this adds (0,0,-2).
     */
    static Vector3d carriedVelocity(Pose3d terrain, Vector3d velocity, Vector3d spin,
            Vector3d point) {
        return new Vector3d(spin).cross(new Vector3d(point).sub(terrain.position())).add(velocity);
    }

    /** Clips a player's movement against the early preview terrain of its window. */
    public static Vec3 earlyPlayer(Entity entity, Vec3 movement) {
        // Players without physics, spectators and passengers are left untouched, as are players
        // with no window.
        if (!(entity instanceof ServerPlayer player) || entity.noPhysics
                || entity.isSpectator() || entity.isPassenger()) return movement;
        UUID window = HugeWorldRuntime.frameId(player);
        if (window == null) return movement;
        // Every early surface of the player's window clips in turn, each starting from the
        // movement the previous one left.
        for (var surface : snapshots.values()) {
            if (!surface.early || !surface.window.equals(window)) continue;
            var box = entity.getBoundingBox();
            var min = new Vector3d(Double.POSITIVE_INFINITY);
            var max = new Vector3d(Double.NEGATIVE_INFINITY);
            // The player's world box corners are taken into the ground frame only; no ship pose is
            // involved here.
            for (double x : new double[] {box.minX, box.maxX})
                for (double y : new double[] {box.minY, box.maxY})
                    for (double z : new double[] {box.minZ, box.maxZ}) {
                        var point = surface.terrain.transformPositionInverse(new Vector3d(x, y, z));
                        min.min(point);
                        max.max(point);
                    }
            var hull = new AABB(min.x, min.y, min.z, max.x, max.y, max.z).deflate(1.0e-5);
            var step = surface.terrain.transformNormalInverse(
                    new Vector3d(movement.x, movement.y, movement.z));
            // Up to three sliding passes, each cut at the nearest hit and constrained along its
            // normal, so the player can slide along a second or third face.
            for (int pass = 0; pass < 3; pass++) {
                SweptBodyContact.Hit nearest = null;
                for (var block : surface.blocks) {
                    var hit = SweptBlockContact.cast(hull, step, block);
                    if (hit != null && (nearest == null
                            || hit.fraction() < nearest.fraction())) nearest = hit;
                }
                if (nearest == null) break;
                step = SweptBodyContact.constrain(step, nearest.normal(),
                        Math.max(0.0, nearest.fraction() - 1.0e-6));
            }
            surface.terrain.transformNormal(step);
            movement = new Vec3(step.x, step.y, step.z);
        }
        return movement;
    }

    /**
     * True when the largest axis component of the displacement over the interval exceeds half a
     * block; velocity (12,0,0) over 0.05 s gives 0.6, so it sweeps.
     */
    static boolean needsSweep(Vector3dc velocity, double seconds) {
        return Math.max(Math.abs(velocity.x()), Math.max(
                Math.abs(velocity.y()), Math.abs(velocity.z()))) * seconds > 0.5;
    }

    /**
     * Empties every snapshot, demand and cache and forgets the logged window, so the next publish
     * rebuilds all surfaces and geometry from scratch.
     */
    public static void clear() {
        snapshots = Map.of();
        demands = Map.of();
        SECTIONS.clear();
        CACHE.clear();
        GEOMETRY.clear();
        reported = null;
    }

    /** Applies buoyancy from nearby water, using the gravity at the ship's centre of mass. */
    public static void buoyancy(ServerSubLevel ship, RigidBodyHandle handle, double seconds) {
        // Gravity is sampled at the world-space centre of mass, using the ship's velocity and its
        // tagged window, and then handed to the overload below.
        Surface surface = snapshots.get(ship.getUniqueId());
        if (surface == null || surface.water.isEmpty()) return;
        var pose = ship.logicalPose();
        var center = pose.transformPosition(
                new Vector3d(ship.getMassTracker().getCenterOfMass()));
        var v = handle.getLinearVelocity(new Vector3d());
        var tag = ship.getUserDataTag();
        if (tag == null || !tag.hasUUID("StellarHugeShipWindow")
                || !surface.window.equals(tag.getUUID("StellarHugeShipWindow"))) return;
        var g = HugeShipPhysics.acceleration(ship.getLevel(),
                new net.minecraft.world.phys.Vec3(center.x, center.y, center.z),
                new net.minecraft.world.phys.Vec3(v.x, v.y, v.z),
                tag.getUUID("StellarHugeShipWindow"));
        buoyancy(ship, handle, seconds, new Vector3d(g.x, g.y, g.z));
    }

    static void buoyancy(ServerSubLevel ship, RigidBodyHandle handle, double seconds,
            Vector3d gravity) {
        var surface = snapshots.get(ship.getUniqueId());
        if (surface == null || surface.water.isEmpty()) return;
        // Like step, reads the pipeline's current pose rather than the logical one.
        var pose = SubLevelPhysicsSystem.require(ship.getLevel()).getPipeline()
                .readPose(ship, new Pose3d(ship.logicalPose()));
        var center = pose.transformPosition(
                new Vector3d(ship.getMassTracker().getCenterOfMass()));
        var localCenter = surface.terrain.transformPositionInverse(new Vector3d(center));
        // Displacement boxes are placed in the ground frame and intersected with the snapshot's
        // water; a submerged volume of 1e-12 or less does nothing.
        var wet = ShipBuoyancy.submerged(
                orientedHull(surface.displacement, surface.terrain, pose), surface.water);
        if (wet.volume() <= 1.0e-12) return;
        var relative = new Vector3d(handle.getLinearVelocity(new Vector3d())).sub(
                carriedVelocity(surface.terrain, surface.velocity, surface.spin, center));
        surface.terrain.transformNormalInverse(relative);
        // The impulse is computed in the ground frame, then rotated to world and into the ship's
        // local orientation before being applied.
        var impulse = ShipBuoyancy.impulse(ship.getMassTracker().getMass(), wet,
                surface.terrain.transformNormalInverse(new Vector3d(gravity)), relative,
                localCenter, seconds);
        surface.terrain.transformNormal(impulse.linear());
        surface.terrain.transformNormal(impulse.angular());
        pose.orientation().transformInverse(impulse.linear());
        pose.orientation().transformInverse(impulse.angular());
        handle.applyLinearAndAngularImpulse(impulse.linear(), impulse.angular(), true);
        var spin = handle.getAngularVelocity(new Vector3d());
        // Spin is scaled by exp(-2·f·seconds), where f is the submerged fraction of the
        // displacement volume capped at 1. Fully submerged over 0.05 s this keeps about 90.5% of
        // the spin.
        double total = surface.displacement.stream()
                .mapToDouble(b -> b.getXsize() * b.getYsize() * b.getZsize()).sum();
        handle.addLinearAndAngularVelocity(new Vector3d(), spin.mul(Math.expm1(-2.0
                * Math.min(1.0, wet.volume() / Math.max(1.0e-9, total)) * seconds)));
    }

    private static List<SweptOrientedBox.Box> orientedHull(Surface surface,
            Pose3d pose) {
        return orientedHull(surface.hull, surface.terrain, pose);
    }

    private static List<SweptOrientedBox.Box> orientedHull(List<AABB> boxes,
            Pose3d terrain, Pose3d pose) {
        // Orientation of the ship relative to the ground; each box centre is carried through the
        // ship pose and back through the inverse ground pose.
        var orientation = new Quaterniond(terrain.orientation()).conjugate()
                .mul(pose.orientation());
        var result = new ArrayList<SweptOrientedBox.Box>(boxes.size());
        for (var box : boxes) {
            var center = terrain.transformPositionInverse(pose.transformPosition(new Vector3d(
                    (box.minX + box.maxX) * 0.5, (box.minY + box.maxY) * 0.5,
                    (box.minZ + box.maxZ) * 0.5)));
            result.add(SweptOrientedBox.box(box, center, orientation));
        }
        return result;
    }

    /**
     * Returns the previous instance when the chunk count and every chunk's cabin revision match.
     * That identity is what publish's hull-list check relies on for reuse.
     */
    private static Geometry geometry(ServerSubLevel ship) {
        List<LevelChunk> chunks = ship.getPlot().getLoadedChunks().stream()
                .map(holder -> holder.getChunk()).toList();
        var previous = GEOMETRY.get(ship.getUniqueId());
        if (previous != null && chunks.size() == previous.versions.size()
                && chunks.stream().allMatch(chunk -> Objects.equals(
                previous.versions.get(chunk),
                ((CabinChunkRevision) chunk).stellarAscent$cabinRevision()))) {
            return previous;
        }
        var versions = new IdentityHashMap<LevelChunk, Long>();
        var boxes = new ArrayList<AABB>();
        var displacementSolid = new ArrayList<AABB>();
        var bounds = ship.getPlot().getBoundingBox();
        var position = new BlockPos.MutableBlockPos();
        for (var chunk : chunks) {
            versions.put(chunk,
                    ((CabinChunkRevision) chunk).stellarAscent$cabinRevision());
            for (int sy = 0; sy < chunk.getSections().length; sy++) {
                var section = chunk.getSection(sy);
                if (section.hasOnlyAir()) continue;
                int bottom = chunk.getSectionYFromSectionIndex(sy) * 16;
                var merged = new VoxelCollisionMesh(chunk.getPos().getMinBlockX(), bottom,
                        chunk.getPos().getMinBlockZ());
                // Only rows inside the plot's vertical bounds are scanned; x and z cover the whole
                // chunk.
                for (int y = Math.max(bottom, bounds.minY());
                        y <= Math.min(bottom + 15, bounds.maxY()); y++) {
                    for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) {
                        var state = section.getBlockState(x, y & 15, z);
                        if (state.isAir()) continue;
                        position.set(chunk.getPos().getMinBlockX() + x, y,
                                chunk.getPos().getMinBlockZ() + z);
                        // Blocks that supply a sub-level collision shape use it; all others use
                        // their normal collision shape under the Sable context.
                        var shape = state.getBlock() instanceof BlockSubLevelCollisionShape extension
                                ? extension.getSubLevelCollisionShape(ship.getLevel(), state)
                                : state.getCollisionShape(ship.getLevel(), position,
                                SableCollisionContext.get());
                        for (var box : shape.toAabbs()) {
                            var placed = box.move(position);
                            merged.add(placed);
                            // Raw boxes go to displacement, and merged boxes go to the hull. Each
                            // shrinks by at most 0.001 and at most a tenth of its thinnest side,
                            // so thin shapes stay positive: a 0.005-thick slab shrinks by 0.0005.
                            displacementSolid.add(placed.deflate(Math.min(0.001,
                                    Math.min(box.getXsize(), Math.min(box.getYsize(),
                                            box.getZsize())) * 0.1)));
                        }
                    }
                }
                for (var box : merged.boxes()) {
                    boxes.add(box.deflate(Math.min(0.001, Math.min(box.getXsize(),
                            Math.min(box.getYsize(), box.getZsize())) * 0.1)));
                }
            }
        }
        var solid = List.copyOf(boxes);
        // Displacement boxes are derived from the plot bounds (max plus 1, since bounds are
        // inclusive) and the raw solid boxes.
        var result = new Geometry(solid, HullDisplacement.boxes(
                new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                        bounds.maxX() + 1.0, bounds.maxY() + 1.0, bounds.maxZ() + 1.0),
                displacementSolid), versions);
        GEOMETRY.put(ship.getUniqueId(), result);
        return result;
    }
    /**
     * Static-only holder; no instances are created.
     */
    private ShipTerrainContact() {
    }
}
