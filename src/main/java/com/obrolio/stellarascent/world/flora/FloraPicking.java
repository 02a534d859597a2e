/*
 * Finds flora block entities either by a ray or by nearness to a point. Block entities register
 * through created into a weakly held set. target clips a player's look ray against block
 * colliders, then against a box built from each plant's genome and age in that plant's own rotated
 * frame, and keeps the nearest hit. nearest answers point queries from a 16-block grid that is
 * rebuilt at most once per level and game tick; created forces the next query to rebuild it. For
 * plants on a sub-level, the ray is mapped into that sub-level's pose and the hit point is mapped
 * back out.
 */
package com.obrolio.stellarascent.world.flora;

import com.obrolio.stellarascent.world.discovery.OpticalRaycast;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;

public final class FloraPicking {
    /**
     * Weak keys let a block entity drop out once nothing else holds it, so no unregister call
     * exists; all access goes through the class lock.
     */
    private static final Set<FloraBlockEntity> RESIDENT = Collections.newSetFromMap(new WeakHashMap<>());

    public static synchronized void created(FloraBlockEntity be) {
        RESIDENT.add(be);
        // Long.MIN_VALUE never equals a game time, so the next nearest call rebuilds the grid and
        // includes the new plant.
        indexedTick = Long.MIN_VALUE;
    }

    /**
     * The copy is taken under the lock so callers can iterate it without holding the lock while
     * created adds entries from another thread.
     */
    private static synchronized List<FloraBlockEntity> resident() {
        return List.copyOf(RESIDENT);
    }

    public static FloraBlockEntity target(Player p) {
        return target(p, p.getLookAngle(), 32.0);
    }

    /**
     * Returns the plant whose box the ray reaches first within range, or null. The block hit sets
     * the starting limit, so a plant hidden behind a solid block is not selected.
     */
    public static FloraBlockEntity target(Player p, Vec3 direction, double range) {
        Level level = p.level();
        Vec3 start = p.getEyePosition(), end = start.add(direction.scale(range));
        BlockHitResult block = OpticalRaycast.clip(level, start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p);
        // Distances are compared squared throughout; a block miss allows the whole range.
        double closest = block.getType() == HitResult.Type.MISS ? range * range : start.distanceToSqr(block.getLocation());
        FloraBlockEntity selected = null;
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        for (FloraBlockEntity be : resident()) {
            if (be.isRemoved() || be.getLevel() != level) continue;
            BlockPos pos = be.getBlockPos();
            Vector3d localStart = new Vector3d(start.x, start.y, start.z), localEnd = new Vector3d(end.x, end.y, end.z);
            SubLevel body = null;
            // A position inside the container's bounds belongs to a sub-level plot, so the ray is
            // moved into that sub-level's local frame; if no plot is loaded there, the plant is
            // skipped.
            if (container != null && container.inBounds(pos)) {
                LevelPlot plot = container.getPlot(new ChunkPos(pos));
                if (plot == null) continue;
                body = plot.getSubLevel();
                body.logicalPose().transformPositionInverse(localStart);
                body.logicalPose().transformPositionInverse(localEnd);
            }
            // After this shift the plant's block centre is the origin, which is where the shape
            // box is defined.
            localStart.sub(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            localEnd.sub(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            // Cheap cull: the eye must lie within range plus 8 blocks of the plant centre before
            // the rotation and box test run.
            if (localStart.lengthSquared() > (range + 8.0) * (range + 8.0)) continue;
            // The box is built upright, so the ray is turned by the inverse of the facing rotation
            // instead of rotating the box.
            Quaternionf facing = ((Direction) be.getBlockState().getValue((Property) FloraBlock.FACING)).getRotation();
            Quaterniond inverse = new Quaterniond(facing).conjugate();
            inverse.transform(localStart);
            inverse.transform(localEnd);
            FloraGenome g = be.genome();
            // Size grows linearly with age: age 0 gives 0.28, and age 2 gives 0.28 + 2 × 0.24 =
            // 0.76.
            double scale = 0.28 + ((Integer) be.getBlockState().getValue((Property) FloraBlock.AGE)).intValue() * 0.24;
            // Canopy forms are 1.6 times wider, and the half-width never falls below 0.18; a
            // canopy with spread 0.5 at age 2 gets 0.5 × 1.6 × 0.76 = 0.608.
            double radius = Math.max(0.18, g.spread() * (g.form() == FloraGenome.Form.CANOPY ? 1.6 : 1.0) * scale);
            // The box starts at the block floor, 0.5 below the centre, and rises by (height +
            // 0.35) × scale.
            AABB shape = new AABB(-radius, -0.5, -radius, radius, -0.5 + (g.height() + 0.35) * scale, radius);
            Optional<Vec3> hit = shape.clip(new Vec3(localStart.x, localStart.y, localStart.z), new Vec3(localEnd.x, localEnd.y, localEnd.z));
            if (hit.isEmpty()) continue;
            Vector3d point = new Vector3d(hit.get().x, hit.get().y, hit.get().z);
            // The hit point is taken back through facing, block offset and sub-level pose, so its
            // distance is measured in world space like the block hit.
            new Quaterniond(facing).transform(point);
            point.add(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            if (body != null) body.logicalPose().transformPosition(point);
            double distance = start.distanceToSqr(new Vec3(point.x, point.y, point.z));
            // The 0.01 slack lets a plant win over a block hit at almost the same distance, such
            // as the collider of the plant's own block; on a tie, the later plant replaces the
            // earlier one.
            if (distance <= closest + 0.01) {
                closest = distance;
                selected = be;
            }
        }
        return selected;
    }

    // Spatial index of resident plants in 16-block cells, rebuilt when the level or game tick changes.
    private record Cell(int x, int y, int z) {
    }

    private record Nearby(FloraBlockEntity plant, Vec3 point) {
    }

    /**
     * Maps grid cells to the plants in them; the contents match only indexedLevel at indexedTick.
     */
    private static final Map<Cell, List<Nearby>> spatial = new HashMap<>();
    private static WeakReference<Level> indexedLevel = new WeakReference<>(null);
    private static long indexedTick = Long.MIN_VALUE;

    /**
     * Floor division keeps negative coordinates in the correct cell: x = -0.5 maps to cell -1, not
     * 0.
     */
    private static Cell cell(Vec3 p) {
        return new Cell((int) Math.floor(p.x / 16.0), (int) Math.floor(p.y / 16.0), (int) Math.floor(p.z / 16.0));
    }

    /**
     * Returns the plant whose scene position is strictly closer than range to point, or null if
     * there is none.
     */
    public static FloraBlockEntity nearest(Level level, Vec3 point, double range) {
        // The grid is rebuilt when the level differs or the game time has moved, so all queries
        // within one tick share one pass over resident plants; plants in unloaded chunks are left
        // out.
        if (indexedLevel.get() != level || indexedTick != level.getGameTime()) {
            spatial.clear();
            indexedLevel = new WeakReference<>(level);
            indexedTick = level.getGameTime();
            for (FloraBlockEntity be : resident()) {
                if (be.isRemoved() || be.getLevel() != level || !level.hasChunkAt(be.getBlockPos())) continue;
                Vec3 at = be.scenePosition();
                spatial.computeIfAbsent(cell(at), key -> new ArrayList<>()).add(new Nearby(be, at));
            }
        }
        FloraBlockEntity best = null;
        double distance = range * range;
        // The cells spanning a cube of side 2 × range around the point contain every position
        // within range; the exact squared-distance check below trims the corners.
        Cell lo = cell(point.add(-range, -range, -range)), hi = cell(point.add(range, range, range));
        for (int x = lo.x; x <= hi.x; x++)
            for (int y = lo.y; y <= hi.y; y++)
                for (int z = lo.z; z <= hi.z; z++) {
                    List<Nearby> entries = spatial.get(new Cell(x, y, z));
                    if (entries == null) continue;
                    for (Nearby entry : entries) {
                        if (entry.plant.isRemoved()) continue;
                        double d = entry.point.distanceToSqr(point);
                        if (d < distance) {
                            distance = d;
                            best = entry.plant;
                        }
                    }
                }
        return best;
    }

    private FloraPicking() {
    }
}
