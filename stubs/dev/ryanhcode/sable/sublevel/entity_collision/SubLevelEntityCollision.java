// Plain stand-in for the host mod dev.ryanhcode.sable.sublevel.entity_collision.SubLevelEntityCollision: only what this project calls.
package dev.ryanhcode.sable.sublevel.entity_collision;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.api.entity.EntitySubLevelUtil;
import dev.ryanhcode.sable.api.math.LevelReusedVectors;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;

/** Entity movement against the blocks of sub-levels. */
public class SubLevelEntityCollision {
    /** The result of one collision pass. */
    public static class CollisionInfo {
        public Vec3 motion;
        public Vec3 inheritedMotion;
        public Vec3 preDeltaMovement;
        public SubLevel trackingSubLevel;
        public SubLevel preTrackingSubLevel;
        public boolean horizontalCollision;
        public boolean verticalCollision;
        public boolean verticalCollisionBelow;
        public List<SubLevel> firstCollisions = new ArrayList<>();
    }

    /**
     * Moves the entity's box by the motion against the blocks of the sub-levels its swept box meets.
     * For each, the box (its upright size about its turned centre) is taken into the sub-level's
     * frame, swept by the motion there, and stopped by the collision shapes of the plot blocks it
     * sweeps through, an axis at a time (Y, X, Z); the motion left goes back to the world. A stop
     * against the entity's downward motion lands it on that sub-level, which then carries it; the
     * sub-level under its feet before the move is the one that carried it. Velocity into a stop is
     * taken away.
     */
    public static CollisionInfo collide(Entity entity, Vec3 motion, Vec3 inheritedMotion, LevelReusedVectors vectors) {
        CollisionInfo info = new CollisionInfo();
        info.inheritedMotion = inheritedMotion;
        info.preDeltaMovement = entity.getDeltaMovement();
        SubLevel tracking = null;
        Level level = entity.level();
        AABB box = entity.getBoundingBox();
        Quaterniondc orientation = EntitySubLevelUtil.getCustomEntityOrientation(entity, 1.0F);
        Vector3d feet = Sable.HELPER.getFeetPos(entity, (float) (box.getYsize() / 2), orientation);
        Vector3d down = orientation.transform(new Vector3d(0, -1, 0));
        Vector3d center = new Vector3d();
        transformEntityBoundsCenter(vectors, orientation, entity, center);
        BoundingBox3d query = new BoundingBox3d(entity.getBoundingBox().expandTowards(motion));
        Vec3 move = motion;
        for (SubLevel subLevel : Sable.HELPER.getAllIntersecting(level, query)) {
            Pose3dc pose = subLevel.logicalPose();
            Vector3d localFeet = pose.transformPositionInverse(new Vector3d(feet).fma(1.0E-3, down));
            BlockPos under = BlockPos.containing(localFeet.x, localFeet.y, localFeet.z);
            if (info.preTrackingSubLevel == null && !level.getBlockState(under).getCollisionShape(level, under).isEmpty())
                info.preTrackingSubLevel = subLevel;
            AABB upright = entity.getBoundingBox();
            Matrix3d turn = new Matrix3d().set(pose.orientation()).transpose();
            Vector3d half = new Vector3d(upright.getXsize(), upright.getYsize(), upright.getZsize()).mul(0.5);
            Vector3d localHalf = new Vector3d(
                    Math.abs(turn.m00) * half.x + Math.abs(turn.m10) * half.y + Math.abs(turn.m20) * half.z,
                    Math.abs(turn.m01) * half.x + Math.abs(turn.m11) * half.y + Math.abs(turn.m21) * half.z,
                    Math.abs(turn.m02) * half.x + Math.abs(turn.m12) * half.y + Math.abs(turn.m22) * half.z).div(pose.scale());
            Vector3d localCenter = pose.transformPositionInverse(new Vector3d(center));
            BoundingBox3d children = new BoundingBox3d(localCenter.x - localHalf.x, localCenter.y - localHalf.y, localCenter.z - localHalf.z,
                    localCenter.x + localHalf.x, localCenter.y + localHalf.y, localCenter.z + localHalf.z);
            if (children.volume() <= 0.0) continue;
            AABB local = new AABB(children.minX, children.minY, children.minZ, children.maxX, children.maxY, children.maxZ);
            Vector3d m = pose.transformNormalInverse(new Vector3d(move.x, move.y, move.z)).div(pose.scale());
            Vec3 localMove = new Vec3(m.x, m.y, m.z);
            AABB swept = local.minmax(local.move(localMove));
            List<VoxelShape> shapes = new ArrayList<>();
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(swept.minX, swept.minY, swept.minZ),
                    BlockPos.containing(swept.maxX, swept.maxY, swept.maxZ))) {
                VoxelShape shape = level.getBlockState(pos).getCollisionShape(level, pos);
                if (!shape.isEmpty()) shapes.add(shape.move(pos.getX(), pos.getY(), pos.getZ()));
            }
            if (shapes.isEmpty()) continue;
            double y = Shapes.collide(Direction.Axis.Y, local, shapes, localMove.y);
            local = local.move(0, y, 0);
            double x = Shapes.collide(Direction.Axis.X, local, shapes, localMove.x);
            local = local.move(x, 0, 0);
            double z = Shapes.collide(Direction.Axis.Z, local, shapes, localMove.z);
            if (x == localMove.x && y == localMove.y && z == localMove.z) continue;
            info.firstCollisions.add(subLevel);
            info.horizontalCollision |= x != localMove.x || z != localMove.z;
            info.verticalCollision |= y != localMove.y;
            Vector3d back = pose.transformNormal(new Vector3d(x, y, z).mul(pose.scale()));
            Vec3 left = new Vec3(back.x, back.y, back.z);
            Vec3 stopped = move.subtract(left);
            if (stopped.x * down.x + stopped.y * down.y + stopped.z * down.z > 1.0E-7) {
                info.verticalCollisionBelow = true;
                tracking = subLevel;
            }
            move = left;
        }
        info.motion = move;
        info.trackingSubLevel = tracking;
        Vec3 stopped = motion.subtract(move);
        if (stopped.lengthSqr() > 0) {
            Vec3 normal = stopped.normalize();
            Vec3 velocity = entity.getDeltaMovement();
            entity.setDeltaMovement(velocity.subtract(normal.scale(Math.max(0, velocity.dot(normal)))));
        }
        return info;
    }

    /** Turns the centre of the entity's box about the entity's position by the orientation, into center. */
    public static void transformEntityBoundsCenter(LevelReusedVectors vectors, Quaterniondc orientation, Entity entity, Vector3d center) {
        Vec3 c = entity.getBoundingBox().getCenter(), p = entity.position();
        orientation.transform(center.set(c.x - p.x, c.y - p.y, c.z - p.z)).add(p.x, p.y, p.z);
    }
}
