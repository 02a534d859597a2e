/*
 * Holds the geometric checks that decide whether a point lies within a ship's cabin and which
 * block collision shapes surround it, all in the ship's local block coordinates from
 * `ship.getLevel()`. `inside` and `interior` are quick tests against the plot bounds and
 * surrounding walls. `Geometry` caches the collision shapes around a moving body until a chunk
 * changes or the body leaves the cached box. `find`, `findEye` and `dismountRoom` locate an
 * enclosed `CabinVolume` through `CabinVolume.findFaces`. `shapes` and `safeDismount` then use
 * that volume's air and boundary blocks to choose a clear spot to stand.
 */
package com.obrolio.stellarascent.world.huge;

import com.obrolio.stellarascent.physics.CabinChunkRevision;
import com.obrolio.stellarascent.physics.CabinVolume;
import com.obrolio.stellarascent.physics.OrientedCabinCollision;

import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ShipCabin {
    public static boolean inside(SubLevel ship, Vec3 feet) {
        // Feet count as inside when they are within two blocks of the plot's bounding box, so a
        // body standing on the outer hull still qualifies.
        return ship.getPlot().getBoundingBox().toAABB().inflate(2).contains(feet);
    }

    /**
     * Casts a ray along each of the six axis directions, up to 64 blocks, and counts the
     * directions that strike a collision shape; `mask` keeps one bit per direction ordinal that
     * was struck.
     */
    public static boolean interior(SubLevel ship, Vec3 centre) {
        if (!ship.getPlot().getBoundingBox().toAABB().contains(centre)) return false;
        int hits = 0, pairs = 0, mask = 0;
        BlockPos origin = BlockPos.containing(centre);
        for (Direction direction : Direction.values()) {
            Vec3 normal = Vec3.atLowerCornerOf(direction.getNormal()), end = centre.add(normal.scale(64));
            for (int i = 0; i < 64; i++) {
                BlockPos pos = origin.relative(direction, i);
                // A ray stops once it passes one block beyond the plot bounds, so open space
                // outside the hull never counts as a wall.
                if (!ship.getPlot().getBoundingBox().toAABB().inflate(1).contains(Vec3.atCenterOf(pos))) break;
                VoxelShape shape = ship.getLevel().getBlockState(pos).getCollisionShape(ship.getLevel(), pos);
                if (!shape.isEmpty() && shape.clip(centre, end, pos) != null) {
                    hits++;
                    mask |= 1 << direction.ordinal();
                    break;
                }
            }
        }
        // Each of these three directions, paired with its opposite, covers one axis, so `pairs`
        // counts the axes that are walled on both sides.
        for (Direction d : new Direction[]{Direction.DOWN, Direction.NORTH, Direction.WEST})
            if ((mask & 1 << d.ordinal()) != 0 && (mask & 1 << d.getOpposite().ordinal()) != 0) pairs++;
        // For example, hits below, above, north and east give hits = 4 and one pair (down/up), so
        // the point is interior; four hits on north, east, south and west also pass, through the
        // north/south pair.
        return hits >= 4 && pairs >= 1;
    }

    /**
     * Caches the collision shapes near a moving body. `bounds` is the scanned box, `shapes` is the
     * result, and `versions` holds the cabin revision of every chunk visited, compared by chunk
     * identity.
     */
    public static final class Geometry {
        private AABB bounds;
        private List<VoxelShape> shapes = List.of();
        private final Map<LevelChunk, Long> versions = new IdentityHashMap<>();

        public List<VoxelShape> at(SubLevel ship, Vec3 feet, Vec3 end, double width, double height) {
            // The wanted box spans the movement from `feet` to `end`, grown by the larger of width
            // and height plus a small margin.
            AABB wanted = new AABB(feet, end).inflate(Math.max(width, height) + 0.01);
            boolean valid = bounds != null && bounds.minX <= wanted.minX && bounds.minY <= wanted.minY &&
                    bounds.minZ <= wanted.minZ && bounds.maxX >= wanted.maxX && bounds.maxY >= wanted.maxY &&
                    bounds.maxZ >= wanted.maxZ;
            // The cache is reused only if the old box still covers the wanted one and every
            // recorded chunk is the same loaded instance with an unchanged revision.
            if (valid)
                for (var e : versions.entrySet())
                    if (ship.getLevel().getChunk(e.getKey().getPos().x, e.getKey().getPos().z) != e.getKey() ||
                            ((CabinChunkRevision) e.getKey()).stellarAscent$cabinRevision() != e.getValue()) {
                        valid = false;
                        break;
                    }
            if (valid) return shapes;
            // The box is grown by three more blocks, so that small movements over the next calls
            // still fall inside it and skip a rescan.
            bounds = wanted.inflate(3);
            versions.clear();
            var out = new ArrayList<VoxelShape>();
            AABB hull = ship.getPlot().getBoundingBox().toAABB();
            // When the box misses the hull, the result is empty and `versions` stays empty, so
            // later calls inside the same box reuse the empty list.
            if (bounds.intersects(hull)) {
                AABB scan = bounds.intersect(hull);
                for (BlockPos pos : BlockPos.betweenClosed((int) Math.floor(scan.minX), (int) Math.floor(scan.minY),
                        (int) Math.floor(scan.minZ), (int) Math.floor(scan.maxX), (int) Math.floor(scan.maxY),
                        (int) Math.floor(scan.maxZ))) {
                    LevelChunk chunk = ship.getLevel().getChunkAt(pos);
                    // The revision is recorded on the first visit to each chunk, so edits made
                    // after the scan invalidate the cache.
                    versions.putIfAbsent(chunk, ((CabinChunkRevision) chunk).stellarAscent$cabinRevision());
                    VoxelShape shape = chunk.getBlockState(pos).getCollisionShape(ship.getLevel(), pos);
                    // Each shape is moved from block-relative to absolute coordinates, which lets
                    // callers test it directly against world-space boxes.
                    if (!shape.isEmpty()) out.add(shape.move(pos.getX(), pos.getY(), pos.getZ()));
                }
            }
            return shapes = List.copyOf(out);
        }
    }

    public static Optional<CabinVolume> find(SubLevel ship, Vec3 localFeet, double height) {
        // The search starts from an eye point at 80% of the body height above the feet, the same
        // offset `safeDismount` checks against the room's air.
        return findEye(ship, localFeet.add(0, height * 0.8, 0));
    }

    public static Optional<CabinVolume> findEye(SubLevel ship, Vec3 localEye) {
        // A missing or removed ship has no cabin.
        if (ship == null || ship.isRemoved()) return Optional.empty();
        AABB bounds = ship.getPlot().getBoundingBox().toAABB().inflate(48);
        CompositeRoomSeal composite = new CompositeRoomSeal(ship.getLevel(), ship);
        // Full collision blocks act as walls, and `CompositeRoomSeal.blocked` decides any extra
        // sealing; the search is limited to 48 blocks beyond the plot bounds.
        return CabinVolume.findFaces(bounds, BlockPos.containing(localEye),
                pos -> Block.isShapeFullBlock(ship.getLevel().getBlockState(pos)
                        .getCollisionShape(ship.getLevel(), pos)),
                composite::blocked);
    }

    public static List<VoxelShape> shapes(SubLevel ship, CabinVolume room) {
        var result = new ArrayList<VoxelShape>();
        // Air and boundary positions are merged in a set, so each block's shape is added only
        // once.
        var blocks = new HashSet<BlockPos>(room.air());
        blocks.addAll(room.boundary());
        for (BlockPos pos : blocks) {
            VoxelShape shape = ship.getLevel().getBlockState(pos).getCollisionShape(ship.getLevel(), pos);
            if (!shape.isEmpty()) result.add(shape.move(pos.getX(), pos.getY(), pos.getZ()));
        }
        return result;
    }

    public static Vec3 safeDismount(SubLevel ship, CabinVolume room, Vec3 original, double width, double height) {
        var shapes = shapes(ship, room);
        Vec3 best = null;
        double distance = Double.POSITIVE_INFINITY;
        // The candidates lie on a half-block grid from -1 to +1 horizontally and -2 to +3
        // vertically around the original point, and each one is tried in all six gravity
        // orientations.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) for (int y = -4; y <= 6; y++)
            for (Direction down : Direction.values()) {
                Vec3 p = original.add(x * 0.5, y * 0.5, z * 0.5);
                double d = p.distanceToSqr(original);
                // A candidate is skipped unless it is strictly nearer than the best so far and its
                // eye point lies in the room's air. Because of the strict test, the first clear
                // point found at a given distance is kept.
                if (d >= distance || !room.air().contains(BlockPos.containing(p.add(0, height * 0.8, 0)))) continue;
                // Shrinking the box slightly lets a body rest flush against a surface without
                // counting as overlapping it.
                var box = OrientedCabinCollision.box(p, width, height, down).deflate(1.0E-5);
                boolean clear = true;
                for (VoxelShape shape : shapes)
                    if (Shapes.joinIsNotEmpty(Shapes.create(box), shape, BooleanOp.AND)) {
                        clear = false;
                        break;
                    }
                if (clear) {
                    best = p;
                    distance = d;
                }
            }
        // The result is null when no candidate is clear.
        return best;
    }

    public static Optional<CabinVolume> dismountRoom(SubLevel ship, Vec3 seated, double height) {
        // The search first tries the seat height and then steps down half a block at a time to two
        // blocks below, trying half a block above only last.
        for (double offset : new double[]{0, -.5, -1, -1.5, -2, .5}) {
            Optional<CabinVolume> room = find(ship, seated.add(0, offset, 0), height);
            if (room.isPresent()) return room;
        }
        return Optional.empty();
    }

    private ShipCabin() {}
}
