/*
 * Clamps an entity's per-tick movement against the block collision shapes of Sable sub-levels,
 * working in each body's local block frame. For each body, constrain maps the entity box into
 * local space through a start pose and the current pose, and pushes it out of any overlap it
 * already has. It then sweeps the box along the local displacement, sliding on the nearest hits
 * for up to three passes, and maps the end point back to world space. The resolved movement, plus
 * each hit's normal and carried surface velocity (recorded on the client for passive-contact
 * entities), goes into a per-thread record that landingVelocity later reads and clears, so
 * landingVelocity depends on constrain having run earlier on the same thread and tick. bodyFits
 * separately tests a rotated body box against cabin geometry that is cached per sub-level.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.client.ClientSpacewalk;
import com.obrolio.stellarascent.client.FreeFlightCamera;
import com.obrolio.stellarascent.client.HugeShipFrames;
import com.obrolio.stellarascent.client.NativeMotionClock;
import com.obrolio.stellarascent.physics.CelestialProtection;
import com.obrolio.stellarascent.physics.PassiveSpaceContact;
import com.obrolio.stellarascent.physics.PlanetWalking;
import com.obrolio.stellarascent.physics.PlayerCollisionShape;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Continuous player and mob collision against Sable sub-levels for Stellar
 * Ascent's multi-section ships.
 *
 * <p>
 * The swept hull starts in the body's previous pose (for moving hulls) and
 * ends in its current logical pose; each block AABB is tested in that one
 * local frame.
 */
public final class NativePlayerSweep {

    /**
     * Whether a player sitting in a ship cabin is making no movement, in
     * which case the zero displacement is kept as is.
     */
    public static boolean stationaryCabin(final Entity entity, final Vec3 motion) {
        // A squared length above 1e-20 (about 1e-10 blocks) counts as real motion, so the entity
        // is not treated as stationary.
        if (motion.lengthSqr() > 1.0e-20) return false;
        // On the server, only players can be cabin occupants, and their server-side spacewalk
        // state decides.
        if (entity instanceof ServerPlayer server) return HugeSpacewalk.cabin(server);
        return entity.level().isClientSide
                && entity instanceof Player client
                && ClientSpacewalk.cabin(client);
    }

    /**
     * One resolved hit: the world-space surface normal and the body's surface velocity at the
     * contact point.
     */
    private record Contact(Vec3 normal, Vec3 velocity) {
    }

    /**
     * The last constrain result for this thread: the entity, tick and step it ran in, its starting
     * position, the requested and resolved movement, and the same hits list that constrain appends
     * to while sweeping.
     */
    private record Contacts(UUID owner, int tick, long step, Vec3 start,
                            Vec3 requested, Vec3 resolved, List<Contact> hits) {
    }

    /**
     * Being a ThreadLocal, client and server threads each keep their own record.
     */
    private static final ThreadLocal<Contacts> contacts = new ThreadLocal<>();

    /**
     * Consumes the contacts recorded by {@link #constrain} for this entity and
     * tick. Large requested movements take the first contact's velocity;
     * otherwise the velocity lands against every contact in turn. Without
     * matching contacts this falls back to the generic contact velocity.
     */
    public static Vec3 landingVelocity(final Entity entity, final Vec3 velocity,
                                       final Vec3 requested, final Vec3 actual) {
        final Contacts found = contacts.get();
        // The record is removed before it is checked, so it is consumed at most once, even when it
        // belongs to another entity or tick.
        contacts.remove();
        if (found == null
                || !found.owner().equals(entity.getUUID())
                || found.tick() != entity.tickCount
                || found.hits().isEmpty()) {
            return PlayerCollisionShape.contactVelocity(velocity, requested, actual);
        }
        // The 64 is a squared length, so a requested movement of 8 blocks or more in a tick takes
        // the first contact's velocity outright.
        if (found.requested().lengthSqr() >= 64.0D) {
            return found.hits().getFirst().velocity();
        }

        // Hits apply in recording order, and each landing starts from the previous landing's
        // output.
        Vec3 result = velocity;
        for (final Contact hit : found.hits()) {
            result = PassiveSpaceContact.land(result, hit.velocity(), hit.normal());
        }
        return result;
    }

    /**
     * Returns the movement adjusted against every sub-level the entity may touch and stores the
     * result and contacts for landingVelocity. Each body's sweep starts from the result left by
     * the bodies before it.
     */
    public static Vec3 constrain(final Entity entity, final Vec3 movement) {
        final Contacts previous = contacts.get();
        // Client calls are told apart by the motion clock's step id and server calls by game time,
        // so repeated sub-steps within one tick do not match each other.
        final long stepId = entity.level().isClientSide
                ? NativeMotionClock.stepId() : entity.level().getGameTime();
        // A call counts as a repeat only when it passes back exactly the movement the same entity,
        // tick, step and start resolved to last time; that output is returned without sweeping
        // again.
        if (previous != null
                && previous.owner().equals(entity.getUUID())
                && previous.tick() == entity.tickCount
                && previous.step() == stepId
                && previous.start().equals(entity.position())
                && previous.resolved().equals(movement)) {
            // This step already resolved to exactly this movement; keep it.
            return movement;
        }

        final Vec3 start = entity.position();
        final ArrayList<Contact> hits = new ArrayList<>();
        // A hit-free record is stored before any early return, so skipped entities still clear
        // older contacts, and landingVelocity then uses the generic contact velocity.
        contacts.set(new Contacts(entity.getUUID(), entity.tickCount, stepId,
                start, movement, movement, hits));
        if (stationaryCabin(entity, movement)) return movement;

        // A non-player sweeps only if it is a mob or item entity in a huge-format world, moves at
        // least 0.5 blocks (0.25 squared) and is not already inside a sub-level.
        final boolean mobSweep = (entity instanceof Mob || entity instanceof ItemEntity)
                                 && HugeWorldFormat.enabled(entity.level())
                                 && movement.lengthSqr() >= 0.25D
                                 && Sable.HELPER.getContaining(entity) == null;
        // Players always proceed unless they have no physics, are spectating or are riding
        // something.
        if ((!(entity instanceof Player) && !mobSweep)
            || entity.noPhysics
            || entity.isSpectator()
            || entity.isPassenger()) {
            return movement;
        }

        final SubLevelContainer container = SubLevelContainer.getContainer(entity.level());
        if (container == null) return movement;

        Vec3 result = movement;
        final boolean planetaryWalker = PlanetWalking.active(entity);
        for (final SubLevel body : container.getAllSubLevels()) {
            if (body.isRemoved() || !NativeSceneIsolation.allows(entity, body)) continue;
            final Pose3d pose = body.logicalPose();
            AABB box = entity.getBoundingBox();
            // For a planet walker, an unprotected body is skipped when nativeContact accepts the
            // path from the old position in the last pose to the target in the current pose.
            if (planetaryWalker && !CelestialProtection.protectedBody(body)) {
                final Vector3d from = body.lastPose().transformPositionInverse(new Vector3d(
                        entity.getX(), entity.getY(), entity.getZ()));
                final Vector3d to = pose.transformPositionInverse(new Vector3d(
                        entity.getX() + result.x,
                        entity.getY() + result.y,
                        entity.getZ() + result.z));
                if (PlanetWalking.nativeContact(from, to)) continue;
            }
            // A moving hull needs an active passive-contact entity, an unprotected body, and no
            // cabin on either side; the sweep then starts in the last pose, so the body's own
            // motion becomes part of the local displacement.
            final boolean movingHull = PassiveSpaceContact.active(entity)
                                       && !CelestialProtection.protectedBody(body)
                                       && (!(entity instanceof ServerPlayer server)
                                           || !HugeSpacewalk.cabin(server))
                                       && (!entity.level().isClientSide
                                           || !ClientSpacewalk.cabin((Player) entity));
            final Pose3dc startPose = movingHull ? body.lastPose() : pose;

            // Client free flight uses the body bounds rotated to the camera's
            // body orientation.
            if (entity.level().isClientSide
                && PassiveSpaceContact.active(entity)
                && FreeFlightCamera.active(entity)) {
                box = PlayerCollisionShape.bounds(entity.position(),
                        entity.getBbWidth(), entity.getBbHeight(),
                        FreeFlightCamera.bodyRotation(1.0F));
            }

            // The local hull bounds all eight world box corners mapped into the start pose, so
            // under rotation it is larger than the box; the 1e-5 deflate stops faces that only
            // touch from counting as overlap.
            Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
            Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
            for (final double x : new double[]{box.minX, box.maxX}) {
                for (final double y : new double[]{box.minY, box.maxY}) {
                    for (final double z : new double[]{box.minZ, box.maxZ}) {
                        final Vector3d point = startPose.transformPositionInverse(new Vector3d(x, y, z));
                        min.min(point);
                        max = max.max(point);
                    }
                }
            }
            AABB hull = new AABB(min.x, min.y, min.z, max.x, max.y, max.z).deflate(1.0e-5D);
            // Plot bounds are inclusive block coordinates, so adding 1 to each max covers the last
            // block fully.
            final BoundingBox3ic bounds = body.getPlot().getBoundingBox();
            final AABB region = new AABB(bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX() + 1.0D, bounds.maxY() + 1.0D, bounds.maxZ() + 1.0D);
            // The same corner mapping done with the current pose tests overlap where the entity
            // stands now.
            Vector3d currentMin = new Vector3d(Double.POSITIVE_INFINITY);
            Vector3d currentMax = new Vector3d(Double.NEGATIVE_INFINITY);
            for (final double x : new double[]{box.minX, box.maxX}) {
                for (final double y : new double[]{box.minY, box.maxY}) {
                    for (final double z : new double[]{box.minZ, box.maxZ}) {
                        final Vector3d point = pose.transformPositionInverse(
                                new Vector3d(x, y, z));
                        currentMin.min(point);
                        currentMax = currentMax.max(point);
                    }
                }
            }
            AABB overlapHull = new AABB(currentMin.x, currentMin.y, currentMin.z,
                    currentMax.x, currentMax.y, currentMax.z).deflate(1.0e-5D);
            if (overlapHull.intersects(region)) {
                final Vector3d escape = overlapEscape(body, overlapHull, region, entity);
                if (escape != null && escape.lengthSquared() > 1.0e-12D) {
                    // The escape is local, so it is rotated (not translated) into world space; the
                    // local hull shifts by the same local vector.
                    final Vector3d worldEscape = pose.orientation().transform(new Vector3d(escape));
                    result = result.add(worldEscape.x, worldEscape.y, worldEscape.z);
                    hull = hull.move(escape.x, escape.y, escape.z);
                }
            }
            // The step runs from the start pose to the current pose. For example, if the body
            // translates +1 in x while the entity stays still, localEnd is localStart minus 1 in
            // x, and the step is -1 x.
            final Vec3 localStart = startPose.transformPositionInverse(entity.position());
            final Vec3 localEnd = pose.transformPositionInverse(entity.position().add(result));
            Vector3d step = new Vector3d(localEnd.x - localStart.x, localEnd.y - localStart.y,
                    localEnd.z - localStart.z);
            boolean touched = false;
            // The whole body is skipped when the swept hull never reaches its plot region.
            if (!hull.expandTowards(step.x, step.y, step.z).intersects(region)) continue;

            // Cast, then slide along the hit surface; a few bounded passes let
            // the slide meet a further wall.
            for (int pass = 0; pass < 3; pass++) {
                SweptBodyContact.Hit nearest = null;
                // The slight inflate keeps blocks that only touch the swept path's edge in the
                // scan.
                final AABB query = hull.expandTowards(step.x, step.y, step.z).inflate(1.0e-5D);
                final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
                for (final SweptSectionPath.Visit visit :
                        SweptSectionPath.visit(hull, step, region)) {
                    // Once a hit is known, sections entered more than 1e-6 past its fraction are
                    // not scanned.
                    if (nearest != null
                            && visit.fraction() > nearest.fraction() + 1.0e-6D) break;
                    final SweptSectionPath.Cell cell = visit.cell();
                    // Plot chunks are looked up by the ship's local chunk
                    // coordinates.
                    final LevelChunk chunk = body.getPlot().getChunk(
                            body.getPlot().toLocal(new ChunkPos(cell.x(), cell.z())));
                    if (chunk == null) continue;
                    final AABB part = query.intersect(cell.box());
                    // Scanning floor(min) to ceil(max) covers every block the part touches; for
                    // example, x from 2.3 to 4.0 scans columns 2 and 3.
                    for (int x = (int) Math.floor(part.minX); x < (int) Math.ceil(part.maxX); x++)
                        for (int y = (int) Math.floor(part.minY); y < (int) Math.ceil(part.maxY); y++)
                            for (int z = (int) Math.floor(part.minZ); z < (int) Math.ceil(part.maxZ); z++) {
                                cursor.set(x, y, z);
                                final BlockState state = chunk.getBlockState(cursor);
                                if (state.isAir()) continue;
                                for (final AABB solid : state.getCollisionShape(
                                        entity.level(), cursor).toAabbs()) {
                                    final SweptBodyContact.Hit hit =
                                            SweptBlockContact.cast(hull, step, solid.move(cursor));
                                    if (hit != null && (nearest == null || hit.fraction() < nearest.fraction()))
                                        nearest = hit;
                                }
                            }
                }
                // With no hit, the current step stands unchanged.
                if (nearest == null) break;
                touched = true;
                if (entity.level().isClientSide
                        && Boolean.getBoolean("stellarascent.hugeClientSpacewalk")
                        && HugeSpacewalkValidation.spinContactTest) {
                    // Counts resolved contacts for the spin-contact validation.
                    HugeSpacewalkValidation.spinContacts++;
                }
                // Record the carried surface velocity from this same cast.
                if (entity.level().isClientSide && PassiveSpaceContact.active(entity)) {
                    // The hit normal is local, so it is rotated into world space for landing.
                    final Vector3d normal = pose.transformNormal(
                            new Vector3d(nearest.normal())).normalize();
                    // The contact point is the local start plus the step scaled by the hit
                    // fraction.
                    final Vector3d at = new Vector3d(localStart.x, localStart.y, localStart.z)
                            .add(new Vector3d(step).mul(nearest.fraction()));
                    Vector3d carried = entity.level().isClientSide
                            ? HugeShipFrames.pointVelocity(body.getUniqueId(), at, NativeMotionClock.current())
                            : null;
                    // Sable's body velocity is used when the ship frames give no point velocity.
                    if (carried == null) {
                        carried = Sable.HELPER.getVelocity(
                                entity.level(), body, at, new Vector3d());
                    }
                    hits.add(new Contact(new Vec3(normal.x, normal.y, normal.z),
                            new Vec3(carried.x, carried.y, carried.z)));
                }
                // The step is cut just short of the hit (fraction minus 1e-6, never below zero)
                // and constrained against the normal; the next pass casts what remains.
                step = SweptBodyContact.constrain(step, nearest.normal(),
                        Math.max(0.0D, nearest.fraction() - 1.0e-6D));
            }
            // Only a touched body replaces the result, with its local end mapped back through the
            // current pose; otherwise the result, including any escape push, carries on unchanged.
            if (touched) {
                final Vector3d end = pose.transformPosition(new Vector3d(
                        localStart.x, localStart.y, localStart.z).add(step));
                result = new Vec3(end.x - entity.getX(), end.y - entity.getY(), end.z - entity.getZ());
            }
        }
        // Final ship terrain adjustment before the result is recorded.
        result = ShipTerrainContact.earlyPlayer(entity, result);
        // The original request stays in the record beside the resolved result, which lets the
        // repeat check and landingVelocity match it.
        contacts.set(new Contacts(entity.getUUID(), entity.tickCount, stepId,
                start, movement, result, hits));
        return result;
    }

    /**
     * When the local hull already overlaps ship blocks, returns the smallest
     * axis-aligned local push that clears one of them, or null if none.
     */
    private static Vector3d overlapEscape(final SubLevel body, final AABB hull,
                                          final AABB region, final Entity entity) {
        // The inflated query only gathers candidate blocks; the overlap test below uses the bare
        // hull, so shapes that merely touch produce no push.
        final AABB query = hull.inflate(1.0e-6D);
        final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Vector3d best = null;
        double bestLen = Double.POSITIVE_INFINITY;
        for (final SweptSectionPath.Visit visit :
                SweptSectionPath.visit(hull, new Vector3d(), region)) {
            final SweptSectionPath.Cell cell = visit.cell();
            final LevelChunk chunk = body.getPlot().getChunk(
                    body.getPlot().toLocal(new ChunkPos(cell.x(), cell.z())));
            if (chunk == null) continue;
            final AABB part = query.intersect(cell.box());
            for (int x = (int) Math.floor(part.minX); x < (int) Math.ceil(part.maxX); x++)
                for (int y = (int) Math.floor(part.minY); y < (int) Math.ceil(part.maxY); y++)
                    for (int z = (int) Math.floor(part.minZ); z < (int) Math.ceil(part.maxZ); z++) {
                        cursor.set(x, y, z);
                        final BlockState state = chunk.getBlockState(cursor);
                        if (state.isAir()) continue;
                        for (final AABB shape : state.getCollisionShape(
                                entity.level(), cursor).toAabbs()) {
                            final AABB solid = shape.move(cursor);
                            if (!hull.intersects(solid)) continue;
                            // Each candidate moves the hull 1e-4 past one face of the solid. For
                            // hull x 0.5 to 1.2 against solid x 1 to 2, the -x push is -0.2001 and
                            // the +x push is 1.5001.
                            final Vector3d[] moves = new Vector3d[]{
                                new Vector3d(solid.minX - hull.maxX - 1.0e-4D, 0.0D, 0.0D),
                                new Vector3d(solid.maxX - hull.minX + 1.0e-4D, 0.0D, 0.0D),
                                new Vector3d(0.0D, solid.minY - hull.maxY - 1.0e-4D, 0.0D),
                                new Vector3d(0.0D, solid.maxY - hull.minY + 1.0e-4D, 0.0D),
                                new Vector3d(0.0D, 0.0D, solid.minZ - hull.maxZ - 1.0e-4D),
                                new Vector3d(0.0D, 0.0D, solid.maxZ - hull.minZ + 1.0e-4D)};
                            for (final Vector3d move : moves) {
                                final double len = move.lengthSquared();
                                // The shortest push over all overlapping shapes wins, so clearing
                                // one shape may still leave others overlapping.
                                if (len > 1.0e-12D && len < bestLen) {
                                    bestLen = len;
                                    best = move;
                                }
                            }
                        }
                    }
        }
        return best;
    }

    /**
     * Cabin geometry is cached per sub-level; the WeakHashMap drops an entry once its sub-level is
     * no longer strongly reachable.
     */
    private static final Map<SubLevel, ShipCabin.Geometry> geometry =
            new WeakHashMap<>();

    /**
     * Whether the entity's body, rotated by the given orientation, is clear of
     * the cabin geometry of every nearby ship it may interact with.
     */
    public static boolean bodyFits(final Entity entity, final Quaterniond orientation) {
        final SubLevelContainer container = SubLevelContainer.getContainer(entity.level());
        if (container == null) return true;
        // The world box is the entity body rotated by the given orientation.
        final AABB world = PlayerCollisionShape.bounds(entity.position(),
                entity.getBbWidth(), entity.getBbHeight(), orientation);
        for (final SubLevel body : container.getAllSubLevels()) {
            if (body.isRemoved() || !NativeSceneIsolation.allows(entity, body)) continue;
            final Pose3d pose = body.logicalPose();
            final Vec3 centre = pose.transformPositionInverse(world.getCenter());
            // A body is ignored when the box centre, in local space, lies more than 3 blocks
            // outside the plot bounds.
            if (!body.getPlot().getBoundingBox().toAABB().inflate(3.0D)
                    .contains(centre)) continue;
            Vector3d min = new Vector3d(Double.POSITIVE_INFINITY);
            Vector3d max = new Vector3d(Double.NEGATIVE_INFINITY);
            // Bits 0, 1 and 2 of i pick min or max on x, y and z, which enumerates all eight
            // corners.
            for (int i = 0; i < 8; i++) {
                final Vector3d point = pose.transformPositionInverse(new Vector3d(
                        (i & 1) == 0 ? world.minX : world.maxX,
                        (i & 2) == 0 ? world.minY : world.maxY,
                        (i & 4) == 0 ? world.minZ : world.maxZ));
                min.min(point);
                max = max.max(point);
            }
            // The geometry is queried at the box centre in local space.
            final List<VoxelShape> shapes = geometry.computeIfAbsent(
                    body, ignored -> new ShipCabin.Geometry()).at(
                    body, centre, centre, 1.0D, 2.0D);
            final AABB local = new AABB(min.x, min.y, min.z, max.x, max.y, max.z);
            // The first body whose shapes are not clear makes the whole check fail; with no
            // container or no nearby bodies, the body fits.
            if (!PlayerCollisionShape.clear(local, shapes)) return false;
        }
        return true;
    }

    /**
     * Not instantiable; every member is static.
     */
    private NativePlayerSweep() {
    }
}
