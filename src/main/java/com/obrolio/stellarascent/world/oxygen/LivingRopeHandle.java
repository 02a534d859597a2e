/*
 * Harness rope for a living entity, stepped by its own HarnessRopePhysics rather than against a
 * rigid body. Solver points live in frame's local space, or in world space when frame is null;
 * local and world convert between the two, and readPose returns world positions. tick pins the end
 * to the waist and simulates at most once per game tick. It moves the solver into a new owner
 * frame, picks gravity, gathers nearby collision boxes and steps.
 */
package com.obrolio.stellarascent.world.oxygen;

import com.obrolio.stellarascent.physics.HarnessRopePhysics;
import com.obrolio.stellarascent.physics.SceneOrbitalGravity;
import com.obrolio.stellarascent.world.huge.ShipCabinForces;

import dev.ryanhcode.sable.api.physics.object.rope.RopeHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Rope handle for a harness on a living entity, simulated by its own solver in world or ship-local space. */
final class LivingRopeHandle implements RopeHandle {
    /**
     * Points are in frame-local coordinates.
     */
    private HarnessRopePhysics solver;
    /**
     * A null frame means world space.
     */
    private ServerSubLevel frame;
    /**
     * start and end are stored in world space and converted at step time.
     */
    private Vec3 start;
    private Vec3 end;
    private double firstLength = 1;
    /**
     * MIN_VALUE guarantees the first tick runs.
     */
    private long lastTick = Long.MIN_VALUE;

    /**
     * frame is null here, so the initial points are taken as world space.
     */
    LivingRopeHandle(List<Vector3d> initial) {
        List<Vec3> points = initial.stream().map(p -> new Vec3(p.x, p.y, p.z)).toList();
        solver = new HarnessRopePhysics(points);
        // getFirst throws on an empty list.
        start = points.getFirst();
        end = points.getLast();
    }

    private Vec3 local(Vec3 world) {return frame == null ? world : frame.logicalPose().transformPositionInverse(world);}
    private Vec3 world(Vec3 local) {return frame == null ? local : frame.logicalPose().transformPosition(local);}

    @Override public synchronized void readPose(List<Vector3d> destination) {
        List<Vec3> samples = solver.points();
        // A size mismatch leaves destination untouched.
        if (destination.size() != samples.size()) return;
        for (int i = 0; i < samples.size(); i++) {
            Vec3 p = world(samples.get(i));
            destination.get(i).set(p.x, p.y, p.z);
        }
    }

    @Override public synchronized void setAttachment(AttachmentPoint end, Vector3dc point, ServerSubLevel body) {
        // Any non-null body is refused.
        if (body != null) throw new IllegalArgumentException("A living harness cannot react against a rigid body");
        Vec3 value = new Vec3(point.x(), point.y(), point.z());
        // The parameter end shadows the field, so this.end is needed.
        if (end == AttachmentPoint.START) start = value; else this.end = value;
    }

    /**
     * For example, 1.4 becomes 1 and -0.2 becomes 0.
     */
    @Override public synchronized void setFirstSegmentLength(double length) {firstLength = Math.clamp(length, 0, 1);}
    /**
     * Added points go to the front, converted into the current frame.
     */
    @Override public synchronized void addPoint(Vector3dc point) {solver.addFirst(local(new Vec3(point.x(), point.y(), point.z())));}
    @Override public synchronized void removeFirstPoint() {solver.removeFirst();}
    @Override public void wakeUp() {}
    @Override public void remove() {}

    synchronized void tick(ServerLevel level, ServerSubLevel owner, Vec3 waist) {
        // end is updated even on a skipped repeat call in the same tick.
        end = waist;
        if (lastTick == level.getGameTime()) return;
        lastTick = level.getGameTime();
        if (frame != owner) {
            // Re-express the existing rope points in the new frame before simulating in it.
            List<Vec3> old = solver.points().stream().map(this::world).toList();
            frame = owner;
            solver = new HarnessRopePhysics(old.stream().map(this::local).toList());
        }
        Vec3 gravity;
        if (frame != null) {
            Vector3d proper = ShipCabinForces.sample(frame, new Vector3d());
            Vector3d accel = proper == null ? new Vector3d()
                : frame.logicalPose().orientation().conjugate(new Quaterniond()).transform(proper).negate();
            gravity = new Vec3(accel.x, accel.y, accel.z);
        } else gravity = SceneOrbitalGravity.active(level)
            ? SceneOrbitalGravity.acceleration(level, end, Vec3.ZERO) : new Vec3(0, -32.0, 0);
        ArrayList<AABB> boxes = new ArrayList<>();
        HashSet<BlockPos> seen = new HashSet<>();
        for (Vec3 point : solver.points())
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(point.add(-0.2, -0.2, -0.2)), BlockPos.containing(point.add(0.2, 0.2, 0.2)))) {
                // betweenClosed reuses a mutable position, so an immutable copy is stored.
                if (!seen.add(pos.immutable())) continue;
                // getChunkNow returns null for unloaded chunks, which are skipped without loading.
                LevelChunk chunk = frame == null ? level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)
                    : frame.getPlot().getChunk(frame.getPlot().toLocal(new ChunkPos(pos)));
                if (chunk == null) continue;
                for (AABB box : chunk.getBlockState(pos).getCollisionShape(level, pos).toAabbs())
                    boxes.add(box.move(pos).inflate(0.125));
            }
        // 0.05 is one 20 Hz tick.
        solver.step(local(start), local(end), firstLength, gravity, 0.05, boxes);
    }
}
